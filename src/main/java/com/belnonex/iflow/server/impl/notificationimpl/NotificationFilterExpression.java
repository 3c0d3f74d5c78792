package com.belnonex.iflow.server.impl.notificationimpl;

import java.util.regex.Pattern;

/**
 * One condition a notification must meet to reach the listeners of an NtfxFilterer. A filterer
 * holds a list of them and lets a notification through only when every one matches.
 */
public abstract class NotificationFilterExpression {

    public abstract boolean evaluate(NotificationData data);

    /**
     * Matches a value the way the list's SQL LIKE condition does: the pattern may be enclosed in
     * single quotes (a doubled quote inside stands for one), % matches any run of characters and
     * _ any one character. A null value matches nothing.
     */
    protected static boolean like(String value, String pattern) {
        if (value == null)
            return false;
        String p = pattern;
        // Strips one pair of enclosing quotes only; a pattern of a single quote is shorter than
        // two and stays as it is.
        if (p.length() >= 2 && p.charAt(0) == '\'' && p.charAt(p.length() - 1) == '\'')
            p = p.substring(1, p.length() - 1);
        // Runs after the strip, so 'O''Brien%' becomes O'Brien% and then the regex \QO'Brien\E.*
        p = p.replace("''", "'");
        StringBuffer regex = new StringBuffer();
        int start = 0;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '%' || c == '_') {
                // Literal runs are quoted, so regex characters such as . or * match only
                // themselves, and a backslash is literal too.
                if (i > start)
                    regex.append(Pattern.quote(p.substring(start, i)));
                regex.append(c == '%' ? ".*" : ".");
                start = i + 1;
            }
        }
        if (start < p.length())
            regex.append(Pattern.quote(p.substring(start)));
        // DOTALL lets % and _ match line breaks; matches() needs the whole value to fit, as LIKE
        // does, so an empty pattern matches only "".
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}

package com.belnonex.iflow.common;

/**
 * Conversions between text and JavaScript source.
 */
public class JSConversions {

    /**
     * The value of a JavaScript string literal ("..." or '...', with the escapes \" \' \\ \n \r
     * \t \b \f \v \0 and backslash-u with four hex digits), the inverse of the quoting of
     * Utils.makeETags. Text that is not a quoted literal (a UDA name such as "sec") is returned
     * as it is, and so is null.
     */
    public static String unquote4JS(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() < 2) return s;
        char q = t.charAt(0);
        if ((q != '"' && q != '\'') || t.charAt(t.length() - 1) != q) return s;
        StringBuffer b = new StringBuffer(t.length());
        int end = t.length() - 1;
        for (int i = 1; i < end; i++) {
            char c = t.charAt(i);
            if (c != '\\' || i + 1 >= end) {
                b.append(c);
                continue;
            }
            char e = t.charAt(++i);
            switch (e) {
            case 'n': b.append('\n'); break;
            case 'r': b.append('\r'); break;
            case 't': b.append('\t'); break;
            case 'b': b.append('\b'); break;
            case 'f': b.append('\f'); break;
            case 'v': b.append('\u000b'); break;
            case '0': b.append('\0'); break;
            case 'u':
                if (i + 4 < end) {
                    try {
                        b.append((char) Integer.parseInt(t.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException notHex) {
                        // kept as it is, below
                    }
                }
                b.append(e);
                break;
            default: b.append(e);
            }
        }
        return b.toString();
    }
}

package com.belnonex.iflow.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers shared by client and server: date values of UDAs (type 9), comma lists,
 * and the tagged argument lists of actions.
 */
public class Utils {

    /** Start and end tag of one entry of an action's argument list. */
    private static final String ARG_START = "<E>";
    /**
     * A quoted entry can never hold this tag, because quote4JS escapes '<'. An unquoted value must
     * not contain it, or getParametersList would cut the entry short there.
     */
    private static final String ARG_END = "</E>";

    /**
     * Date texts accepted besides milliseconds: java.util.Date.toString() and the ISO and US
     * forms. Parsing is strict.
     */
    private static final String[] DATE_PATTERNS = { "EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy" };

    /**
     * The value of a date UDA as the server stores it: milliseconds since 1970 as text. A value
     * that is already a number (also "1.7E12" from a script) is kept as milliseconds; a blank
     * value stays as it is.
     *
     * @throws ParseException when the text is neither a number nor a known date form
     */
    public static String getTimeForDateType(String value) throws ParseException {
        // A null or blank value is returned exactly as given. It is not trimmed.
        if (value == null || value.trim().length() == 0) return value;
        String text = value.trim();
        try {
            // BigDecimal accepts exponents, and longValue drops any fraction. "1.7E12" gives
            // "1700000000000" and "12.9" gives "12". A number too large for a long silently keeps
            // only its low-order bits.
            return Long.toString(new BigDecimal(text).longValue());
        } catch (NumberFormatException notNumber) {
            // a date text, parsed below
        }
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
            // Locale.US lets the English day and month names parse. The patterns without a zone
            // use the default time zone.
            SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            // The whole text must be consumed. Otherwise a shorter pattern that matches only the
            // start of the text would accept it and ignore the rest.
            if (d != null && pos.getIndex() == text.length()) {
                return Long.toString(d.getTime());
            }
            // else try the next form
        }
        throw new ParseException("Not a date: " + value, 0);
    }

    /** The non-empty items of a comma-separated list. */
    public static String[] splitString(String commaList) {
        // StringTokenizer skips empty items and keeps spaces. "a,,b," gives {"a", "b"}, and "a, b"
        // gives {"a", " b"}.
        StringTokenizer st = new StringTokenizer(commaList, ",");
        String[] items = new String[st.countTokens()];
        for (int i = 0; i < items.length; i++) items[i] = st.nextToken();
        return items;
    }

    /**
     * One entry of an action's argument list. A quoted value becomes a JavaScript string literal
     * (null gives ""), so it can hold any text; an unquoted value (a UDA name, "sec") is kept
     * as it is.
     */
    public static String makeETags(String value, boolean quoted) {
        String v = quoted ? quote4JS(value) : value;
        // An unquoted null gives an empty entry. A quoted null gives the literal "" (two quote
        // characters).
        return ARG_START + (v == null ? "" : v) + ARG_END;
    }

    /** The entries of an argument list made by makeETags, in order; none for null. */
    public static String[] getParametersList(String list) {
        Vector items = new Vector();
        int pos = (list == null) ? -1 : list.indexOf(ARG_START);
        while (pos >= 0) {
            // The end tag is searched from the start tag. A start tag with no end ends the parse,
            // and any later entries are lost.
            int end = list.indexOf(ARG_END, pos);
            if (end < 0) break;
            items.addElement(list.substring(pos + ARG_START.length(), end));
            // Any text between one entry's end tag and the next start tag is skipped.
            pos = list.indexOf(ARG_START, end);
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    /** A double-quoted JavaScript literal of s; '<' is escaped so no entry end tag can appear. */
    private static String quote4JS(String s) {
        if (s == null) s = "";
        StringBuffer b = new StringBuffer(s.length() + 2);
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            default:
                if (c < 0x20 || c == '<') {
                    String hex = Integer.toHexString(c);
                    // The hex digits are padded to four. "3c" gets "00" in front. Only characters
                    // below 0x3d reach this line, so the padding never goes negative.
                    b.append("\\u").append("0000".substring(hex.length())).append(hex);
                } else {
                    b.append(c);
                }
            }
        }
        return b.append('"').toString();
    }
}

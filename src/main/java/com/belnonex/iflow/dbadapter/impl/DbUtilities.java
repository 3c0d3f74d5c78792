package com.belnonex.iflow.dbadapter.impl;

/**
 * Helpers for the SQL text that the server builds.
 */
public class DbUtilities {

  /**
   * Escapes the isolated single quotes of an SQL string literal by doubling them; quotes that are
   * already doubled stay as they are. A literal in quotes keeps its enclosing quotes.
   *
   * @param quoted a literal such as 'O'Brien'
   * @return the literal as SQL reads it, such as 'O''Brien'
   */
  public static String checkForIsolatedQuote(String quoted) {
    if (quoted == null) {
      return null;
    }
    // Only a literal with a quote at each end counts as enclosed; a lone "'" is content and comes
    // back as "''".
    boolean enclosed = quoted.length() >= 2 && quoted.startsWith("'") && quoted.endsWith("'");
    String inner = enclosed ? quoted.substring(1, quoted.length() - 1) : quoted;
    StringBuilder sb = new StringBuilder(quoted.length() + 8);
    for (int i = 0; i < inner.length(); i++) {
      char ch = inner.charAt(i);
      sb.append(ch);
      if (ch == '\'') {
        // A doubled quote is copied once and then doubled again, so 'It''s' stays 'It''s'.
        if (i + 1 < inner.length() && inner.charAt(i + 1) == '\'') {
          i++;
        }
        sb.append('\'');
      }
    }
    return enclosed ? "'" + sb + "'" : sb.toString();
  }
}

package com.belnonex.iflow.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

/**
 * The engine settings (the content of ibpm.properties).
 */
public class BpmProperties extends Properties {

  /**
   * Reads the settings file again and reports, with their line numbers, the keys that
   * stand more than once, the keys listed as unrecognized and the keys listed as obsolete.
   *
   * @param path the settings file
   * @param unrecognizedKeys keys no component has read, in lower case, or null
   * @param obsoleteKeys keys that are no longer used, or null
   * @return a list of ConfigrationPrameterError, or null if there is none
   */
  public static ArrayList verifyPropertiesFile(String path, ArrayList unrecognizedKeys,
      ArrayList obsoleteKeys) throws IOException {
    ArrayList errors = new ArrayList();
    HashSet seen = new HashSet();
    BufferedReader in = new BufferedReader(
        new InputStreamReader(new FileInputStream(path), "UTF-8"));
    try {
      int lineNo = 0;
      String line;
      while ((line = in.readLine()) != null) {
        int keyLine = ++lineNo;
        StringBuffer entry = new StringBuffer(line);
        // a line ending with an odd number of backslashes goes on in the next one
        while (endsWithContinuation(line) && (line = in.readLine()) != null) {
          lineNo++;
          entry.append('\n').append(line);
        }
        Properties one = new Properties();
        // Each entry is parsed alone with the Properties rules. Comment and blank lines give no
        // key and are skipped.
        one.load(new StringReader(entry.toString()));
        if (one.isEmpty()) continue;
        String key = (String) one.keys().nextElement();
        // Only the second and later occurrences are reported. A repeated key is not checked
        // against the other lists. Unrecognized keys match in lower case, obsolete ones exactly.
        if (!seen.add(key)) {
          errors.add(new ConfigrationPrameterError(ConfigrationPrameterError.DUPLICATED, key, keyLine));
        } else if (unrecognizedKeys != null && unrecognizedKeys.contains(key.toLowerCase())) {
          errors.add(new ConfigrationPrameterError(ConfigrationPrameterError.UNRECOGNIZED, key, keyLine));
        } else if (obsoleteKeys != null && obsoleteKeys.contains(key)) {
          errors.add(new ConfigrationPrameterError(ConfigrationPrameterError.OBSOLETE, key, keyLine));
        }
      }
    } finally {
      in.close();
    }
    return errors.isEmpty() ? null : errors;
  }

  /**
   * "a\" (one backslash) continues; "a\\" (an escaped backslash) does not.
   */
  private static boolean endsWithContinuation(String line) {
    int slashes = 0;
    for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) slashes++;
    return slashes % 2 == 1;
  }
}

package com.belnonex.iflow.common.locale;

import com.belnonex.iflow.model.util.Log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the user interface, from a resource bundle of the default locale. The keys are
 * the English texts themselves, so a key the bundle lacks (or a bundle that cannot be found)
 * gives the key back unchanged. Nothing here throws.
 */
public class MessageCatalog {

  private ResourceBundle bundle;

  public MessageCatalog(String bundleBaseName) {
    try {
      // Looked up for the default locale, with the usual ResourceBundle fallback to the base
      // bundle.
      bundle = ResourceBundle.getBundle(bundleBaseName);
    }
    catch (MissingResourceException e) {
      // Only logged. The bundle stays null, and every getMsg then returns its key.
      Log.println(0, "MessageCatalog: no bundle " + bundleBaseName + ": " + e);
    }
  }

  public String getMsg(String key) {
    // containsKey keeps getString from throwing MissingResourceException. A null key is returned
    // as null before containsKey is called with it.
    if (bundle == null || key == null || !bundle.containsKey(key)) {
      return key;
    }
    return bundle.getString(key);
  }
}

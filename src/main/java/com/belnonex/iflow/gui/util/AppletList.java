package com.belnonex.iflow.gui.util;

import java.applet.Applet;
import java.util.Hashtable;

/**
 * The applets of the page by name ("Toolbar", "GPUI"), shared by all classes of the client. An
 * applet registers itself when it is initialized; a later applet of the same name replaces it.
 */
public class AppletList {

  /**
   * Static, so every applet of the same class loader shares one map. Hashtable rejects a null name
   * or applet.
   */
  private static Hashtable applets = new Hashtable();

  public static void addApplet(String name, Applet applet) {
    applets.put(name, applet);
  }

  /** The applet of that name, or null if none has registered. */
  public static Applet getApplet(String name) {
    return (Applet) applets.get(name);
  }
}

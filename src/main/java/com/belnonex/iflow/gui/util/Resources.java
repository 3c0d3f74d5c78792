package com.belnonex.iflow.gui.util;

import com.belnonex.iflow.model.util.Log;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * The images of an applet, read from the classpath of its class loader under images/. An image
 * that is not there is replaced by a blank (transparent) icon, never by null.
 */
public class Resources {

  private static final int BLANK_SIZE = 16;

  private Applet applet;

  public Resources(Applet applet) {
    this.applet = applet;
  }

  public Image getImage(String fileName) {
    // The applet class's own loader resolves the path, so images come from the applet's jar or
    // codebase.
    URL url = applet.getClass().getClassLoader().getResource("images/" + fileName);
    if (url == null) {
      Log.println(2, "Resources.getImage: no image " + fileName + ", a blank one is used");
      // A fresh ARGB image is fully transparent, so a missing file shows as empty space and
      // callers never need a null check.
      return new BufferedImage(BLANK_SIZE, BLANK_SIZE, BufferedImage.TYPE_INT_ARGB);
    }
    return Toolkit.getDefaultToolkit().getImage(url);
  }
}

package com.belnonex.iflow.apps.devclient;

import com.belnonex.iflow.gui.planview.GVApplet;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.model.util.Log;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Starts the developer client outside a browser by doing the part of its web page: a window with
 * the plan view applet ("GPUI") in the middle and the toolbar applet IflowUI above it, the page
 * parameters given as name=value arguments, for example
 * <pre>
 *   HostName=iflow UserID=admin Token=&lt;DES-encrypted password&gt; AppletCommand=EditTemplate ItemID=42 DebugLevel=1
 * </pre>
 * The plan view is started first, so IflowUI finds it. When IflowUI closes the page (after Save,
 * Cancel Edit or Back, or an error) the window closes; closing the window is Cancel Edit.
 */
public class DevClientLauncher {

  public static void main(String[] args) throws Exception {
    // Only disposing the window ends the program, which happens when IflowUI closes the page. The
    // close button alone never does, since it only asks for Cancel Edit.
    JFrame frame = open(args);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        System.exit(0);
      }
    });
  }

  /** Opens the page's window and starts its applets; returns the window. */
  public static JFrame open(String[] args) throws Exception {
    final Page page = new Page(args);
    // A one-element array, so the Runnable on the event thread can hand the window back to this
    // thread.
    final JFrame[] frame = new JFrame[1];
    // The window and the applets are built and started on the event thread, and open returns only
    // once the window is shown.
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        frame[0] = new JFrame("iFlow");
        final JFrame window = frame[0];
        GVApplet gv = new GVApplet();
        final IflowUI ui = new IflowUI() {
          public void appletClosed() {
            super.appletClosed();
            // The window is disposed after appletClosed has returned, not from inside the applet's
            // own close.
            EventQueue.invokeLater(new Runnable() {
              public void run() {
                window.dispose();
              }
            });
          }
        };
        // The stubs must be set before init, because Applet.getParameter reads through the stub.
        gv.setStub(page);
        ui.setStub(page);
        window.getContentPane().add(ui, BorderLayout.NORTH);
        window.getContentPane().add(gv, BorderLayout.CENTER);
        // Closing the window goes through handleCancel, so the edit is cancelled first and IflowUI
        // decides when the window really closes.
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            ui.handleCancel();
          }
        });
        // Keep this order: the plan view is initialised and started before IflowUI's init looks
        // for it.
        gv.init();
        gv.start();
        ui.init();
        window.setSize(900, 650);
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        ui.start();
      }
    });
    return frame[0];
  }

  /**
   * The page: its parameters (names in any case, as in HTML), its base (the working directory)
   * and the browser's services for the applets on it.
   */
  private static class Page implements AppletStub, AppletContext {

    /**
     * A repeated name keeps its last value, even when the two spellings differ in case.
     */
    private Map params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private Map streams = new HashMap();
    private URL base;

    Page(String[] args) throws Exception {
      for (int i = 0; i < args.length; i++) {
        // Only the first '=' splits, so "Token=a=b" gives Token the value "a=b". An empty value
        // ("ItemID=") is kept. A missing '=' (-1) or an empty name (0) stops the launch.
        int eq = args[i].indexOf('=');
        if (eq <= 0) {
          throw new IllegalArgumentException("Not a page parameter name=value: " + args[i]);
        }
        params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      // This is the working directory as a directory URL ending in "/", so relative URLs resolve
      // inside it.
      base = new File(".").getCanonicalFile().toURI().toURL();
    }

    public String getParameter(String name) {
      return (String) params.get(name);
    }

    public boolean isActive() {
      return true;
    }

    public URL getDocumentBase() {
      return base;
    }

    public URL getCodeBase() {
      return base;
    }

    public AppletContext getAppletContext() {
      return this;
    }

    /** The window's layout sizes the applets. */
    public void appletResize(int width, int height) {
    }

    public Applet getApplet(String name) {
      return AppletList.getApplet(name);
    }

    public Enumeration getApplets() {
      Vector applets = new Vector();
      // Only these two names are looked up, toolbar first; a name AppletList does not have is left
      // out.
      String[] names = {"Toolbar", "GPUI"};
      for (int i = 0; i < names.length; i++) {
        if (AppletList.getApplet(names[i]) != null) {
          applets.addElement(AppletList.getApplet(names[i]));
        }
      }
      return applets.elements();
    }

    public void showDocument(URL url) {
      // Every target is opened the same way, in the desktop's browser.
      showDocument(url, "_self");
    }

    /** Opens the document in the desktop's browser, if it has one. */
    public void showDocument(URL url, String target) {
      try {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          Desktop.getDesktop().browse(url.toURI());
        } else {
          // A missing browser is only logged, so the applet carries on.
          Log.println(0, "DevClientLauncher: no browser to show " + url);
        }
      }
      catch (Exception e) {
        Log.println(0, "DevClientLauncher.showDocument " + url + ": " + e);
      }
    }

    public void showStatus(String status) {
      // Status text goes to the log at level 1, since there is no status bar.
      Log.println(1, status);
    }

    public Image getImage(URL url) {
      return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
      return Applet.newAudioClip(url);
    }

    /**
     * A stream stored under the same key replaces the earlier one; streams are kept for the life
     * of the page.
     */
    public void setStream(String key, InputStream stream) {
      streams.put(key, stream);
    }

    public InputStream getStream(String key) {
      return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
      return streams.keySet().iterator();
    }
  }
}

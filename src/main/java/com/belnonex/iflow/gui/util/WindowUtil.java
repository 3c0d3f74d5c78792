package com.belnonex.iflow.gui.util;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Window helpers of the client: the frame of a component, modal error dialogs with the texts of
 * the error codes (bundle ErrorMessage), a yes/no question, centring and fonts. The dialogs may
 * be asked for from any thread; they are shown on the event thread and the caller waits until
 * they are closed.
 */
public class WindowUtil {

  /** Answers of showMsgDlg. */
  private static final int YES = 2;
  private static final int NO = 3;

  /** The frame that holds the component, or null if it is in none. */
  public static JFrame getFrame(Component comp) {
    if (comp instanceof JFrame) {
      return (JFrame) comp;
    }
    // getAncestorOfClass gives null for a null component or one outside any JFrame.
    return (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, comp);
  }

  /** Error code with a parameter: it fills the text's {0}, or follows the text if it has none. */
  public static void errDlg(int code, String param) {
    String text = ErrorMessage.getErrorString(code);
    // E.g. "File {0} not found" with "a.txt" gives "File a.txt not found". A null param fills in
    // "null".
    if (text.indexOf("{0}") >= 0) {
      text = text.replace("{0}", String.valueOf(param));
    } else if (param != null) {
      text = text + "\n" + param;
    }
    show("Error " + code, text);
  }

  /** Error code with the exception that caused it. */
  public static void errDlg(int code, Throwable e) {
    show("Error " + code, codeText(code) + "\n" + describe(e));
  }

  /** An exception under a title; a coded exception shows its code. */
  public static void errDlg(String title, Throwable e) {
    show(title, describe(e));
  }

  public static void errDlg(String title, int code) {
    show(title, "Error " + code + ": " + codeText(code));
  }

  /** Running inside the Netscape browser's Java plug-in, which names itself in "browser". */
  public static boolean isUsingNetscape() {
    String browser = System.getProperty("browser");
    return browser != null && browser.toLowerCase().indexOf("netscape") >= 0;
  }

  public static boolean isUsingSolaris() {
    String os = System.getProperty("os.name", "");
    return os.startsWith("SunOS") || os.startsWith("Solaris");
  }

  /** Centres the window over its owner, or on the screen if it has none. */
  public static void center(Window window) {
    // An owner of null centres the window on the screen.
    window.setLocationRelativeTo(window.getOwner());
  }

  /**
   * A modal question with the buttons Yes and No (the callers pass 2 for these buttons and 4 for
   * the question icon). Returns 2 for Yes, 3 for No or a closed dialog.
   */
  public static int showMsgDlg(final Component parent, final String msg, final String title, int buttons, int icon) {
    // Starts as closed, so a dialog that fails to show counts as No.
    final int[] answer = {JOptionPane.CLOSED_OPTION};
    onEventThread(new Runnable() {
      public void run() {
        // The buttons and icon arguments are not used; the dialog is always Yes/No with the
        // question icon.
        answer[0] = JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
      }
    });
    return answer[0] == JOptionPane.YES_OPTION ? YES : NO;
  }

  /** Sets the font of the component and of every component inside it. */
  public static void setComponentsFont(JComponent comp, Font font) {
    comp.setFont(font);
    // Only JComponent children are recursed into; other children keep their font.
    for (int i = 0; i < comp.getComponentCount(); i++) {
      if (comp.getComponent(i) instanceof JComponent) {
        setComponentsFont((JComponent) comp.getComponent(i), font);
      }
    }
  }

  /** The text of a code without its parameter slots. */
  private static String codeText(int code) {
    // E.g. "File {0} not found" becomes "File  not found". trim removes only leading and trailing
    // spaces.
    return ErrorMessage.getErrorString(code).replaceAll("\\{\\d+\\}", "").trim();
  }

  private static String describe(Throwable e) {
    // Without a message, toString gives at least the class name.
    String msg = e.getMessage();
    if (msg == null) {
      msg = e.toString();
    }
    // A code of 0 counts as none and is not shown.
    if (e instanceof ModelException && ((ModelException) e).getErrorCode() != 0) {
      return "Error " + ((ModelException) e).getErrorCode() + ": " + msg;
    }
    if (e instanceof IflowException && ((IflowException) e).getErrorCode() != 0) {
      return "Error " + ((IflowException) e).getErrorCode() + ": " + msg;
    }
    return msg;
  }

  private static void show(final String title, final String text) {
    // Logged first, so the error is recorded even if the dialog cannot be shown.
    Log.println(0, "WindowUtil.errDlg: " + title + ": " + text);
    onEventThread(new Runnable() {
      public void run() {
        // With no active window the owner is null, and JOptionPane uses its shared default frame.
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        JOptionPane.showMessageDialog(owner, text, title, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  private static void onEventThread(Runnable job) {
    // invokeAndWait throws an Error when called on the event thread, so the job runs directly
    // here.
    if (EventQueue.isDispatchThread()) {
      job.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(job);
    }
    catch (Exception e) {
      Log.println(0, "WindowUtil: dialog failed: " + e);
    }
  }
}

package com.belnonex.iflow.model.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * The client model's log. Levels: 0 error, 1 info, 2 and 3 trace; a message is
 * written when its level is at most the output level.
 */
public class Log {

  /**
   * The highest level: with the output level set to it, every message is written, traces included.
   */
  public static final int VERBOSE = 3;

  /**
   * Starts at 1, so errors and info are written and traces are not.
   */
  private static int outputLevel = 1;
  private static PrintStream out = System.out;

  public static void setOutputLevel(int level) {
    outputLevel = level;
  }

  /** Appends the log to a file from now on; if it cannot be opened the output stays. */
  public static synchronized void setOutputFile(String fileName) {
    try {
      // Opened for appending, with auto-flush on and UTF-8 text.
      out = new PrintStream(new FileOutputStream(fileName, true), true, "UTF-8");
    } catch (IOException e) {
      // Reported to the output that is still in place.
      println(0, "Log.setOutputFile " + fileName + ": " + e);
    }
  }

  public static void println(int level, Object message) {
    // Checked before the lock, so a skipped message never waits for the lock and never formats a
    // date.
    if (level > outputLevel) return;
    synchronized (Log.class) {
      out.println(DateFormat.getDateTimeInstance().format(new Date()) + " [" + level + "] "
          + Thread.currentThread().getName() + ": " + message);
    }
  }

  public static void printStack(int level, Throwable t) {
    if (level > outputLevel) return;
    synchronized (Log.class) {
      t.printStackTrace(out);
    }
  }
}

package com.belnonex.iflow.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugLogTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void logsToAFileAndRecyclesItPastTheSize() throws Exception {
    File dir = tmp.getRoot();
    File log = new File(dir, "Test.log");
    int oldSize = SystemEnvironment.vLogFileRecycleSize;
    // The setting counts in thousands of bytes; 40 lines of about 30 bytes each make some 1200
    // bytes, enough to recycle at least once.
    SystemEnvironment.vLogFileRecycleSize = 1; // 1000 bytes
    DebugLog dLog = new DebugLog("Test");
    try {
      dLog.setOutput(log.getPath(), true);
      dLog.prn(1, "someone logged in");
      assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("someone"));
      for (int i = 0; i < 40; i++) dLog.prn(1, "line " + i + " of the recycling test");
      String[] files = dir.list();
      assertTrue(String.join(",", files), files.length >= 2);
      // Staying under 1500 bytes shows that the log restarted instead of growing.
      assertTrue(log.length() < 1500);
    } finally {
      // Restored in finally, so other tests get the old output and size.
      dLog.setOutput(null, false);
      SystemEnvironment.vLogFileRecycleSize = oldSize;
    }
  }
}

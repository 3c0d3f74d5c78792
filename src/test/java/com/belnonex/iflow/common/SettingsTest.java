package com.belnonex.iflow.common;

import static org.junit.Assert.*;

import com.belnonex.iflow.utilities.TextEncrypter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsTheServerSettingsFromTheIbpmBundle() {
    // Loads the settings that the following asserts read.
    assertTrue(com.belnonex.iflow.commonee.SystemEnvironment.verifyIniFile());
    // the file's value: a test server booted earlier in this JVM runs on a root of its own
    assertEquals("server-root", BaseSystemEnvironment.sysSettings.getProperty("ServerRoot"));
    assertEquals("LOCALHOST", com.belnonex.iflow.commonee.SystemEnvironment.vServerName);
    assertEquals("server-root/calendar/", BaseSystemEnvironment.calendarDir);
    // the server values are copied into the common settings (the copy of vServerRoot keeps the
    // bundle's value when a test server booted earlier in this JVM has moved vServerRoot)
    assertEquals("server-root", SystemEnvironment.vTWFServerRoot);
    assertTrue(new File(SystemEnvironment.setIniFilePath()).isFile());
  }

  @Test
  public void verifyReportsDuplicatedAndUnrecognizedKeysWithLines() throws Exception {
    File f = tmp.newFile("ibpm.properties");
    Files.write(f.toPath(), Arrays.asList("# settings", "ServerHost=a", "Unknown = 1",
        "Long=first \\", "  second", "ServerHost=b"));
    ArrayList errors = BpmProperties.verifyPropertiesFile(f.getPath(),
        new ArrayList(Arrays.asList("unknown")), null);
    // The errors come back in line order: the unrecognized key first, then the duplicate.
    assertEquals(2, errors.size());
    ConfigrationPrameterError unknown = (ConfigrationPrameterError) errors.get(0);
    assertEquals(3, unknown.getType());
    assertEquals("Unknown", unknown.getPropertyName());
    assertEquals(3, unknown.getLineNo());
    ConfigrationPrameterError dup = (ConfigrationPrameterError) errors.get(1);
    assertEquals(2, dup.getType());
    assertEquals("ServerHost", dup.getPropertyName());
    assertEquals(6, dup.getLineNo());
    // Without the list, only the duplicate is reported.
    assertEquals(1, BpmProperties.verifyPropertiesFile(f.getPath(), null, null).size());
  }

  @Test
  public void aNumberThatDoesNotParseTakesItsDefault() {
    com.belnonex.iflow.commonee.SystemEnvironment.verifyIniFile(); // loads the settings
    // The space inside the digits keeps the value from parsing.
    BaseSystemEnvironment.sysSettings.setProperty("TestCount", "10 000");
    try {
      // The default is given as text and parsed as well.
      assertEquals(5, BaseSystemEnvironment.doParseInt("TestCount", "5"));
    } finally {
      BaseSystemEnvironment.sysSettings.remove("TestCount");
    }
  }

  @Test
  public void decryptsAStoredPassword() throws Exception {
    com.belnonex.iflow.commonee.SystemEnvironment.verifyIniFile(); // loads the settings
    TextEncrypter encrypter = new TextEncrypter("DESede", "Need to encrypt IBPM password");
    // Spaces around the stored value do not stop it from decrypting.
    assertEquals("db-secret",
        BaseSystemEnvironment.decrptText(encrypter, " iYS5+ORoJ5b6ZibrZerVkw== ", "iFlowDbPassword"));
    // a value that does not decrypt is kept as it was
    assertEquals("plain", BaseSystemEnvironment.decrptText(encrypter, "plain", "iFlowDbPassword"));
    assertEquals("token", new TextEncrypter("DES").decrypt("JywIaQgs9S4="));
  }
}

package com.belnonex.iflowqa.testframe;

import static org.junit.Assert.*;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UTF8Test run by the runner against the in-process server, as alice, over ejbd and JMS like a
 * client of the README's server.
 */
public class TestRunnerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    @Test
    public void utf8TestPassesAgainstTheServer() throws Exception {
        UserAgentSR alice = TestServer.login("alice");
        int[] plans = plans(alice);
        int exitCode = runUTF8Test(xpdl("utf8testV1.xpdl"), xpdl("utf8test_childV1.xpdl"));
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("PASS UTF8 Test"));
        assertTrue(output, output.trim().endsWith(" passed, 0 failed"));
        assertArrayEquals("the run deletes its two plans", plans, plans(alice));
        alice.logout();
    }

    /** How many plans of the parent's and of the child's name there are. */
    private static int[] plans(UserAgentSR ua) throws Exception {
        return new int[] {ua.getPlanVersionHistory("\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c", null).length,
                          ua.getPlanVersionHistory("utf8test_child", null).length};
    }

    @Test
    public void aMissingXpdlFileIsReportedAsAFailure() throws Exception {
        String missing = new File(folder.getRoot(), "missingV1.xpdl").getPath();
        int exitCode = runUTF8Test(missing, xpdl("utf8test_childV1.xpdl"));
        assertEquals(output, 1, exitCode);
        assertTrue(output, output.contains("FAIL " + UTF8Test.class.getName()));
        assertTrue(output, output.contains(missing));
        assertTrue(output, output.trim().endsWith("0 passed, 1 failed"));
    }

    /** Runs UTF8Test with the two XPDL files from a test directory holding the session settings. */
    private int runUTF8Test(String parentXpdl, String childXpdl) throws Exception {
        Properties settings = TestServer.clientSettings();
        settings.put("Server", "localhost");
        settings.put("User", "alice");
        settings.put("Password", "alice");
        try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), "testframe.properties"))) {
            settings.store(out, null);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int exitCode = TestRunner.run(new String[] {UTF8Test.class.getName(), folder.getRoot().getPath(),
                                                    parentXpdl, childXpdl}, new PrintStream(bytes, true, "UTF-8"));
        output = bytes.toString("UTF-8");
        return exitCode;
    }

    private static String xpdl(String name) throws Exception {
        return new File(TestRunnerTest.class.getResource("/iflowqa/" + name).toURI()).getPath();
    }
}

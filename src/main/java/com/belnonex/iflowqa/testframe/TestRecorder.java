package com.belnonex.iflowqa.testframe;

import java.io.PrintStream;

/**
 * What a test set gets from the runner: its test directory and its command line, and the record
 * of its checks. Each pass, failure and log line is printed as it comes; the runner reads the
 * counts at the end.
 */
public class TestRecorder {

    private final String testDir;
    private final String[] commandLineArgs;
    private final PrintStream out;
    private int passed;
    private int failed;

    /**
     * @param testDir the directory of the test's files, ending with a separator
     * @param commandLineArgs the test set's command line: its class name, then its own arguments
     * @param out where the records are printed
     */
    public TestRecorder(String testDir, String[] commandLineArgs, PrintStream out) {
        this.testDir = testDir;
        this.commandLineArgs = commandLineArgs;
        this.out = out;
    }

    /**
     * The directory ends with a separator, so file names can be appended directly.
     */
    public String getTestDir() {
        return testDir;
    }

    public String[] getCommandLineArgs() {
        return commandLineArgs;
    }

    /**
     * All writers share this lock, so a count and its printed line change together even when
     * checks run on several threads.
     */
    public synchronized void log(String message) {
        out.println(message);
    }

    public synchronized void markPassed(String test) {
        passed++;
        out.println("PASS " + test);
    }

    public synchronized void markFailed(String test, String reason) {
        failed++;
        out.println("FAIL " + test + ": " + reason);
    }

    /**
     * The lock also makes counts updated by other threads visible to the runner.
     */
    public synchronized int getPassedCount() {
        return passed;
    }

    public synchronized int getFailedCount() {
        return failed;
    }
}

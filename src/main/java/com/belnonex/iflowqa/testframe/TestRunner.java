package com.belnonex.iflowqa.testframe;

import java.io.File;
import java.io.PrintStream;

/**
 * Runs one test set against a server:
 * <pre>
 *   TestRunner &lt;test set class&gt; &lt;test directory&gt; [arguments of the set]
 * </pre>
 * The set gets the test directory and, as its command line, its class name followed by its own
 * arguments. Each pass and failure is printed as it is recorded, then the line
 * "N passed, N failed". An exception that ends the set counts as a failure. The exit code is 0
 * when something passed and nothing failed, 1 otherwise, 2 for a wrong command line.
 */
public class TestRunner {

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * @return the exit code of the run
     */
    static int run(String[] args, PrintStream out) {
        if (args.length < 2) {
            out.println("Usage: TestRunner <test set class> <test directory> [arguments of the set]");
            return 2;
        }
        String testDir = args[1];
        // A trailing "/" is kept on any platform; otherwise the platform separator is appended, so
        // "tests" becomes "tests/" on Unix.
        if (!testDir.endsWith("/") && !testDir.endsWith(File.separator)) {
            testDir = testDir + File.separator;
        }
        // The test directory is dropped: {"a.B", "dir", "x"} gives {"a.B", "x"}.
        String[] setArgs = new String[args.length - 1];
        setArgs[0] = args[0];
        System.arraycopy(args, 2, setArgs, 1, args.length - 2);

        TestRecorder recorder = new TestRecorder(testDir, setArgs, out);
        try {
            TestSet set = (TestSet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            set.runTests(recorder);
        }
        catch (Throwable e) {
            // Any Throwable adds one failure under the class name, and the earlier records stay.
            // This includes an unknown class, a class that is no TestSet, or a failing
            // constructor.
            recorder.markFailed(args[0], describe(e));
        }
        out.println(recorder.getPassedCount() + " passed, " + recorder.getFailedCount() + " failed");
        // A set that records nothing exits 1 as well.
        return (recorder.getFailedCount() == 0 && recorder.getPassedCount() > 0) ? 0 : 1;
    }

    /** The exception and those of its causes that its text does not tell already, outermost first. */
    private static String describe(Throwable e) {
        StringBuffer text = new StringBuffer(e.toString());
        // The walk stops at the chain's end or at a throwable that is its own cause.
        for (Throwable cause = e.getCause(); cause != null && cause != e; e = cause, cause = cause.getCause()) {
            if (text.indexOf(cause.toString()) < 0) {
                text.append("; caused by ").append(cause);
            }
        }
        return text.toString();
    }
}

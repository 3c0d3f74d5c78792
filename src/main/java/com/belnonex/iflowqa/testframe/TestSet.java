package com.belnonex.iflowqa.testframe;

/**
 * A set of tests that the test frame runs against a server (see TestRunner). The set records
 * each check it passes or fails in the recorder; an exception ends the set and counts as one
 * more failure.
 */
public interface TestSet {

    /**
     * Called with the recorder that collects every check of this set.
     */
    void runTests(TestRecorder recorder) throws Exception;
}

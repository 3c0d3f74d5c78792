package com.belnonex.iflowqa.testframe;

/**
 * An exception of a test step, wrapped with the step that failed so that the runner reports
 * both.
 */
public class ExceptionWrapper extends Exception {

    /**
     * The message names the failed step; the cause keeps the step's own exception.
     */
    public ExceptionWrapper(String message, Exception cause) {
        super(message, cause);
    }
}

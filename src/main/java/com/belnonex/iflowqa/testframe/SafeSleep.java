package com.belnonex.iflowqa.testframe;

/**
 * The pause of a test that waits for the server: each nap sleeps a short while. A wait has a
 * limit, so that a server that never gets there fails the test instead of holding it forever:
 * once the sleeper has waited longer than MAX_WAIT_MILLIS in all, or when the thread is
 * interrupted, nap throws an exception naming what was waited for.
 */
public class SafeSleep {

    private static final long NAP_MILLIS = 500;
    private static final long MAX_WAIT_MILLIS = 120000;

    private final String message;
    private final long deadline;

    /**
     * @param message what the test waits for, as the exception that ends the wait tells it
     */
    public SafeSleep(String message) {
        this.message = message;
        // The limit counts from construction, not from the first nap, so each wait needs its own
        // sleeper.
        this.deadline = System.currentTimeMillis() + MAX_WAIT_MILLIS;
    }

    public void nap() throws Exception {
        // The deadline is checked before sleeping, so the last nap can end up to NAP_MILLIS past
        // it.
        if (System.currentTimeMillis() >= deadline) {
            throw new Exception("Gave up after " + MAX_WAIT_MILLIS / 1000 + " s: " + message);
        }
        try {
            Thread.sleep(NAP_MILLIS);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so callers still see it.
            Thread.currentThread().interrupt();
            throw new ExceptionWrapper("Interrupted: " + message, e);
        }
    }
}

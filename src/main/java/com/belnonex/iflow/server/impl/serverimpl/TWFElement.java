package com.belnonex.iflow.server.impl.serverimpl;

import java.util.Vector;

/**
 * Base of the server objects that have an id of their own (process definitions and instances),
 * with the events their last calls left to post (each get...ToPost empties its vector).
 */
public abstract class TWFElement {

    protected long twfElementId;
    /**
     * Filled by the element's operations and drained by the matching get...ToPost method.
     */
    protected Vector enactmentsToPost = new Vector();
    protected Vector notificationsToPost = new Vector();
    protected Vector sqNotificationsToPost = new Vector();
    protected Vector timerInstanceToPost = new Vector();

    public long getTWFElementId() {
        return twfElementId;
    }

    public Vector getEnactmentsToPost() {
        // The vector is swapped rather than cleared: the caller keeps the returned one, later
        // events go to a fresh one, and each event is handed out once.
        Vector v = enactmentsToPost;
        enactmentsToPost = new Vector();
        return v;
    }

    public Vector getNotificationsToPost() {
        Vector v = notificationsToPost;
        notificationsToPost = new Vector();
        return v;
    }

    public Vector getSQNotificationsToPost() {
        Vector v = sqNotificationsToPost;
        sqNotificationsToPost = new Vector();
        return v;
    }

    public Vector getTimerInstanceToPost() {
        Vector v = timerInstanceToPost;
        timerInstanceToPost = new Vector();
        return v;
    }
}

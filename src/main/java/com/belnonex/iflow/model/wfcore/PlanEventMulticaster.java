package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.event.PlanEvent;
import com.belnonex.iflow.model.event.PlanListener;

/**
 * Chains PlanListeners: a multicaster holds two listeners (either of which may itself be a
 * multicaster) and passes each event to both. add(null, l) is l itself, and removing the last
 * listener gives null.
 */
public class PlanEventMulticaster implements PlanListener {

    private final PlanListener a;
    private final PlanListener b;

    private PlanEventMulticaster(PlanListener a, PlanListener b) {
        this.a = a;
        this.b = b;
    }

    public static PlanListener add(PlanListener a, PlanListener b) {
        if (a == null) return b;
        if (b == null) return a;
        return new PlanEventMulticaster(a, b);
    }

    public static PlanListener remove(PlanListener l, PlanListener oldl) {
        // Removing the listener itself, or removing from no listener, leaves null; a plain
        // listener other than oldl is returned unchanged.
        if (l == oldl || l == null) return null;
        if (l instanceof PlanEventMulticaster)
            return ((PlanEventMulticaster) l).remove(oldl);
        return l;
    }

    private PlanListener remove(PlanListener oldl) {
        // Listeners are matched by identity, and each call removes only one occurrence, the nearer
        // match first.
        if (oldl == a) return b;
        if (oldl == b) return a;
        PlanListener a2 = remove(a, oldl);
        PlanListener b2 = remove(b, oldl);
        // If nothing below changed, this node is kept rather than rebuilt.
        if (a2 == a && b2 == b) return this;
        return add(a2, b2);
    }

    public void planChanged(PlanEvent event) {
        // a always runs before b; an exception thrown by a keeps b from hearing the event.
        a.planChanged(event);
        b.planChanged(event);
    }
}

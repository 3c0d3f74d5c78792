package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.event.ProcessInstanceEvent;
import com.belnonex.iflow.model.event.ProcessInstanceListener;

/**
 * Chains ProcessInstanceListeners: a multicaster holds two listeners (either of which may itself
 * be a multicaster) and passes each event to both. add(null, l) is l itself, and removing the
 * last listener gives null, which tells ProcessInstanceProxy that nobody listens any more.
 */
public class ProcessInstanceEventMulticaster implements ProcessInstanceListener {

    private final ProcessInstanceListener a;
    private final ProcessInstanceListener b;

    private ProcessInstanceEventMulticaster(ProcessInstanceListener a, ProcessInstanceListener b) {
        this.a = a;
        this.b = b;
    }

    public static ProcessInstanceListener add(ProcessInstanceListener a, ProcessInstanceListener b) {
        if (a == null) return b;
        if (b == null) return a;
        return new ProcessInstanceEventMulticaster(a, b);
    }

    public static ProcessInstanceListener remove(ProcessInstanceListener l, ProcessInstanceListener oldl) {
        // Removing the only listener, or removing from none, gives null; a plain listener other
        // than oldl is returned unchanged.
        if (l == oldl || l == null) return null;
        if (l instanceof ProcessInstanceEventMulticaster)
            return ((ProcessInstanceEventMulticaster) l).remove(oldl);
        return l;
    }

    private ProcessInstanceListener remove(ProcessInstanceListener oldl) {
        // Listeners are matched by identity, and each call removes only one occurrence.
        if (oldl == a) return b;
        if (oldl == b) return a;
        ProcessInstanceListener a2 = remove(a, oldl);
        ProcessInstanceListener b2 = remove(b, oldl);
        // If nothing below changed, this node is kept rather than rebuilt.
        if (a2 == a && b2 == b) return this;
        return add(a2, b2);
    }

    public void processInstanceChanged(ProcessInstanceEvent event) {
        // a always runs before b; an exception thrown by a keeps b from hearing the event.
        a.processInstanceChanged(event);
        b.processInstanceChanged(event);
    }
}

/*
 * Stand-in for a vendor GUI framework type that no package registry serves, not part of the
 * product: an ActionListener that passes the button's event on to a named public method of a
 * target object, found when the dispatcher is made.
 */
package com.softwareag.fresno.base.gui.tc.event;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TCActionEventDispatcher implements ActionListener {

    private final Object target;
    private final Method method;
    private final boolean passEvent;

    /**
     * @param passEvent true: the method takes the event, methodName(AWTEvent); false: it takes
     *        nothing, methodName()
     * @throws NoSuchMethodException when the target has no such public method
     */
    public TCActionEventDispatcher(Object target, String methodName, boolean passEvent) throws NoSuchMethodException {
        this.target = target;
        this.passEvent = passEvent;
        this.method = passEvent ? target.getClass().getMethod(methodName, AWTEvent.class)
                : target.getClass().getMethod(methodName);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            if (passEvent) {
                method.invoke(target, e);
            } else {
                method.invoke(target);
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException iae) {
            throw new IllegalStateException(iae);
        }
    }
}

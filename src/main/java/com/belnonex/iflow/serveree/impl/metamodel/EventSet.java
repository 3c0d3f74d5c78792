package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;

import java.util.Vector;

/**
 * What one enactment step produced: the events to queue (each with its History row already
 * written), the notifications and sequence notifications to post, the timer instances to
 * schedule, the analytics events, and the ids of the objects it changed.
 */
public class EventSet {

    /**
     * The getters hand out these vectors themselves, not copies, so whatever a caller adds to them
     * becomes part of this set.
     */
    private Vector enactmentEvents = new Vector();
    private Vector notificationEvents = new Vector();
    /**
     * No adder fills this one; it grows only through getSQNotificationEvents.
     */
    private Vector sqNotificationEvents = new Vector();
    private Vector timerEvents = new Vector();
    private Vector vmEvents = new Vector();
    private Vector modifiedIds = new Vector();

    public void addEnactmentEvent(TWFEvent event) {
        enactmentEvents.addElement(event);
    }

    public void addNotificationEvent(NotificationInfo notification) {
        notificationEvents.addElement(notification);
    }

    public void addTimerEvent(TimerInstanceStruct timer) {
        timerEvents.addElement(timer);
    }

    public void addVmEvent(VMEvent event) {
        vmEvents.addElement(event);
    }

    /** Records that the object of that meta type and id was changed by the step. */
    public void addModifiedIds(DbObjectTypeEnum type, Long id) {
        // The entry is the type's string form, ":" and the id; a null id is written as "null".
        modifiedIds.addElement(type + ":" + id);
    }

    public Vector getEnactmentEvents() {
        return enactmentEvents;
    }

    public Vector getNotificationEvents() {
        return notificationEvents;
    }

    public Vector getSQNotificationEvents() {
        return sqNotificationEvents;
    }

    public Vector getTimerEvents() {
        return timerEvents;
    }

    public Vector getVmEvents() {
        return vmEvents;
    }

    /** @return "MetaType:id" of each changed object, in the order recorded */
    public Vector getModifiedIds() {
        return modifiedIds;
    }
}

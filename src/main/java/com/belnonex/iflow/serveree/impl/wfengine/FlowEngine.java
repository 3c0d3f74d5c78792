package com.belnonex.iflow.serveree.impl.wfengine;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.Activity;
import com.belnonex.iflow.serveree.impl.metamodel.ActivityType;
import com.belnonex.iflow.serveree.impl.metamodel.AndJoin;
import com.belnonex.iflow.serveree.impl.metamodel.AndSplit;
import com.belnonex.iflow.serveree.impl.metamodel.Arrow;
import com.belnonex.iflow.serveree.impl.metamodel.ChainedProcessNode;
import com.belnonex.iflow.serveree.impl.metamodel.ConditionSplit;
import com.belnonex.iflow.serveree.impl.metamodel.DelayNode;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.Exit;
import com.belnonex.iflow.serveree.impl.metamodel.ProcessType;
import com.belnonex.iflow.serveree.impl.metamodel.RemoteSubProcess;
import com.belnonex.iflow.serveree.impl.metamodel.Start;
import com.belnonex.iflow.serveree.impl.metamodel.SubProcessActivity;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.VMEvent;
import com.belnonex.iflow.serveree.impl.metamodel.VotingActivity;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.transaction.UserTransaction;

/**
 * The flow engine: a message-driven bean on the enactment topic (bean-managed transactions).
 * Each message holds TWFEvents (TWFEvent[] or one TWFEvent). Each event is handled in a
 * transaction of its own, one at a time per process instance:
 * <ol>
 * <li>the process instance is loaded (event.procInst) and the event handed to its consumer:
 * the process type for a process event, the node type of the activity instance's type id
 * (ActivityInstanceStruct.getTypeId(), not the node's own getType()) for an activity event, an
 * Arrow for an arrow event;</li>
 * <li>its History row is marked handled (with the value the node left, else 1), the instance is
 * written back, and what the step produced (its EventSet and what the instance leaves to post)
 * is posted: events to the enactment topic, notifications, sequence notifications, timers,
 * analytics events. The posts go out when the transaction commits.</li>
 * </ol>
 * A step that fails is rolled back and tried again; after MAX_TRIES failures the event's History
 * row is marked failed (isHandled 3) and the process instance is put into error
 * (ProcessType.terminate).
 */
public class FlowEngine implements MessageDrivenBean, MessageListener {

    /** How often a failing event is tried. */
    static final int MAX_TRIES = 3;

    /** isHandled of the History row of an event given up. */
    static final int FAILED = 3;

    /**
     * The only process type. getProcessTypeObject hands it out for type id 0 and refuses any other
     * id.
     */
    private static final ProcessType processType = new ProcessType("TWF30", 0);

    /** The node types by type id (Long). */
    private static final Hashtable nodeTypes = new Hashtable();

    static {
        // The key given to addNode is the type id an activity instance stores
        // (ActivityInstanceStruct.getTypeId()). dispatch looks nodes up by that key alone.
        addNode(0, new Start("Start", 0, "Start", false, true, false));
        addNode(1, new Exit("Exit", 1, "Exit", false, true, false));
        addNode(2, new Activity("Activity", 2, "Activity", true, true, true));
        addNode(3, new AndSplit("AndSplit", 3, "And split", false, true, true));
        addNode(4, new AndJoin("AndJoin", 4, "And join", false, true, true));
        addNode(5, new ConditionSplit("ConditionSplit", 5, "Condition", false, true, true));
        // An Or node goes on at each arrow that enters it: it fires all its arrows at once and
        // closes, as the And split does.
        addNode(6, new AndSplit("Or", 6, "Or", false, true, true));
        addNode(7, new SubProcessActivity("SubProcess", 7, "Sub-process", false, true, true));
        addNode(8, new DelayNode("Delay", 8, "Delay", false, true, true));
        addNode(9, new ChainedProcessNode("ChainedProcess", 9, "Chained process", false, true, true));
        addNode(10, new VotingActivity("Voting", 10, "Voting activity", true, true, true));
        addNode(11, new RemoteSubProcess("RemoteSubProcess", 11, "Remote sub-process", false, true, true));
    }

    /** One lock object per process instance id (Long): its events are handled one at a time. */
    private static final Hashtable locks = new Hashtable();

    private DebugLog dLog = new DebugLog("FlowEngine");

    private MessageDrivenContext context;

    private static void addNode(int typeId, ActivityType node) {
        // Keys are Long so that the Long built in getActivityTypeObject finds them; an Integer key
        // would never match.
        nodeTypes.put(new Long(typeId), node);
    }

    /** @return the process type of that id; 0 is the only one */
    public static ProcessType getProcessTypeObject(long typeId) throws ServerOperationFailed {
        if (typeId != 0)
            throw new ServerOperationFailed(10012, Long.toString(typeId));
        return processType;
    }

    /** @return the node type that handles activity instances of that type id, null if none */
    static ActivityType getActivityTypeObject(long typeId) {
        // An unknown type id gives null here, and dispatch turns that into ServerOperationFailed
        // 10073.
        return (ActivityType) nodeTypes.get(new Long(typeId));
    }

    public void setMessageDrivenContext(MessageDrivenContext context) {
        this.context = context;
    }

    public void ejbCreate() {
    }

    public void ejbRemove() {
    }

    public void onMessage(Message message) {
        TWFEvent[] events;
        try {
            // A message that is not an ObjectMessage, or that holds neither a TWFEvent nor a
            // TWFEvent[], fails a cast here. It is logged and dropped without a retry.
            Object o = ((ObjectMessage) message).getObject();
            events = o instanceof TWFEvent ? new TWFEvent[] { (TWFEvent) o } : (TWFEvent[]) o;
        } catch (Exception e) {
            dLog.prn(0, "onMessage: not an enactment message, dropped: " + e);
            return;
        }
        // The events of one message are handled in array order, each in its own transaction.
        // handle catches the exceptions of a failing event, so the rest still run.
        for (int i = 0; i < events.length; i++)
            handle(events[i]);
    }

    private static Object lockFor(long processInstanceId) {
        // Holding the table's lock makes two threads asking for the same id get the same lock
        // object. The table is static, so the locks only order the bean instances of this class
        // loader. An entry is never removed.
        synchronized (locks) {
            Long key = new Long(processInstanceId);
            Object lock = locks.get(key);
            if (lock == null) {
                lock = new Object();
                locks.put(key, lock);
            }
            return lock;
        }
    }

    /** Handles one event in its own transaction, trying it again when it fails. */
    void handle(TWFEvent event) {
        if (DebugLog.TRACE_INF)
            dLog.prn("handle " + event.eventType + " history " + event.historyId + " process "
                    + event.processInstanceId);
        // The lock is held across all tries, so no other event of the same instance runs between a
        // failed try and its retry.
        synchronized (lockFor(event.processInstanceId)) {
            while (true) {
                UserTransaction ut = context.getUserTransaction();
                try {
                    ut.begin();
                    step(event);
                    ut.commit();
                    return;
                } catch (Exception e) {
                    // A failed try rolls back everything it did, posts included, since those go
                    // out only on commit.
                    rollback(ut);
                    // Drops the cached entry of this instance so that the next try does not reuse
                    // what the rolled-back try may have left in it.
                    ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcInstAccess, event.processInstanceId);
                    event.tryCount++;
                    event.errMessage += e + "\n";
                    dLog.prn(0, "handle: try " + event.tryCount + " of event " + event.historyId + " ("
                            + event.eventType + ") failed: " + e);
                    // tryCount is kept on the event. With MAX_TRIES 3, an event that starts at 0
                    // and fails three times gives up after its third try.
                    if (event.tryCount >= MAX_TRIES) {
                        giveUp(event);
                        return;
                    }
                }
            }
        }
    }

    private void step(TWFEvent event) throws Exception {
        DbServiceSR db = LookupService.getDbService();
        try {
            ProcessInstanceER procInst = LookupService.getProcessInstance(event.processInstanceId);
            event.procInst = procInst;
            // Reset on every try, so a value left by a failed try is not written. A node that sets
            // nothing leaves 0, which is written as 1; any other value is written as it stands.
            event.isHandled = 0;
            EventSet result = dispatch(event, db);
            if (DebugLog.TRACE_INF && result != null)
                dLog.prn("event " + event.historyId + " changed " + result.getModifiedIds());
            db.updatePFisHandled(DbObjectTypeEnum.History, event.historyId,
                    event.isHandled != 0 ? event.isHandled : 1);
            // The instance is written before the posts are queued, and both take effect only when
            // the transaction commits.
            procInst.updateForEnactment();
            post(result, procInst);
        } finally {
            // Cleared whether the step succeeds or fails; the next try loads the instance again.
            event.procInst = null;
            LookupService.releaseConnectionLogErrors(db);
        }
    }

    /** Hands the event to its consumer. */
    static EventSet dispatch(TWFEvent event, DbServiceSR db) throws ServerOperationFailed {
        if (event.consumerType == WFElement.METATYPE_PROCESS)
            return processType.handleEvent(event, db);
        if (event.consumerType == WFElement.METATYPE_ACTIVITY) {
            ActivityInstanceStruct ai = event.procInst.getActivityInstance(event.consumerId);
            if (ai == null)
                throw new ServerOperationFailed(10215, Long.toString(event.consumerId));
            // The type id of the activity instance chooses the node. A missing instance gives
            // 10215, and an unknown type id gives 10073.
            ActivityType node = getActivityTypeObject(ai.getTypeId());
            if (node == null)
                throw new ServerOperationFailed(10073, Long.toString(event.processInstanceId));
            return node.handleEvent(event, db);
        }
        if (event.consumerType == WFElement.METATYPE_ARROW)
            return new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true)
                    .handleEvent(event, db, new EventSet());
        // Any other consumer type fails here, and that failure counts as a try like any other.
        throw new ServerOperationFailed(10545, event.eventType + " for " + event.consumerType);
    }

    /** Posts what a step produced (result may be null) and what the instance leaves to post. */
    private static void post(EventSet result, ProcessInstanceER procInst) throws ServerOperationFailed {
        Vector enactments = new Vector();
        Vector notifications = new Vector();
        Vector sqNotifications = new Vector();
        Vector timers = new Vector();
        Vector vms = new Vector();
        // result is null when the consumer returns no EventSet. procInst is null when giveUp posts
        // only what terminate produced.
        if (result != null) {
            enactments.addAll(result.getEnactmentEvents());
            notifications.addAll(result.getNotificationEvents());
            sqNotifications.addAll(result.getSQNotificationEvents());
            timers.addAll(result.getTimerEvents());
            vms.addAll(result.getVmEvents());
        }
        if (procInst != null) {
            enactments.addAll(procInst.getEnactmentsToPost());
            notifications.addAll(procInst.getNotificationsToPost());
            sqNotifications.addAll(procInst.getSQNotificationsToPost());
            timers.addAll(procInst.getTimerInstanceToPost());
            vms.addAll(procInst.getVmsToPost());
        }
        // VM events are not part of this post. They are sent one by one below, and only when an
        // analytics server name is set and not blank; otherwise they are dropped.
        SrvrUtils.postEvents(enactments, notifications, sqNotifications, timers);
        if (SystemEnvironment.vAnalyticsServerName != null
                && SystemEnvironment.vAnalyticsServerName.trim().length() > 0) {
            for (int i = 0; i < vms.size(); i++)
                SrvrUtils.sendObjectMessage((VMEvent) vms.elementAt(i));
        }
    }

    /** Marks the event failed and puts its process instance into error, in a new transaction. */
    private void giveUp(TWFEvent event) {
        // Set before the transaction, so it stays set even when marking the event failed does not
        // get through.
        event.markedAserror = true;
        UserTransaction ut = context.getUserTransaction();
        DbServiceSR db = null;
        try {
            ut.begin();
            db = LookupService.getDbService();
            db.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, FAILED);
            event.procInst = null;
            // Posts only the EventSet that terminate returns, passing null as the instance.
            post(processType.terminate(event, db, event.errMessage), null);
            ut.commit();
        } catch (Exception e) {
            // If this fails too, the History row keeps its former state and the event is not tried
            // again; only the log records it.
            rollback(ut);
            dLog.prn(0, "giveUp: event " + event.historyId + " of process " + event.processInstanceId
                    + " could not be marked failed: " + e);
        } finally {
            LookupService.releaseConnectionLogErrors(db);
        }
    }

    private void rollback(UserTransaction ut) {
        try {
            // A rollback that fails is only logged, so handle still counts the try and goes on.
            ut.rollback();
        } catch (Exception e) {
            dLog.prn(0, "rollback failed: " + e);
        }
    }
}

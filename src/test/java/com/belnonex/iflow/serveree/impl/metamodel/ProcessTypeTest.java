package com.belnonex.iflow.serveree.impl.metamodel;

import static org.junit.Assert.assertEquals;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.serveree.impl.serverimpl.ProcessInstanceERImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProcessTypeTest {

    private final List<HistoryStruct> history = new ArrayList<HistoryStruct>();

    /** Ids and History rows: all a Start step asks of the database. */
    private final DbServiceSR db = (DbServiceSR) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { DbServiceSR.class }, (proxy, method, args) -> {
                // Ids grow with each stored history row: 900 for the first, 901 once one row is
                // stored.
                if (method.getName().equals("getNextObjectId"))
                    return Long.valueOf(900 + history.size());
                if (!method.getName().equals("createHistory"))
                    throw new UnsupportedOperationException(method.getName());
                history.add((HistoryStruct) args[0]);
                return null;
            });

    /** Start (10) -go-> Activity (11), created (state 3). */
    private static ProcessInstanceERImpl instance() {
        ProcessInstanceStruct pis = new ProcessInstanceStruct();
        pis.processInstanceId = 1;
        pis.state = ProcessType.CREATED;
        pis.activities = new ActivityInstanceStruct[] { activity(10, 0), activity(11, 2) };
        ArrowInstanceStruct go = new ArrowInstanceStruct();
        go.arrowInstanceId = 20;
        go.srcActivityInstanceId = 10;
        go.targetActivityInstanceId = 11;
        go.label = "go";
        pis.arrows = new ArrowInstanceStruct[] { go };
        return new ProcessInstanceERImpl(pis);
    }

    private static ActivityInstanceStruct activity(long id, long typeId) {
        ActivityInstanceStruct ai = new ActivityInstanceStruct();
        ai.setActivityInstanceId(id);
        ai.setProcessInstanceId(1);
        ai.setTypeId(typeId);
        return ai;
    }

    private static TWFEvent processEvent(ProcessInstanceERImpl pi, String type) {
        TWFEvent e = new TWFEvent();
        e.eventType = type;
        // The process itself is the consumer, with the same id 1 as the instance.
        e.consumerType = WFElement.METATYPE_PROCESS;
        e.consumerId = 1;
        e.processInstanceId = 1;
        e.responsible = "alice";
        e.procInst = pi;
        return e;
    }

    @Test
    public void startRunsTheStartNodeWhoseArrowQueuesItsLabelToTheNextActivity() throws Exception {
        ProcessInstanceERImpl pi = instance();
        // The arrow label go becomes the event type of the queued event, sent from arrow 20 to
        // activity 11.
        EventSet result = new ProcessType("TWF30", 0).handleEvent(processEvent(pi, "__Start"), db);

        assertEquals(7, pi.getState());
        assertEquals(5, pi.getActivityInstance(10).getState());
        assertEquals(1, pi.getObligations(10)[0].state);
        assertEquals(1, result.getEnactmentEvents().size());
        TWFEvent next = (TWFEvent) result.getEnactmentEvents().get(0);
        assertEquals("go", next.eventType);
        assertEquals(WFElement.METATYPE_ARROW, next.producerType);
        assertEquals(20, next.producerId);
        assertEquals(WFElement.METATYPE_ACTIVITY, next.consumerType);
        assertEquals(11, next.consumerId);
        // There is one history row per queued event. It is linked through historyId and stored
        // with isHandled 0.
        assertEquals(1, history.size());
        assertEquals(next.historyId, history.get(0).historyId);
        assertEquals(0, history.get(0).isHandled);
        // The last notification carries the new process state, the same 7 the instance shows.
        NotificationInfo last = (NotificationInfo) result.getNotificationEvents().lastElement();
        assertEquals(7, ((PINotificationData) last.data).procInstState);
    }

    /** The user agent's call refuses what the state forbids; the engine step then only follows the state. */
    @Test
    public void resumeOfARunningInstanceIsRefusedAndSuspendResumeFollowTheState() throws Exception {
        ProcessInstanceERImpl pi = instance();
        pi.setProcessState(7);
        try {
            // The user agent call checks the state and refuses an instance in state 7 with 10036.
            pi.resume("alice,1");
            throw new AssertionError("resumed a running instance");
        } catch (ServerOperationFailed expected) {
            assertEquals(10036, expected.getErrorCode());
        }
        ProcessType type = new ProcessType("TWF30", 0);
        // The engine step makes no such check. A second suspend leaves 12 unchanged, and resume
        // returns to 7.
        type.handleEvent(processEvent(pi, "__Suspend"), db);
        assertEquals(12, pi.getState());
        type.handleEvent(processEvent(pi, "__Suspend"), db);
        assertEquals(12, pi.getState());
        type.handleEvent(processEvent(pi, "__Resume"), db);
        assertEquals(7, pi.getState());
        // an instance put into error is not closed by a close that was on its way
        pi.setProcessState(10);
        type.handleEvent(processEvent(pi, "__Close:done"), db);
        assertEquals(10, pi.getState());
    }
}

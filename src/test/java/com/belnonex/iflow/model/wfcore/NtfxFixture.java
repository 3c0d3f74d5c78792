package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.model.wfcore.ee.UserAgentServiceProxyImpl;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;

import org.apache.activemq.command.ActiveMQObjectMessage;

/**
 * A logged-in session with no server behind it. Its server proxy keeps the filterers and the
 * sequence id listeners as ee.UserAgentServiceProxyImpl does, fed from the two notification queues
 * by the real dispatcher threads; its user agent answers the server calls a test reaches with the
 * values put in answers (method name to result).
 */
class NtfxFixture {

    final Queue ntfxQ = new Queue();
    final Queue sqntfxQ = new Queue();
    final Hashtable filterers = new Hashtable();
    final Map<String, Object> answers = new HashMap<>();
    final WFSessionImpl session = new WFSessionImpl();
    final UserAgentProxy userAgent;
    private final NtfxDispatcher dispatcher = new NtfxDispatcher(ntfxQ, 0, filterers);
    private final SQNtfxDispatcher sqDispatcher = new SQNtfxDispatcher(sqntfxQ, 1);

    NtfxFixture(String userName) {
        // getWFSession returns this session; any other call must have an entry in answers, or it
        // fails with the method's name.
        userAgent = stub(UserAgentProxy.class, (name, args) -> {
            if (name.equals("getWFSession"))
                return session;
            if (!answers.containsKey(name))
                throw new UnsupportedOperationException(name);
            return answers.get(name);
        });
        // The session is filled in directly rather than logged in.
        session._userName = userName;
        session._context = "1";
        session._userAgent = userAgent;
        session._uasp = stub(UserAgentServiceProxy.class, (name, args) -> {
            switch (name) {
                // This is the same Hashtable the dispatcher reads, keyed by the first argument.
                case "addNtfxFilterer": filterers.put(args[0], args[1]); return null;
                case "removeNtfxFilterer": filterers.remove(args[0]); return null;
                case "registerSQListener":
                    sqDispatcher.registerListner((Long) args[0], (NtfxFilterer) args[1]); return null;
                case "unRegisterSQListener":
                    sqDispatcher.unRegisterListner((Long) args[0], (NtfxFilterer) args[1]); return null;
                default: throw new UnsupportedOperationException(name);
            }
        });
        // These fields are static and shared across the JVM, so only one fixture may be open at a
        // time; close sets them back to null.
        UserAgentServiceProxyImpl.ntfxQ = ntfxQ;
        UserAgentServiceProxyImpl.sqntfxQ = sqntfxQ;
        dispatcher.start();
        sqDispatcher.start();
    }

    void close() {
        dispatcher.stopThread();
        sqDispatcher.stopThread();
        ntfxQ.shutdown();
        sqntfxQ.shutdown();
        UserAgentServiceProxyImpl.ntfxQ = null;
        UserAgentServiceProxyImpl.sqntfxQ = null;
        // The static instance caches are cleared so an instance such as 42 from one test is not
        // reused in the next.
        ProcessInstanceProxy.procInstCache.clear();
        ProcessInstanceProxy.piSharedStruct.clear();
    }

    /** Publishes the notifications of one server transaction as the message-driven bean gets them. */
    void send(NotificationData... data) throws Exception {
        Vector v = new Vector();
        for (NotificationData nd : data) {
            NotificationInfo ni = new NotificationInfo();
            ni.data = nd;
            v.addElement(ni);
        }
        new NotificationDispatcherMB().onMessage(message(v));
    }

    static ActiveMQObjectMessage message(Serializable obj) throws Exception {
        ActiveMQObjectMessage msg = new ActiveMQObjectMessage();
        msg.setObject(obj);
        return msg;
    }

    static PINotificationData pi(int type, long id, int state) {
        PINotificationData nd = new PINotificationData();
        nd.eventType = type;
        nd.eventClass = 2;
        nd.procInstId = id;
        nd.procInstLabel = "process " + id;
        nd.procInstInitiator = "alice";
        // No owners, so only the initiator (alice) makes an instance hers.
        nd.procInstOwner = "";
        nd.procInstState = state;
        return nd;
    }

    static WINotificationData wi(int type, long id, String responsible, int state) {
        WINotificationData nd = new WINotificationData();
        nd.eventType = type;
        nd.eventClass = 4;
        nd.workItemId = id;
        // For example, work item 6 gets node instance 106.
        nd.activityInstanceId = 100 + id;
        // Every work item is in instance 42 of plan "Expenses" with template "T-EXP", which the
        // label and template filters match.
        nd.processInstanceId = 42;
        nd.activityLabel = "review";
        nd.processInstanceLabel = "process 42";
        nd.processDefinitionLabel = "Expenses";
        nd.templateIdentifier = "T-EXP";
        nd.responsible = responsible;
        nd.workItemState = state;
        return nd;
    }

    static PDNotificationData pd(int type, long id, String owner, int state) {
        PDNotificationData nd = new PDNotificationData();
        nd.eventType = type;
        nd.eventClass = 1;
        nd.procDefId = id;
        nd.procDefLabel = "plan " + id;
        nd.procDefOwner = owner;
        nd.procDefState = state;
        return nd;
    }

    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
            (proxy, m, args) -> {
                switch (m.getName()) {
                    // Object's own methods work by identity, so proxies can be compared and used
                    // as keys; otherwise these calls would reach answer and fail.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    case "toString": return type.getSimpleName() + " stand-in";
                    default: return answer.apply(m.getName(), args);
                }
            }));
    }
}

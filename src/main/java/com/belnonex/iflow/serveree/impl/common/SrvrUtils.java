package com.belnonex.iflow.serveree.impl.common;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.VMEvent;
import com.belnonex.iflow.serveree.impl.serverimpl.UserAgentImpl;
import com.belnonex.iflow.utilities.MetaDataPublisher;
import com.belnonex.iflow.utilities.UDDIPublisher;

import java.io.Serializable;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Server helpers: posting over JMS, plan state changes, analytics events.
 * <p>
 * The JMS connection factory (setting JMSFactory) and the topics (JMSEnactmentTopic,
 * JMSNotificationTopic, JMSSQNotificationTopic, JMSAnalyticsTopic, JMSEmailNotificationTopic,
 * JMSTimerTaskTopic) are looked up in the container's JNDI by the names the settings give,
 * or, when a name is not bound as such, as the container resource of that name
 * ("openejb:Resource/name"). The container's connection factory takes part in the caller's
 * transaction: a message sent inside one goes out when it commits, and not at all when it
 * rolls back.
 */
public class SrvrUtils {

    private static DebugLog dLog = new DebugLog("SrvrUtils");

    /** Prefix of the container's resources in its JNDI. */
    static final String RESOURCE_PREFIX = "openejb:Resource/";

    /** The container's JTA transaction manager in its JNDI. */
    static final String TRANSACTION_MANAGER = "java:comp/TransactionManager";

    // ---- JMS --------------------------------------------------------------------------------

    static Object lookup(InitialContext ic, String name) throws Exception {
        // Only a NameNotFoundException falls back to the resource name; other naming errors
        // propagate. For example, "jms/Enact" is tried first, then "openejb:Resource/jms/Enact".
        try {
            return ic.lookup(name);
        } catch (NameNotFoundException e) {
            return ic.lookup(RESOURCE_PREFIX + name);
        }
    }

    /** @return the container's transaction manager, null where there is none */
    private static TransactionManager transactionManager(InitialContext ic) {
        try {
            return (TransactionManager) ic.lookup(TRANSACTION_MANAGER);
        } catch (NamingException e) {
            // With no manager, send never suspends a transaction.
            return null;
        }
    }

    /**
     * Sends one ObjectMessage to the topic of that name; taskCode >= 0 is set as property TaskCode.
     * A transaction that is still on the thread after it ended (a session bean's afterCompletion)
     * is set aside while sending, so the message goes out at once.
     */
    static void send(String topicName, Serializable object, int taskCode) throws ServerOperationFailed {
        // Fails with 10545 before any JNDI work.
        if (topicName == null || topicName.length() == 0)
            throw new ServerOperationFailed(10545, "no topic name");
        Connection connection = null;
        TransactionManager tm = null;
        Transaction ended = null;
        try {
            InitialContext ic = new InitialContext();
            tm = transactionManager(ic);
            // An active or rollback-marked transaction is left on the thread, so the send joins it
            // and goes out on commit or not at all. Only a transaction in any other state is set
            // aside.
            if (tm != null && tm.getTransaction() != null && tm.getStatus() != Status.STATUS_ACTIVE
                    && tm.getStatus() != Status.STATUS_MARKED_ROLLBACK)
                ended = tm.suspend();
            ConnectionFactory cf = (ConnectionFactory) lookup(ic, SystemEnvironment.vJmsFactory);
            Topic topic = (Topic) lookup(ic, topicName);
            // The context is needed only for the lookups.
            ic.close();
            connection = cf.createConnection();
            // The session itself is not transacted; any transaction comes from the container's
            // factory.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(topic);
            ObjectMessage message = session.createObjectMessage(object);
            // -1 leaves the message without a TaskCode property.
            if (taskCode >= 0)
                message.setIntProperty("TaskCode", taskCode);
            producer.send(message);
        } catch (ServerOperationFailed sof) {
            // Passed through as it is, so it is not wrapped in 11011.
            throw sof;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(11011, e);
            dLog.prn(0, "send to " + topicName + ": " + sof);
            throw sof;
        } finally {
            if (connection != null) {
                try {
                    // Closing the connection also closes its session and producer.
                    connection.close();
                } catch (Exception e) {
                    dLog.prn(0, "send: close failed: " + e);
                }
            }
            // Runs in finally, after the connection is closed, so the set-aside transaction
            // returns to the thread even when sending fails. A failed resume is only logged.
            if (ended != null) {
                try {
                    tm.resume(ended);
                } catch (Exception e) {
                    dLog.prn(0, "send: resume failed: " + e);
                }
            }
        }
    }

    /** Posts enactment events (to the flow engine). */
    public static void sendObjectMessage(TWFEvent[] events) throws ServerOperationFailed {
        // The live process instance stays on the server; it is not serializable.
        for (int i = 0; i < events.length; i++)
            events[i].procInst = null;
        // The whole array travels as one message.
        send(SystemEnvironment.vJmsEnactmentTopic, events, -1);
    }

    /** Posts a Vector of NotificationInfo to the clients. */
    public static void sendObjectMessage(Vector notifications) throws ServerOperationFailed {
        // The message gets its own Vector, separate from the caller's.
        send(SystemEnvironment.vJmsNotificationTopic, new Vector(notifications), -1);
    }

    /** Posts a Vector to the topic of that name. */
    public static void sendObjectMessage(Vector objects, String topicName) throws ServerOperationFailed {
        send(topicName, new Vector(objects), -1);
    }

    /** Posts a sequence notification to the clients. */
    public static void sendObjectMessage(SQNotificationData notification) throws ServerOperationFailed {
        send(SystemEnvironment.vJmsSQNotificationTopic, notification, -1);
    }

    /** Posts an analytics event. */
    public static void sendObjectMessage(VMEvent event) throws ServerOperationFailed {
        send(SystemEnvironment.vJmsAnalyticsTopic, event, -1);
    }

    /** Posts an e-mail message to the mailer. */
    public static void sendObjectMessage(EmailMessage message) throws ServerOperationFailed {
        send(SystemEnvironment.vJmsEmailNotificationTopic, message, -1);
    }

    /** Posts a task (code 7: remove the session bean whose Handle is key[0]) to the timer task topic. */
    public static void sendTimerTaskMessage(Object[] key, int taskCode) throws ServerOperationFailed {
        send(SystemEnvironment.vJmsTimerTaskTopic, key, taskCode);
    }

    /** Posts the events, notifications, sequence notifications and timers a step left. */
    public static void postEvents(Vector enactments, Vector notifications, Vector sqNotifications, Vector timers)
            throws ServerOperationFailed {
        // An empty vector sends nothing. Each sequence notification is sent as a message of its
        // own.
        if (!enactments.isEmpty()) {
            TWFEvent[] events = new TWFEvent[enactments.size()];
            enactments.copyInto(events);
            sendObjectMessage(events);
        }
        if (!notifications.isEmpty())
            sendObjectMessage(notifications);
        for (int i = 0; i < sqNotifications.size(); i++)
            sendObjectMessage((SQNotificationData) sqNotifications.elementAt(i));
        // Timers go last, so a failing send leaves them unposted and still in the vector.
        postTimerInstance(timers);
    }

    /** Hands the timer instances to the timer engine and empties the vector. */
    public static void postTimerInstance(Vector timers) throws ServerOperationFailed {
        // Null or empty does nothing.
        if (timers == null || timers.isEmpty())
            return;
        ServerEnvServices.te.post(timers);
        // Cleared only after post returns, so a failing post leaves the timers in the vector.
        timers.clear();
    }

    // ---- plans ------------------------------------------------------------------------------

    public static boolean isUDDIPublishingEnabled() {
        return UDDIPublisher.isUDDIPublishingEnabled();
    }

    public static boolean isWebDAVPublishingEnabled() {
        return MetaDataPublisher.isMetaDataPublishingEnabled();
    }

    /**
     * Publishes (state 1) or obsoletes (state 3) a plan. Publishing a version of a plan
     * obsoletes the version published before; the version row of the plan name keeps the
     * published one. The state-change and sequence notifications are added to notifs and
     * sqNotifs.
     */
    public static void setProcDefState(long processDefinitionId, int newState, String clientContext,
            Vector notifs, Vector sqNotifs, String user, String password, UserAgentImpl ua)
            throws ServerOperationFailed {
        int published = ProcessDefinitionStatesEnum.Published.value();
        int obsoleted = ProcessDefinitionStatesEnum.Obsoleted.value();
        // Only the published and obsoleted states are accepted; any other value fails with 10417.
        if (newState != published && newState != obsoleted)
            throw new ServerOperationFailed(10417, Integer.toString(newState));
        DbServiceSR dbs = LookupService.getDbService();
        try {
            ProcessDefinitionStruct pds = dbs.getProcessDefinition(processDefinitionId);
            if (pds == null)
                throw new ServerOperationFailed(10078, Long.toString(processDefinitionId));
            // A plan already in the requested state, or a deleted plan, also fails with 10417.
            if (pds.state == newState || pds.state == ProcessDefinitionStatesEnum.Deleted.value())
                throw new ServerOperationFailed(10417, Integer.toString(newState));
            ProcessDefinitionVersionStruct version = dbs.getProcessDefinitionVersionStruct(pds.label);
            // Sets the label so that the row written below carries it.
            version.label = pds.label;
            if (newState == published) {
                long before = version.publishedProcessDefinitionId;
                // The version published before, if it is another plan and still published, is
                // obsoleted first.
                if (before > 0 && before != processDefinitionId) {
                    ProcessDefinitionStruct old = dbs.getProcessDefinition(before);
                    if (old != null && old.state == published)
                        changeState(dbs, old, obsoleted, notifs, sqNotifs);
                }
                version.publishedProcessDefinitionId = processDefinitionId;
                dbs.createProcessDefinitionVersion(version, pds.label);
            } else if (version.publishedProcessDefinitionId == processDefinitionId) {
                version.publishedProcessDefinitionId = -1;
                dbs.createProcessDefinitionVersion(version, pds.label);
            }
            // Runs after the earlier version's change, so notifs holds that version's notification
            // first.
            changeState(dbs, pds, newState, notifs, sqNotifs);

            // For example, major 2 and minor 0 give "2.0".
            String versionText = "" + pds.majorVersion + "." + pds.minorVersion;
            // These steps run after the state is written. An exception from them still ends in
            // 10417.
            if (isUDDIPublishingEnabled()) {
                UDDIPublisher uddip = new UDDIPublisher(pds, user, password);
                String wsdlUrl = uddip.getPdWsdlURL(SystemEnvironment.vServerEMailBaseURL, pds.label,
                        processDefinitionId, versionText);
                if (newState == published)
                    uddip.publishWSDL(wsdlUrl);
                else
                    uddip.unPublishWSDL(wsdlUrl);
            }
            if (isWebDAVPublishingEnabled()) {
                MetaDataPublisher mdp = new MetaDataPublisher(ua, user, password);
                if (newState == published)
                    mdp.publishMetaData(pds);
                else
                    mdp.unPublishMetaData(pds.label);
            }
        } catch (ServerOperationFailed sof) {
            // Passed through as it is, so it is not wrapped in 10417.
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10417, e);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private static void changeState(DbServiceSR dbs, ProcessDefinitionStruct pds, int newState, Vector notifs,
            Vector sqNotifs) throws DbOperationFailed {
        pds.state = newState;
        // Raised before the update so that the sequence notification carries the new value.
        pds.sequenceId++;
        dbs.updateProcessDefinition(pds);
        // Evicts the cached definition so the next use reloads it with the new state.
        ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcDefAccess, pds.processDefinitionId);

        // Always Modify, for both publishing and obsoleting.
        notifyPlan(pds, NotificationTypeEnum.Modify.value(), notifs, sqNotifs);
    }

    /** The notification of an instance's create, change or state change. */
    public static NotificationInfo notificationOf(ProcessInstanceStruct pis, int eventType) {
        // Builds the notification only; the caller queues it.
        PINotificationData nd = new PINotificationData();
        nd.eventType = eventType;
        nd.eventClass = NotificationClassEnum.ProcessInstance.value();
        nd.procInstId = pis.processInstanceId;
        nd.procInstLabel = pis.label;
        nd.procInstOwner = pis.owners;
        nd.procInstInitiator = pis.initiator;
        nd.procInstState = pis.state;
        nd.priority = pis.priority;
        NotificationInfo ni = new NotificationInfo();
        ni.data = nd;
        return ni;
    }

    /**
     * Queues the notification and the sequence notification of a plan's create or change (the
     * clients' plan lists take a plan's state change as a modification).
     */
    public static void notifyPlan(ProcessDefinitionStruct pds, int eventType, Vector notifs, Vector sqNotifs) {
        PDNotificationData nd = new PDNotificationData();
        nd.eventType = eventType;
        nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
        nd.procDefId = pds.processDefinitionId;
        nd.procDefLabel = pds.label;
        nd.procDefOwner = pds.owner;
        nd.procDefState = pds.state;
        nd.procDefMajorVersion = pds.majorVersion;
        nd.procDefMinorVersion = pds.minorVersion;
        NotificationInfo ni = new NotificationInfo();
        ni.data = nd;
        notifs.addElement(ni);

        SQNotificationData sq = new SQNotificationData();
        sq.eventType = eventType;
        sq.eventClass = NotificationClassEnum.Any.value();
        sq.objectType = NotificationClassEnum.ProcessDefinition.value();
        sq.procDefId = pds.processDefinitionId;
        sq.sequenceId = pds.sequenceId;
        sqNotifs.addElement(sq);
    }

    // ---- analytics --------------------------------------------------------------------------

    /**
     * @return the values among all whose data item is exposed to analytics (a dimension or a
     *         measure in the data set definition)
     */
    public static AVLElement[] getExposedFields(DataSetDefinitionStruct dataSet, AVLElement[] all) {
        Vector exposed = new Vector();
        // A null value array or data set gives an empty result.
        for (int i = 0; all != null && i < all.length; i++) {
            for (int j = 0; dataSet != null && dataSet.elements != null && j < dataSet.elements.length; j++) {
                DataSetDefinitionElementStruct e = dataSet.elements[j];
                // break keeps a value from being added twice. The result keeps the order of all.
                if (e.name.equals(all[i].name) && (e.isDimension || e.isMeasure)) {
                    exposed.addElement(all[i]);
                    break;
                }
            }
        }
        AVLElement[] result = new AVLElement[exposed.size()];
        exposed.copyInto(result);
        return result;
    }

    /** @return the analytics event of an enactment event */
    public static VMEvent createVMEvent(TWFEvent event, AVLElement[] fields, long processDefinitionId,
            long activityDefinitionId, long activityTypeId) {
        VMEvent vm = new VMEvent();
        vm.eventType = event.eventType;
        vm.eventCode = event.eventCode;
        vm.timeStamp = event.timeStamp;
        vm.responsible = event.responsible;
        vm.processInstanceId = event.processInstanceId;
        vm.processDefinitionId = processDefinitionId;
        vm.activityDefinitionId = activityDefinitionId;
        vm.activityTypeId = activityTypeId;
        // The values are stored as given, without filtering.
        vm.fields = fields;
        return vm;
    }
}

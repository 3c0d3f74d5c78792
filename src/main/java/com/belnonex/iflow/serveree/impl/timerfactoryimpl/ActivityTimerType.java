package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.CompleteTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.EscalateTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ExecuteJavaActionSetTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ScriptTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerPD;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.StringWrapper;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The timer type of activity timers: works out when a timer of an activity fires and what it
 * does then.
 * <p>
 * When: the timer's TIMESPEC (ActivityTimer XML of the definition) holds a time type and a
 * value, a number of milliseconds or the name of a process data item that holds one:
 * <ul>
 * <li>0: once, that long after the timer starts;</li>
 * <li>1: once, at that time (milliseconds since 1970);</li>
 * <li>2: every that long from the start, each time counted from when the previous one was due;</li>
 * <li>3: every that long from the start, each time counted from when the previous one fired;</li>
 * <li>4: once, at that time of day (milliseconds after midnight, local time), the next time the
 * clock shows it.</li>
 * </ul>
 * What: the timer's tasks, in their order: send a mail (SMTP server of the settings
 * SMTPServerHost and SMTPServerPort), run a script, escalate (reassign the activity's work items
 * to the listed users and the members of the listed groups), run a Java action set, complete
 * (the activity takes the arrow named by the choice; a voting activity is decided by it).
 * ProcessTimerType runs the timers of a plan the same way.
 */
public class ActivityTimerType {

    /** The node kind of a process timer: it escalates nothing (21109) and completes the instance. */
    protected static final String PROCESS = "Process";

    private static DebugLog dLog = new DebugLog("ActivityTimerType");

    /**
     * One day in milliseconds, 86400000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A timer of an activity: it must have a time (else 20011). */
    public TimedEvent resolveTimerTime(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data)
            throws ServerOperationFailed {
        // Through this entry a timer without a time is an error (20011), where the nodeKind form
        // returns null.
        TimedEvent te = resolveTimerTime(timerDef, data, "Activity");
        if (te == null)
            throw new ServerOperationFailed(20011, timerDef.label);
        return te;
    }

    /**
     * @return the first firing of the timer; null when its value is empty (no time given, or a
     *         data item without value): such a timer does not run
     */
    public TimedEvent resolveTimerTime(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data,
            String nodeKind) throws ServerOperationFailed {
        return resolveTimerTime(parse(timerDef), timerDef.label, data, nodeKind);
    }

    /** The first firing of the timer of that label; null when its value is empty. */
    protected TimedEvent resolveTimerTime(TimerPD timer, String label, NameValueStruct[] data, String nodeKind)
            throws ServerOperationFailed {
        TimerTimeSpec spec = timer.getTimeSpec();
        if (spec == null)
            throw new ServerOperationFailed(10104, label + ": TIMESPEC");
        // value() fails with 20011 for a data item that is not in data, a value that is not a
        // number, or a negative number.
        Long value = value(spec.getTimeInterval(), data, label);
        if (value == null) {
            if (DebugLog.TRACE_INF)
                dLog.prn(nodeKind + " timer " + label + " has no time");
            return null;
        }
        long v = value.longValue();
        long now = System.currentTimeMillis();
        TimedEvent te = new TimedEvent();
        switch (spec.getTimerType()) {
        case 0:
            // Example: v = 60000 fires one minute after now.
            te.realTimeInMillis = now + v;
            break;
        case 1:
            // A time already past is kept; TimerEngine.schedule clamps its delay to 0, so it fires
            // at once.
            te.realTimeInMillis = v;
            break;
        case 2:
        case 3:
            // A zero interval would never move the next firing forward (the catch-up loop after
            // the tasks would never end), so only positive intervals repeat.
            if (v <= 0)
                throw new ServerOperationFailed(20011, label + ": " + v);
            te.realTimeInMillis = now + v;
            te.deltaTimeInMillis = v;
            break;
        case 4:
            // Only a time within one day is valid: 0 up to 86399999.
            if (v >= DAY)
                throw new ServerOperationFailed(20011, label + ": " + v);
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // Example: v = 30600000 (08:30 local); at 09:00 today's 08:30 is past, so the timer
            // fires tomorrow at 08:30.
            te.realTimeInMillis = midnight.getTimeInMillis() + v;
            if (te.realTimeInMillis <= now)
                te.realTimeInMillis += DAY;
            break;
        default:
            throw new ServerOperationFailed(10104, label + ": TYPE=" + spec.getTimerType());
        }
        // timerType() is overridden, so a process timer gets the ProcessTimer value here and
        // TimerEngine finds its type again by that id.
        te.timerTypeId = timerType().value();
        te.eventCode = timerType().value();
        return te;
    }

    /** A timer of an activity fired: runs its tasks (see the other resolveTimerTask). */
    public TimedEvent resolveTimerTask(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data,
            TWFEvent event, EventSet result) throws ServerOperationFailed {
        return resolveTimerTask(timerDef, data, event, "Activity", result, null);
    }

    /**
     * A timer fired (event: its __TimerEvent, timeStamp = when it was due): runs its tasks in
     * their order. What a task leaves for the flow engine (the reassigning or completing event
     * to the activity) is added to result. On a voting activity (choice not null) a complete
     * task puts its choice ("(none)" when it has none) in choice instead.
     *
     * @param nodeKind "Activity", "VotingActivity", "DelayNode" or PROCESS; a delay node has no
     *            work items to escalate (21109) and completes on its own (its complete tasks do
     *            nothing); a process timer's complete task closes the instance ("__Close:choice")
     * @return the next firing of a repeating timer (types 2 and 3), else null
     */
    public TimedEvent resolveTimerTask(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data,
            TWFEvent event, String nodeKind, EventSet result, StringWrapper choice) throws ServerOperationFailed {
        return resolveTimerTask(parse(timerDef), timerDef.label, data, event, nodeKind, result, choice);
    }

    /** Runs the tasks of the fired timer of that label (see the public resolveTimerTask). */
    protected TimedEvent resolveTimerTask(TimerPD timer, String label, NameValueStruct[] data, TWFEvent event,
            String nodeKind, EventSet result, StringWrapper choice) throws ServerOperationFailed {
        TimerTaskSpec[] tasks = timer.getTaskSpecs();
        // One enactment context serves all tasks of this firing, so scripts and Java action sets
        // run against the same instance and consumer.
        ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(event.procInst, event.consumerId);
        // Tasks run in their order; a task that throws stops the tasks after it, and the exception
        // goes to the caller.
        for (int i = 0; i < tasks.length; i++) {
            if (DebugLog.TRACE_INF)
                dLog.prn(nodeKind + " timer " + label + ": task " + tasks[i].getClass().getName());
            if (tasks[i] instanceof SendMailTimerTaskSpec) {
                sendMail((SendMailTimerTaskSpec) tasks[i]);
            } else if (tasks[i] instanceof ScriptTimerTaskSpec) {
                sec.evaluateScript(((ScriptTimerTaskSpec) tasks[i]).getScript(), ScriptTypesEnum.BodyScript.toString());
            } else if (tasks[i] instanceof ExecuteJavaActionSetTimerTaskSpec) {
                JavaActionEngine.executeJavaActionSet(((ExecuteJavaActionSetTimerTaskSpec) tasks[i]).getJavaActionSetField(),
                        sec);
            } else if (tasks[i] instanceof EscalateTimerTaskSpec) {
                if (nodeKind.equals("DelayNode") || nodeKind.equals(PROCESS))
                    throw new ServerOperationFailed(21109, label);
                String[] assignees = escalateTo((EscalateTimerTaskSpec) tasks[i], event.procInst);
                StringBuffer list = new StringBuffer();
                // Example: assignees {"u1","u2"} queue "__Reassign:u1,u2".
                for (int k = 0; k < assignees.length; k++)
                    list.append(k == 0 ? "" : ",").append(assignees[k]);
                queue("__Reassign:" + list, event, result);
            } else if (tasks[i] instanceof CompleteTimerTaskSpec) {
                String arrow = ((CompleteTimerTaskSpec) tasks[i]).getVotingChoiceField();
                // On a voting activity every complete task sets the choice again, so the last one
                // wins.
                if (choice != null)
                    choice.setString(arrow == null || arrow.length() == 0 ? "(none)" : arrow);
                else if (nodeKind.equals(PROCESS))
                    queue("__Close:" + (arrow == null ? "" : arrow), event, result);
                else if (!nodeKind.equals("DelayNode"))
                    queue(choiceOf(arrow, event), event, result);
            }
        }
        // Only repeating types (2 and 3) return a next firing.
        TimerTimeSpec spec = timer.getTimeSpec();
        if (spec == null || (spec.getTimerType() != 2 && spec.getTimerType() != 3))
            return null;
        // The interval is read again from data, so a changed data item changes the next interval;
        // an empty value or 0 ends the repeat.
        Long value = value(spec.getTimeInterval(), data, label);
        if (value == null || value.longValue() <= 0)
            return null;
        long now = System.currentTimeMillis();
        TimedEvent next = new TimedEvent();
        // Example: interval 60000, due at 1000000, firing at now 1030000: type 2 gives 1060000 and
        // type 3 gives 1090000; firing at 1250000, type 2 steps from 1060000 on to 1300000.
        next.realTimeInMillis = (spec.getTimerType() == 2 ? event.timeStamp : now) + value.longValue();
        // A repeating timer that fell behind skips the times it missed.
        while (next.realTimeInMillis <= now)
            next.realTimeInMillis += value.longValue();
        next.deltaTimeInMillis = value.longValue();
        next.timerTypeId = timerType().value();
        next.eventCode = timerType().value();
        return next;
    }

    /** The type of the timers this type runs (TimedEvent.timerTypeId and eventCode). */
    protected TimerTypeEnum timerType() {
        return TimerTypeEnum.ActivityTimer;
    }

    private static ActivityTimer parse(ActivityTimerDefinitionStruct timerDef) throws ServerOperationFailed {
        // A null definition or one without timer XML fails with 10103.
        if (timerDef == null || timerDef.timerData == null)
            throw new ServerOperationFailed(10103, timerDef == null ? "no timer definition" : timerDef.label);
        return ActivityTimer.convertATFromXML(timerDef.timerData);
    }

    /**
     * @return the number the text gives, or the number held by the data item the text names;
     *         null for an empty text or a data item without value
     */
    private static Long value(String text, NameValueStruct[] data, String timer) throws ServerOperationFailed {
        String t = text == null ? "" : text.trim();
        // A text that starts with a digit or '-' is a number; any other text names a data item.
        if (t.length() > 0 && !Character.isDigit(t.charAt(0)) && t.charAt(0) != '-') {
            String item = t;
            t = null;
            for (int i = 0; data != null && i < data.length; i++) {
                // The loop does not stop at a match, so with duplicate names the last item wins;
                // an item present but without value gives "" and so null.
                if (data[i] != null && item.equals(data[i].name))
                    t = data[i].ve == null || data[i].ve.value == null ? "" : data[i].ve.value.trim();
            }
            if (t == null)
                throw new ServerOperationFailed(20011, timer + ": " + item);
        }
        if (t.length() == 0)
            return null;
        try {
            long v = Long.parseLong(t);
            // "-5" parses but is rejected, so every value returned is 0 or more.
            if (v < 0)
                throw new ServerOperationFailed(20011, timer + ": " + t);
            return new Long(v);
        } catch (NumberFormatException e) {
            throw new ServerOperationFailed(20011, e, timer + ": " + t);
        }
    }

    /** The listed users, then the members of the listed groups, each once. */
    private static String[] escalateTo(EscalateTimerTaskSpec spec, ProcessInstanceER procInst)
            throws ServerOperationFailed {
        Vector users = new Vector();
        // The listed users come first, then group members; duplicates are dropped by exact,
        // case-sensitive name.
        addNames(spec.getNameList(), users);
        if (spec.getGroupList() != null) {
            StringTokenizer st = new StringTokenizer(spec.getGroupList(), ",");
            while (st.hasMoreTokens()) {
                String[] members = procInst.getMembers(st.nextToken().trim());
                // A group without members (null) adds nobody.
                for (int i = 0; members != null && i < members.length; i++)
                    addNames(members[i], users);
            }
        }
        // An escalation that names nobody fails with 18608.
        if (users.isEmpty())
            throw new ServerOperationFailed(18608, spec.getNameList() + "/" + spec.getGroupList());
        String[] result = new String[users.size()];
        users.copyInto(result);
        return result;
    }

    private static void addNames(String list, Vector users) {
        if (list == null)
            return;
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            if (name.length() > 0 && !users.contains(name))
                users.addElement(name);
        }
    }

    /** The arrow a completing timer takes: the one named, or the activity's only one. */
    private static String choiceOf(String label, TWFEvent event) throws ServerOperationFailed {
        // "(none)" and an empty choice both mean: take the activity's only arrow.
        if (label != null && label.length() > 0 && !label.equals("(none)"))
            return label;
        ArrowInstanceStruct[] out = event.procInst.getObligations(event.consumerId);
        // No arrow or more than one gives 10456, since the timer cannot choose.
        if (out == null || out.length != 1)
            throw new ServerOperationFailed(10456, "no choice for the completing timer");
        return out[0].label;
    }

    /**
     * Queues an event from the fired timer to its activity or process instance, with its History
     * row, for the flow engine.
     */
    private static void queue(String eventType, TWFEvent timerEvent, EventSet result) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            TWFEvent evt = new TWFEvent();
            // The History row is written before the event is added to result, so every queued
            // event has its row.
            evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);
            evt.eventType = eventType;
            evt.eventCode = 0;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = System.currentTimeMillis();
            evt.responsible = "__process";
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_TIMERTYPE;
            // Producer and consumer come from the timer event, so the reassign or complete goes to
            // the activity or instance that set the timer.
            evt.producerId = timerEvent.producerId;
            evt.consumerType = timerEvent.consumerType;
            evt.consumerId = timerEvent.consumerId;
            evt.processInstanceId = timerEvent.processInstanceId;
            dbs.createHistory(evt.getDBObj());
            result.addEnactmentEvent(evt);
        } catch (DbOperationFailed dof) {
            // The connection is released in finally on every path, this one too.
            throw new ServerOperationFailed(10010, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /** Sends the mail through the SMTP server of the settings. */
    private static void sendMail(SendMailTimerTaskSpec spec) throws ServerOperationFailed {
        Properties props = new Properties();
        props.put("mail.smtp.host", SystemEnvironment.vSMTPServerHost);
        // Without a port setting, JavaMail uses its default SMTP port.
        if (SystemEnvironment.vSMTPServerPort != null && SystemEnvironment.vSMTPServerPort.length() > 0)
            props.put("mail.smtp.port", SystemEnvironment.vSMTPServerPort);
        // Authentication is used only when a SMTP user name is set.
        boolean auth = SystemEnvironment.vSMTPUserName != null && SystemEnvironment.vSMTPUserName.length() > 0;
        props.put("mail.smtp.auth", Boolean.toString(auth));
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            // Without a From in the task, the server's e-mail address is used; if both are empty,
            // no From is set here.
            String from = spec.getMailFrom() != null ? spec.getMailFrom() : SystemEnvironment.vServerEmailAddress;
            if (from != null && from.length() > 0)
                msg.setFrom(new InternetAddress(from));
            msg.setRecipients(Message.RecipientType.TO, addresses(spec.getMailTo()));
            msg.setRecipients(Message.RecipientType.CC, addresses(spec.getCCTo()));
            msg.setRecipients(Message.RecipientType.BCC, addresses(spec.getBCCTo()));
            // Subject and body go out as UTF-8, so text outside ASCII is kept.
            msg.setSubject(spec.getMailSubject() == null ? "" : spec.getMailSubject(), "UTF-8");
            msg.setText(spec.getMailBody() == null ? "" : spec.getMailBody(), "UTF-8");
            if (auth)
                Transport.send(msg, SystemEnvironment.vSMTPUserName, SystemEnvironment.vSMTPPassword);
            else
                Transport.send(msg);
        } catch (AddressException e) {
            // A malformed address fails with 10165 and the address text; any other mail failure is
            // logged and fails with 19613.
            throw new ServerOperationFailed(10165, e, e.getRef());
        } catch (MessagingException e) {
            ServerOperationFailed sof = new ServerOperationFailed(19613, e, spec.getMailTo());
            dLog.prn(0, "sendMail: " + sof);
            throw sof;
        }
    }

    private static InternetAddress[] addresses(String list) throws AddressException {
        // An empty or blank list gives null, and setRecipients then leaves that header out.
        return list == null || list.trim().length() == 0 ? null : InternetAddress.parse(list);
    }
}

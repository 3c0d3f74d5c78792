package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.common.server.privatedata.FileListElement;
import com.belnonex.iflow.common.server.privatedata.FileListPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ChainedProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingRuleDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingSpecDPD;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.wfcore.JavaActionImpl;
import com.belnonex.iflow.model.wfcore.NodeImpl;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceImpl;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.SelectElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Base of the test sets that run against a server through the client model API: the session
 * (login, logout), plans made from XPDL files, processes, work items, and the recording of checks.
 * <p>
 * The session's settings come from the file testframe.properties in the test directory: User,
 * Password and Server (the name the session gives the server). When the file also holds the
 * client settings (TWFTransportType and the others of iFlowClient.properties), the session uses
 * them; otherwise it reads the bundle iFlowClient.
 * <p>
 * createPlanFromXPDL reads an XPDL 1.0 package holding one WorkflowProcess and saves it as a new
 * plan (the plan's name is the process's Name). It reads:
 * <ul>
 * <li>DataFields: the plan's data items (Name, BasicType BOOLEAN, STRING, INTEGER, FLOAT or
 *     DATETIME, InitialValue);</li>
 * <li>Activities: the nodes (Name, Description). The node type: the extended attribute NodeType
 *     (Start, Exit or Voting); else a SubFlow implementation (a sub-process node, or a chained
 *     process node when Execution is ASYNCHR); else a Route (an AND node with an AND join or
 *     split, a condition node with an XOR split); else an activity. Performer: the role. Tool:
 *     a Java action of the Application it names (its Name, Description and the extended
 *     attributes ClassName and MethodName), in the prologue, or in the role's action set when the
 *     tool's extended attribute ActionSet is Role. SubFlow: Id names the plan to call, each
 *     ActualParameter maps the data item of that name to the called plan's item of the same name.
 *     Extended attributes: PrologueScript (the script is the content), Form (Value the form's
 *     name, the content its path), Timer (Value the timer's name, child elements TimerTime with
 *     attribute Type and the interval as content, and Description);</li>
 * <li>Transitions: the arrows (Name the arrow's label, From, To). Out of a condition node a
 *     Condition of type CONDITION reads "&lt;data item&gt; &lt;op&gt; &lt;value&gt;" (op one of
 *     == != &lt; &lt;= &gt; &gt;=; the data item is the node's condition attribute) and one of type
 *     OTHERWISE makes the default branch. Out of a voting node the extended attribute VotingRule
 *     is Majority, "Percent n" or "Votes n".</li>
 * </ul>
 */
public abstract class BPMTestBase {

    private static final String SETTINGS_FILE = "testframe.properties";

    /** The XPDL basic types at the index of their server type code, and the value an item starts with. */
    private static final String[] BASIC_TYPES = {"BOOLEAN", "STRING", "INTEGER", "FLOAT", null, null, null, null,
                                                 null, "DATETIME"};
    /**
     * Parallel to BASIC_TYPES: the value of a DataField without InitialValue; e.g. an INTEGER item
     * starts at "0".
     */
    private static final String[] INITIAL_VALUES = {"false", "", "0", "0", null, null, null, null, null, "0"};

    /** The comparison operators of a condition, by their codes in the condition node's branches. */
    private static final String[] OPERATORS = {"==", "!=", "<", "<=", ">", ">="};

    /**
     * Group 1 is reluctant and "<=" and ">=" come before "<" and ">", so "amount >= 100" splits
     * into amount, >=, 100; the value may be empty ("a ==").
     */
    private static final Pattern CONDITION = Pattern.compile("\\s*(.+?)\\s*(==|!=|<=|>=|<|>)\\s*(.*?)\\s*");

    /** Voting rule types by code: majority, percent of the voters, number of votes. */
    private static final String[] VOTING_RULES = {"Majority", "Percent", "Votes"};

    /** Voting rules are evaluated at every vote. */
    private static final int EVALUATE_RULES_FIRST = 101;

    /** A data mapping that copies the item to the called process when it starts. */
    private static final int MAPPING_INPUT = 1;

    /** The process instance states from closed on (8 closed, 9 completed, 10 error, 11 aborted). */
    private static final int FIRST_FINAL_STATE = 8;

    /** The list field of a work item's process instance id. */
    private static final int FIELD_PROCESS_INSTANCE_ID = 5;

    protected TestRecorder tr;
    protected WFSessionImpl wfSession;

    /**
     * Hooks of the concrete test set: how messages and check results are reported.
     */
    public abstract void debug(String msg);

    public abstract void markFailed(String message1, String message2);

    public abstract void markPassed(String message1);

    protected void init(TestRecorder recorder) {
        tr = recorder;
    }

    /** Opens the session with the settings of the test directory (see the class comment). */
    protected void login() throws Exception {
        Properties settings = new Properties();
        // The test directory is prefixed as it is, so it must end with a separator.
        File file = new File(tr.getTestDir() + SETTINGS_FILE);
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        WFSessionImpl session = new WFSessionImpl();
        // TWFTransportType marks a file that holds the client settings too.
        if (settings.getProperty("TWFTransportType") != null) {
            session.initForApplication(tr.getCommandLineArgs(), settings);
        }
        else {
            session.initForApplication();
        }
        // Server defaults to "localhost"; a missing User or Password is passed as null.
        session.logIn(settings.getProperty("Server", "localhost"), settings.getProperty("User"),
                      settings.getProperty("Password"));
        // Set only after logIn returns, so a failed login leaves any earlier session in place.
        wfSession = session;
        debug("Logged in as " + wfSession.getUserName());
    }

    /**
     * For clean-up: a failed logout is only logged.
     */
    protected void logOutWithoutException() {
        try {
            if (wfSession != null) {
                wfSession.logOut();
            }
        }
        catch (Exception e) {
            debug("Logout failed: " + e);
        }
    }

    /** The string with each character outside printable ASCII written as \\uXXXX. */
    protected String getLit(String s) {
        if (s == null) {
            // A null shows as the text null, so null and "null" look alike in a message;
            // testAndReport still tells them apart.
            return "null";
        }
        StringBuffer lit = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                lit.append(c);
            }
            else {
                lit.append(String.format("\\u%04x", (int) c));
            }
        }
        return lit.toString();
    }

    protected void testAndReport(String test, String got, String expected) {
        // Two nulls pass.
        if (got == null ? expected == null : got.equals(expected)) {
            markPassed(test);
        }
        else {
            markFailed(test, "got " + getLit(got) + ", expected " + getLit(expected));
        }
    }

    /** Creates a process of the plan, with the plan's data, and starts it. */
    protected ProcessInstance createProcess(Plan plan) throws Exception {
        ProcessDefinitionProxy proxy = ProcessDefinitionProxy.getProxy(plan.getId(), wfSession.getUserAgent(),
                                                                       wfSession.getContext());
        // The created instance is read back through the factory by its id, and only then started.
        long piId = proxy.createProcess(wfSession.getContext()).getAllDetails().processInstanceId;
        ProcessInstance pi = WFObjectFactory.getProcessInstance(piId, wfSession);
        ((ProcessInstanceImpl) pi).start();
        return pi;
    }

    /**
     * The work items of the list of the filter that belong to the process instance.
     *
     * @param selects further conditions of the list, each value written as WFObjectList.addFilter
     *        takes it; null for none
     */
    protected Object[] getProcessWorkitems(int filter, SelectElement[] selects, long piId) throws Exception {
        WFObjectListImpl list = new WFObjectListImpl(wfSession);
        // The instance id goes in quoted, as a text literal.
        list.addFilter(FIELD_PROCESS_INSTANCE_ID, "=", "'" + piId + "'");
        for (int i = 0; selects != null && i < selects.length; i++) {
            list.addFilter(selects[i].fieldId, selects[i].operation, selects[i].value);
        }
        list.openBatchedList(filter);
        Vector items = new Vector();
        try {
            // Batches of 100 until the list returns null; the list is closed even when reading
            // fails.
            for (Object[] batch = list.getNextBatch(100); batch != null; batch = list.getNextBatch(100)) {
                for (int i = 0; i < batch.length; i++) {
                    items.addElement(batch[i]);
                }
            }
        }
        finally {
            list.closeList();
        }
        return items.toArray();
    }

    /**
     * Waits until the process instance has a work item of the activity for the user in the list of
     * the filter, and returns it; gives up after SafeSleep's limit.
     */
    protected WorkItem waitForWorkItem(String activityName, String user, int filter, SelectElement[] selects,
                                       long piId, TestRecorder recorder) throws Exception {
        String msg = "Waiting for the work item of " + getLit(activityName) + " for " + user + " in process " + piId;
        recorder.log(msg);
        ProcessInstance pi = WFObjectFactory.getProcessInstance(piId, wfSession);
        NodeInstance[] nodes = pi.getNodeInstances();
        // The node instances are read once, before waiting; the loop matches only their names and
        // ids.
        if (nodes == null) {
            throw new Exception("Cannot read the activities of process " + piId);
        }
        SafeSleep sleeper = new SafeSleep(msg);
        while (true) {
            // States from 8 on are final: no work item can come any more, so fail at once rather
            // than wait out the limit.
            if (pi.getState() >= FIRST_FINAL_STATE) {
                throw new Exception("Process " + piId + " has ended (state " + pi.getState() + "): " + msg);
            }
            Object[] items = getProcessWorkitems(filter, selects, piId);
            for (int i = 0; i < items.length; i++) {
                for (int j = 0; j < nodes.length; j++) {
                    // An item matches when its equals accepts the id of a node instance named
                    // activityName and the user.
                    if (activityName.equals(nodes[j].getName())
                        && ((WorkItem) items[i]).equals(nodes[j].getNodeInstanceId(), user)) {
                        return (WorkItem) items[i];
                    }
                }
            }
            sleeper.nap();
        }
    }

    /**
     * Reads the XPDL file (see the class comment) and saves its process as a new plan through the
     * client model: a brand new plan proxy, edited node by node and arrow by arrow. A file that
     * cannot be read or holds something the reader does not know fails with 19614.
     */
    protected Plan createPlanFromXPDL(String path) throws Exception {
        debug("Creating a plan from " + path);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element pkg = factory.newDocumentBuilder().parse(new File(path)).getDocumentElement();
            Vector processes = children(child(pkg, "WorkflowProcesses"), "WorkflowProcess");
            // Exactly one process per file; none or several fail.
            if (processes.size() != 1) {
                throw new Exception(path + " holds " + processes.size() + " workflow processes, not one");
            }
            Element process = (Element) processes.elementAt(0);
            Vector activities = children(child(process, "Activities"), "Activity");
            Vector transitions = children(child(process, "Transitions"), "Transition");

            ProcessDefinitionProxy proxy = ProcessDefinitionProxy.makeBrandNew();
            proxy.setWFSession(wfSession);
            // The plan is opened for editing before anything is set on it.
            proxy.edit(null);
            ProcessDefinitionStruct pds = proxy.getAllDetails(null);
            pds.label = process.getAttribute("Name");
            pds.title = pds.label;
            pds.description = text(child(child(process, "ProcessHeader"), "Description"));
            // Nodes, arrows, timers and triggers start empty; they are added one by one below.
            pds.activityDefinitions = new ActivityDefinitionStruct[0];
            pds.arrowDefinitions = new ArrowDefinitionStruct[0];
            pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
            pds.triggerDefinitions = new TriggerDefinitionStruct[0];
            // The header goes to the proxy before the data items, nodes and arrows are added to
            // it.
            proxy.modifyProcessDefinition(pds, null);
            proxy.setProcessDataSetDefinition(readDataFields(process, pds.processDefinitionId), null);

            // the nodes, then what the model's nodes set on them, then the arrows between them
            Hashtable nodeIds = new Hashtable();
            for (int i = 0; i < activities.size(); i++) {
                Element activity = (Element) activities.elementAt(i);
                ActivityDefinitionStruct ads = readActivity(activity, outgoing(activity, transitions));
                // Keyed by the XPDL Activity Id, which the transitions' From and To name.
                nodeIds.put(activity.getAttribute("Id"), Long.valueOf(proxy.addActivityDefinition(ads, null)));
            }
            // The node setters work on the model's nodes, so they run only after every node has an
            // id from the proxy.
            PlanImpl draft = new PlanImpl(proxy, wfSession);
            Node[] nodes = draft.getNodes();
            for (int i = 0; i < activities.size(); i++) {
                Element activity = (Element) activities.elementAt(i);
                long id = ((Long) nodeIds.get(activity.getAttribute("Id"))).longValue();
                for (int j = 0; j < nodes.length; j++) {
                    // Matched by the id the proxy returned for the activity.
                    if (nodes[j].getNodeId() == id) {
                        setUpNode((NodeImpl) nodes[j], activity, pkg, proxy);
                    }
                }
            }
            // Arrows last: both ends must already have ids.
            for (int i = 0; i < transitions.size(); i++) {
                Element transition = (Element) transitions.elementAt(i);
                ArrowDefinitionStruct arrow = new ArrowDefinitionStruct();
                arrow.label = transition.getAttribute("Name");
                arrow.srcActivityDefinitionId = nodeId(nodeIds, transition, "From");
                arrow.targetActivityDefinitionId = nodeId(nodeIds, transition, "To");
                proxy.addArrowDefinition(arrow, null);
            }
            // saveBrandNew stores the plan; the definition it returns is wrapped as the result.
            Plan plan = new PlanImpl(proxy.saveBrandNew(), wfSession);
            debug("Plan " + getLit(plan.getName()) + " created, id " + plan.getId());
            return plan;
        }
        catch (Exception e) {
            // Every failure, in the file or on the server, is reported as 19614 with the cause.
            throw new ModelInternalException(19614, e);
        }
    }

    private static DataSetDefinitionStruct readDataFields(Element process, long planId) throws Exception {
        Vector fields = children(child(process, "DataFields"), "DataField");
        DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
        ds.definitionId = planId;
        ds.elements = new DataSetDefinitionElementStruct[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            Element field = (Element) fields.elementAt(i);
            Element basicType = child(child(field, "DataType"), "BasicType");
            String typeName = basicType == null ? null : basicType.getAttribute("Type");
            int type = -1;
            for (int t = 0; t < BASIC_TYPES.length; t++) {
                // A missing BasicType leaves typeName null, which matches nothing and fails below.
                if (BASIC_TYPES[t] != null && BASIC_TYPES[t].equals(typeName)) {
                    type = t;
                }
            }
            if (type == -1) {
                throw new Exception("data field " + field.getAttribute("Id") + " has the unknown type " + typeName);
            }
            Element initial = child(field, "InitialValue");
            ds.elements[i] = new DataSetDefinitionElementStruct(field.getAttribute("Name"), type,
                                                                initial == null ? INITIAL_VALUES[type] : text(initial));
        }
        return ds;
    }

    /** The node's definition as the plan proxy takes it: type, names, forms and private data. */
    private ActivityDefinitionStruct readActivity(Element activity, Vector outgoing) throws Exception {
        ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
        ads.label = activity.getAttribute("Name");
        ads.description = text(child(activity, "Description"));
        ads.activityTypeId = nodeType(activity);
        // -1: no called plan here; setUpNode names it.
        ads.subProcessDefinitionId = -1;
        ads.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        ads.triggerDefinitions = new TriggerDefinitionStruct[0];
        // Nodes without private data keep an empty array, not null.
        ads.privateData = new byte[0];

        Vector forms = extendedAttributes(activity, "Form");
        if (forms.size() > 0) {
            FileListPD formList = new FileListPD();
            for (int i = 0; i < forms.size(); i++) {
                Element form = (Element) forms.elementAt(i);
                formList.addFileListElement(new FileListElement(form.getAttribute("Value"), text(form)));
            }
            ads.formPath = FileListPD.convertToXML(formList).getBytes("UTF-8");
        }

        String privateData = null;
        // The codes nodeType returns: 5 condition, 7 sub-process, 9 chained process, 10 voting.
        switch ((int) ads.activityTypeId) {
            case 5:
                privateData = ConditionSplitDPD.convertToXML(readConditions(activity, outgoing));
                break;
            case 7:
                privateData = SubProcessPD.convertToXML(new SubProcessPD());
                break;
            case 9:
                privateData = ChainedProcessPD.convertToXML(new ChainedProcessPD());
                break;
            case 10:
                privateData = VotingSpecDPD.convertToXML(readVotingRules(outgoing));
                break;
        }
        if (privateData != null) {
            ads.privateData = privateData.getBytes("UTF-8");
        }
        return ads;
    }

    private static int nodeType(Element activity) throws Exception {
        Vector kinds = extendedAttributes(activity, "NodeType");
        // NodeType wins over SubFlow and Route; only the first one counts.
        if (kinds.size() > 0) {
            String kind = ((Element) kinds.elementAt(0)).getAttribute("Value");
            if (kind.equals("Start")) {
                return 0;
            }
            if (kind.equals("Exit")) {
                return 1;
            }
            if (kind.equals("Voting")) {
                return 10;
            }
            throw new Exception("activity " + activity.getAttribute("Id") + " has the unknown NodeType " + kind);
        }
        Element subFlow = child(child(activity, "Implementation"), "SubFlow");
        if (subFlow != null) {
            // ASYNCHR makes a chained process node (9); anything else, a missing Execution
            // included, a sub-process node (7).
            return "ASYNCHR".equals(subFlow.getAttribute("Execution")) ? 9 : 7;
        }
        if (child(activity, "Route") != null) {
            Element restriction = child(child(activity, "TransitionRestrictions"), "TransitionRestriction");
            // A missing Join or Split is null, and a missing Type attribute reads as "" rather
            // than null.
            Element join = child(restriction, "Join");
            Element split = child(restriction, "Split");
            // The XOR split is checked first, so a route with an AND join and an XOR split is a
            // condition node.
            if (split != null && split.getAttribute("Type").equals("XOR")) {
                return 5;
            }
            if ((join != null && join.getAttribute("Type").equals("AND"))
                || (split != null && split.getAttribute("Type").equals("AND"))) {
                return 4;
            }
            throw new Exception("route " + activity.getAttribute("Id") + " is neither an AND node nor an XOR split");
        }
        // Code 2: an ordinary activity.
        return 2;
    }

    /** The condition node's attribute and branches, from the conditions of its transitions. */
    private static ConditionSplitDPD readConditions(Element activity, Vector outgoing) throws Exception {
        String attribute = null;
        Vector branches = new Vector();
        for (int i = 0; i < outgoing.size(); i++) {
            Element transition = (Element) outgoing.elementAt(i);
            Element condition = child(transition, "Condition");
            // Transitions without a Condition make no branch.
            if (condition == null) {
                continue;
            }
            ConditionSplitBranchInfo branch = new ConditionSplitBranchInfo();
            branch.arrowLabel = transition.getAttribute("Name");
            if (condition.getAttribute("Type").equals("OTHERWISE")) {
                branch.isDefault = true;
            }
            else {
                Matcher m = CONDITION.matcher(text(condition));
                if (!m.matches()) {
                    throw new Exception("transition " + transition.getAttribute("Id") + " has the condition "
                                        + text(condition) + ", not <data item> <op> <value>");
                }
                // All conditions must test the same data item; with only OTHERWISE branches the
                // attribute stays null.
                if (attribute != null && !attribute.equals(m.group(1))) {
                    throw new Exception("the conditions out of " + activity.getAttribute("Id") + " test two data items");
                }
                attribute = m.group(1);
                for (int op = 0; op < OPERATORS.length; op++) {
                    if (OPERATORS[op].equals(m.group(2))) {
                        // The operator's index in OPERATORS is its code.
                        branch.comparisionOperandValue = op;
                    }
                }
                branch.comparisionValue = m.group(3);
            }
            branches.addElement(branch);
        }
        ConditionSplitDPD dpd = new ConditionSplitDPD(attribute);
        dpd.getAllBranchInfos().addAll(branches);
        return dpd;
    }

    /** One rule for each arrow out of the voting node that has a VotingRule. */
    private static VotingSpecDPD readVotingRules(Vector outgoing) throws Exception {
        VotingSpecDPD spec = new VotingSpecDPD();
        spec.evaluateRulesMode = EVALUATE_RULES_FIRST;
        for (int i = 0; i < outgoing.size(); i++) {
            Element transition = (Element) outgoing.elementAt(i);
            Vector rules = extendedAttributes(transition, "VotingRule");
            if (rules.size() == 0) {
                continue;
            }
            // E.g. "Percent 60" gives type 1, threshold 60; "Majority" type 0, threshold 0.
            String[] words = ((Element) rules.elementAt(0)).getAttribute("Value").trim().split("\\s+");
            VotingRuleDPD rule = new VotingRuleDPD();
            rule.arrowLabel = transition.getAttribute("Name");
            rule.type = -1;
            for (int t = 0; t < VOTING_RULES.length; t++) {
                if (VOTING_RULES[t].equals(words[0])) {
                    rule.type = t;
                }
            }
            // Majority takes no number, Percent and Votes exactly one; "Votes" alone, "Majority 3"
            // or an empty Value fails.
            if (rule.type == -1 || (rule.type > 0) != (words.length == 2)) {
                throw new Exception("transition " + transition.getAttribute("Id") + " has the voting rule "
                                    + ((Element) rules.elementAt(0)).getAttribute("Value"));
            }
            // A threshold that is not a number throws NumberFormatException, reported as 19614.
            rule.threshold = rule.type > 0 ? Integer.parseInt(words[1]) : 0;
            spec.votingRuleVec.addElement(rule);
        }
        return spec;
    }

    /** What the model's node sets: role, prologue script, Java actions, called plan, mappings, timers. */
    private void setUpNode(NodeImpl node, Element activity, Element pkg, ProcessDefinitionProxy proxy)
        throws Exception {
        Element performer = child(activity, "Performer");
        if (performer != null) {
            // The performer's text is taken as the role's name.
            node.setRole(text(performer));
        }
        Vector scripts = extendedAttributes(activity, "PrologueScript");
        if (scripts.size() > 0) {
            node.setPrologueScript(text((Element) scripts.elementAt(0)));
        }

        Element implementation = child(activity, "Implementation");
        Vector prologue = new Vector();
        Vector role = new Vector();
        Vector tools = children(implementation, "Tool");
        for (int i = 0; i < tools.size(); i++) {
            Element tool = (Element) tools.elementAt(i);
            Vector sets = extendedAttributes(tool, "ActionSet");
            // A tool goes in the role's action set only when its ActionSet is Role, else in the
            // prologue.
            boolean inRole = sets.size() > 0 && ((Element) sets.elementAt(0)).getAttribute("Value").equals("Role");
            (inRole ? role : prologue).addElement(readJavaAction(pkg, tool.getAttribute("Id")));
        }
        // An empty set is not set.
        if (prologue.size() > 0) {
            node.setPrologueJavaActionSet(javaActionSet(prologue));
        }
        if (role.size() > 0) {
            node.setRoleJavaActionSet(javaActionSet(role));
        }

        Element subFlow = child(implementation, "SubFlow");
        if (subFlow != null) {
            // Type 9 (an ASYNCHR SubFlow) calls a chained plan, 7 a sub-plan, named by the
            // SubFlow's Id.
            if (node.getType() == 9) {
                node.setChainedPlanName(subFlow.getAttribute("Id"));
            }
            else {
                node.setSubPlanName(subFlow.getAttribute("Id"));
            }
            Vector parameters = children(child(subFlow, "ActualParameters"), "ActualParameter");
            for (int i = 0; i < parameters.size(); i++) {
                String item = text((Element) parameters.elementAt(i));
                // The same name on both sides, copied in when the called process starts.
                node.addDataMappingElement(item, item, MAPPING_INPUT);
            }
        }

        Vector timers = extendedAttributes(activity, "Timer");
        for (int i = 0; i < timers.size(); i++) {
            Element timer = (Element) timers.elementAt(i);
            Element time = child(timer, "TimerTime");
            ActivityTimer at = new ActivityTimer();
            // TimerTime's Type attribute is the time spec's numeric type; its text is the
            // interval.
            at.setTimeSpec(new TimerTimeSpec(text(time), Integer.parseInt(time.getAttribute("Type"))));
            ActivityTimerDefinitionStruct atds = new ActivityTimerDefinitionStruct();
            atds.timerDefinitionId = -1;
            atds.activityDefinitionId = node.getNodeId();
            atds.label = timer.getAttribute("Value");
            atds.description = text(child(timer, "Description"));
            atds.timerData = ActivityTimer.convertATToXML(at);
            proxy.addActivityTimerDefinition(atds, null);
        }
    }

    private static JavaAction readJavaAction(Element pkg, String applicationId) throws Exception {
        Vector applications = children(child(pkg, "Applications"), "Application");
        for (int i = 0; i < applications.size(); i++) {
            Element application = (Element) applications.elementAt(i);
            if (application.getAttribute("Id").equals(applicationId)) {
                JavaActionImpl action = new JavaActionImpl();
                action.setActionName(application.getAttribute("Name"));
                action.setActionDescription(text(child(application, "Description")));
                // ClassName and MethodName are required; a missing one fails the plan.
                action.setClassName(extendedAttributeValue(application, "ClassName"));
                action.setMethodName(extendedAttributeValue(application, "MethodName"));
                // Each action stops its sequence on error.
                action.setAbortSequenceOnError(true);
                return action;
            }
        }
        // A Tool whose Id names no Application fails.
        throw new Exception("no application " + applicationId);
    }

    private static JavaActionSet javaActionSet(Vector actions) {
        final JavaAction[] array = new JavaAction[actions.size()];
        actions.copyInto(array);
        return new JavaActionSet() {
            public JavaAction[] getJavaActions() {
                return array;
            }
        };
    }

    private static long nodeId(Hashtable nodeIds, Element transition, String end) throws Exception {
        Long id = (Long) nodeIds.get(transition.getAttribute(end));
        // A From or To naming no activity fails.
        if (id == null) {
            throw new Exception("transition " + transition.getAttribute("Id") + " names no activity " + end + " "
                                + transition.getAttribute(end));
        }
        return id.longValue();
    }

    private static Vector outgoing(Element activity, Vector transitions) {
        Vector out = new Vector();
        for (int i = 0; i < transitions.size(); i++) {
            Element transition = (Element) transitions.elementAt(i);
            // Transitions out of the activity, in file order; branch and voting rule order follow
            // it.
            if (transition.getAttribute("From").equals(activity.getAttribute("Id"))) {
                out.addElement(transition);
            }
        }
        return out;
    }

    /** The ExtendedAttribute elements of that name of an element. */
    private static Vector extendedAttributes(Element owner, String name) {
        Vector found = new Vector();
        Vector all = children(child(owner, "ExtendedAttributes"), "ExtendedAttribute");
        for (int i = 0; i < all.size(); i++) {
            if (((Element) all.elementAt(i)).getAttribute("Name").equals(name)) {
                found.addElement(all.elementAt(i));
            }
        }
        return found;
    }

    private static String extendedAttributeValue(Element owner, String name) throws Exception {
        Vector found = extendedAttributes(owner, name);
        if (found.size() == 0) {
            throw new Exception(owner.getAttribute("Id") + " has no extended attribute " + name);
        }
        return ((Element) found.elementAt(0)).getAttribute("Value");
    }

    /** The child elements of that local name; none for a null parent. */
    private static Vector children(Element parent, String localName) {
        Vector found = new Vector();
        for (org.w3c.dom.Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // By local name, so elements match with any prefix or none; the namespace-aware parse
            // gives every element one.
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                found.addElement(n);
            }
        }
        return found;
    }

    private static Element child(Element parent, String localName) {
        Vector found = children(parent, localName);
        return found.size() == 0 ? null : (Element) found.elementAt(0);
    }

    /** The element's own text, trimmed; null for a null element. */
    private static String text(Element element) {
        if (element == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        // Only the element's own text and CDATA children count, not those of its child elements.
        for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE || n.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        return text.toString().trim();
    }
}

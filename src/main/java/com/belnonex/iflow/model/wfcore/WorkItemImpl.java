package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.WorkItemDetailStruct;

import java.util.Hashtable;

/**
 * A work item of a work list: the activity instance (node instance) waiting for its assignee.
 * It is built from a list row (values keyed by ListFieldsEnum id) or from a notification, and
 * completes through the proxy of its process instance.
 */
public class WorkItemImpl implements WorkItem {
    private WFSessionImpl _wfSession;
    private long _id;
    private long _nodeInstanceId;
    private long _processInstanceId;
    private String _name;
    private String _assignee;
    private int _state;
    private int _priority;
    private long _creationTime;
    private String _processInstanceName;
    private String _processInstanceTitle;
    private String _planName;
    private String _planIdentifier;

    /**
     * Every constructor goes through here, so a work item never exists without a session; a
     * session of another WFSession class fails the cast with ClassCastException, not 18207.
     */
    WorkItemImpl(WFSession wfs) throws ModelInternalException {
        _wfSession = (WFSessionImpl) wfs;
        if (_wfSession == null) {
            ModelInternalException sof = new ModelInternalException(18207, "no user session found");
            Log.println(0, "WorkItemImpl.<constructor>: " + sof);
            throw sof;
        }
    }

    /** From a list row: 14 id, 20 node instance, 15 assignee, 16 state, 19 name, 18 created,
     *  17 priority, 5 process instance, 11/12 its name and title, 2/3 plan name and identifier. */
    WorkItemImpl(Hashtable values, WFSession wfs) throws ModelInternalException {
        // Missing numeric fields become -1 (see longValue); missing string fields stay null.
        this(wfs);
        _id = longValue(values, 14);
        _nodeInstanceId = longValue(values, 20);
        _assignee = (String) values.get(Integer.valueOf(15));
        // Cast from the long read, keeping only its low 32 bits; a missing state becomes -1.
        _state = (int) longValue(values, 16);
        _name = (String) values.get(Integer.valueOf(19));
        _creationTime = longValue(values, 18);
        _priority = (int) longValue(values, 17);
        _processInstanceId = longValue(values, 5);
        _processInstanceName = (String) values.get(Integer.valueOf(11));
        _processInstanceTitle = (String) values.get(Integer.valueOf(12));
        _planName = (String) values.get(Integer.valueOf(2));
        _planIdentifier = (String) values.get(Integer.valueOf(3));
    }

    /** From the server's record of the work item (WFObjectFactory.getWorkItem). */
    public WorkItemImpl(WorkItemDetailStruct wids, WFSession wfs) throws ModelInternalException {
        this(wfs);
        // Both wids and its workItem are dereferenced here, so neither may be null.
        WorkItemStruct wis = wids.workItem;
        _id = wis.workItemId;
        _nodeInstanceId = wis.activityInstanceId;
        _processInstanceId = wids.processInstanceId;
        _name = wis.label;
        _assignee = wis.responsible;
        _state = wis.state;
        _priority = wis.priority;
        _creationTime = wis.createdTime;
        _processInstanceName = wis.processInstanceLabel;
        _processInstanceTitle = wis.processInstanceTitle;
        _planName = wis.processDefinitionLabel;
        _planIdentifier = wis.templateIdentifier;
    }

    /** From a list row as the server sent it, its positions named by fields. */
    WorkItemImpl(IteratorElement row, int[] fields, WFSession wfs) throws ModelInternalException {
        // Goes through the Hashtable form, so the field ids in fields decide which values get set.
        this(Iterator.toHashtable(row, fields), wfs);
    }

    private static long longValue(Hashtable values, int field) {
        Object value = values.get(Integer.valueOf(field));
        // Any Number is accepted; a value of another type throws ClassCastException.
        return value == null ? -1 : ((Number) value).longValue();
    }

    public long getId() {
        return _id;
    }

    void setId(long id) {
        _id = id;
    }

    public void setName(String name) throws ModelInternalException {
        // Only null is refused; an empty name is accepted. Only this object's field changes;
        // nothing is sent to the server.
        if (name == null) {
            ModelInternalException sof = new ModelInternalException(19508, "work item name");
            Log.println(0, "WorkItemImpl.setName: " + sof);
            throw sof;
        }
        _name = name;
    }

    public String getAssignee() {
        return _assignee;
    }

    void setAssignee(String assignee) {
        _assignee = assignee;
    }

    public long getNodeInstanceId() {
        return _nodeInstanceId;
    }

    void setNodeInstanceId(long nodeInstanceId) {
        _nodeInstanceId = nodeInstanceId;
    }

    void setProcessInstanceId(long processInstanceId) {
        _processInstanceId = processInstanceId;
    }

    void setState(int state) {
        _state = state;
    }

    void setCreationTime(long creationTime) {
        _creationTime = creationTime;
    }

    void setWiPriority(int priority) {
        _priority = priority;
    }

    void setProcessInstanceName(String name) {
        _processInstanceName = name;
    }

    void setProcessInstanceTitle(String title) {
        _processInstanceTitle = title;
    }

    void setPlanName(String planName) {
        _planName = planName;
    }

    void setPlanIdentifier(String planIdentifier) {
        _planIdentifier = planIdentifier;
    }

    public boolean equals(long nodeInstanceId, String assignee) {
        // Not an override of Object.equals. True only when the node instance matches and the given
        // assignee is non-null and equal, so a null assignee never matches.
        return _nodeInstanceId == nodeInstanceId && assignee != null && assignee.equals(_assignee);
    }

    /** Reads the process instance's name and title and the plan name again from the server. */
    void populate() throws ModelException {
        Log.println(2, "WorkItemImpl.populate");
        try {
            // Uses whatever process instance id is set: 0 if never set, -1 if the list row lacked
            // it.
            ProcessInstanceProxy proxy = _wfSession.getProcessInstance(_processInstanceId);
            ProcessInstanceStruct pis = proxy.getAllDetails();
            _processInstanceName = pis.label;
            _processInstanceTitle = pis.title;
            // The plan identifier is not refreshed here.
            _planName = proxy.getProcessDefinition().getAllDetails(_wfSession.getContext()).label;
        } catch (ModelException me) {
            throw me;
        } catch (Exception e) {
            ModelInternalException sof = new ModelInternalException(10439, e);
            sof.setParam(0, _processInstanceId);
            Log.println(0, "WorkItemImpl.populate: " + sof);
            throw sof;
        }
    }

    /** The labels of the arrows leaving the work item's node instance. */
    public String[] getChoices() throws ModelException {
        Log.println(2, "WorkItemImpl.getChoices");
        // The arrows are fetched from the server on every call; nothing is cached.
        ArrowInstanceStruct[] arrows = getChoiceArrows();
        String[] choices = new String[arrows.length];
        // A null label gives a null entry, which makeChoice can never match.
        for (int i = 0; i < arrows.length; i++) choices[i] = arrows[i].label;
        return choices;
    }

    /** Completes the work item along the arrow labelled choice (18106 when there is none). */
    public void makeChoice(String choice) throws ModelException {
        Log.println(2, "WorkItemImpl.makeChoice");
        ArrowInstanceStruct[] arrows = getChoiceArrows();
        for (int i = 0; i < arrows.length; i++) {
            // Labels are compared exactly, case included; the first arrow with that label is used.
            if (arrows[i].label != null && arrows[i].label.equals(choice)) {
                // Milliseconds since creation: created at 1,000,000 and completed at 1,060,000
                // gives 60,000. An unknown creation time (0 or -1) sends 0.
                long duration = _creationTime > 0 ? System.currentTimeMillis() - _creationTime : 0;
                try {
                    _wfSession.getProcessInstance(_processInstanceId).makeChoice(_id, arrows[i].arrowInstanceId, duration);
                    return;
                } catch (ModelException me) {
                    throw me;
                } catch (Exception e) {
                    ModelException sof = new ModelException(10502, e);
                    Log.println(0, "WorkItemImpl.makeChoice: " + sof);
                    throw sof;
                }
            }
        }
        // Reached only when no arrow has that label, including when the node instance has no
        // arrows.
        ModelException sof = new ModelException(18106, choice);
        Log.println(0, "WorkItemImpl.makeChoice: " + sof);
        throw sof;
    }

    private ArrowInstanceStruct[] getChoiceArrows() throws ModelException {
        try {
            return _wfSession.getProcessInstance(_processInstanceId).getChoiceArrowInstances(_nodeInstanceId);
        } catch (ModelException me) {
            throw me;
        } catch (Exception e) {
            ModelInternalException sof = new ModelInternalException(10439, e);
            sof.setParam(0, _processInstanceId);
            Log.println(0, "WorkItemImpl.getChoiceArrows: " + sof);
            throw sof;
        }
    }
}

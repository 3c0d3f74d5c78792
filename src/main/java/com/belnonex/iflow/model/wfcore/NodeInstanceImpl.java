package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.Arrow;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.VotingRule;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;

import java.awt.Point;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Runtime view of one activity instance inside a process instance. Only the owning process and the
 * activity instance ID are held. Every other value is looked up again on each call, so the object
 * reflects whatever the owning process currently holds.
 */
public class NodeInstanceImpl implements NodeInstance {
    
    // process which owns this node/activity instance
    protected ProcessInstance _pi;

    // the ID of this node/activity instance in iflow
    protected long _niId;

    NodeInstanceImpl(ProcessInstance pi, long niId) {
	_pi = pi;
	_niId = niId;
    }

    /**
     * Finds this activity instance in the owning process's struct by matching the instance ID.
     * Returns null when the ID is no longer part of the process, and callers must handle that
     * null. Any failure during the lookup is rethrown through wrapAndThrow, so the final return
     * null is reached only in form.
     */
    private ActivityInstanceStruct getMyStruct() throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getMyStruct");
	try {
	    ProcessInstanceStruct pis = ((ProcessInstanceImpl) _pi).getStruct();
	    int last = pis.activities.length;
	    for (int i = 0; i < last; i++) {
		if (pis.activities[i].getActivityInstanceId() == _niId) {
		    return pis.activities[i];
		}
	    }
	    // The activity instance is not (or no longer) part of the process.
	    // Return null.
	    return null;
	}
	catch (Exception e) {
	    wrapAndThrow(e);
	} // end of try-catch
	return null;
    }

    // empty ActivityInstanceStruct is an error
    protected ActivityInstanceStruct getMyStructE() throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.getMyStructE");

	ProcessInstanceStruct pis = ((ProcessInstanceImpl) _pi).getStruct();
	int last = pis.activities.length;
	for (int i = 0; i < last; i++) {
	    if (pis.activities[i].getActivityInstanceId() == _niId) {
		return pis.activities[i];
	    }
	}
	// The activity list was scanned to the end without a match, so the instance was removed or
	// never belonged to this process.
	ModelInternalException sof = new ModelInternalException(18105,
	  "Node " + _niId + " does not exist (anymore) in this process.");
        Log.println(0,
	  "NodeInstanceImpl.getMyStructE: " + sof);
  	throw(sof);
    }

    /**
     * Builds a new NodeImpl on every call from the plan and the activity definition ID. Changes
     * made through one returned object are therefore not seen by a later call unless they were
     * written back; the setters below do that through setMyDefinition.
     */
    private NodeImpl getMyDefinition() throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getMyDefinition");
	try {
	    ActivityInstanceStruct nis = getMyStructE();
	    return new NodeImpl((PlanImpl) _pi.getPlan(),
	      nis.getActivityDefinitionId());
	}
	catch (Exception e) {
	    wrapAndThrow(e);
	}
	return null;
    }

    // empty ActivityDefinitionStruct is an error
    private ActivityDefinitionStruct getDefinitionStructE() 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.getDefinitionStructE");

	try {
	    long actDefId = getMyStructE().getActivityDefinitionId();
	    ProcessDefinitionProxy pdProxy = ((ProcessInstanceImpl) _pi).
	      getProxy().getProcessDefinition();
	    ProcessDefinitionStruct pds = pdProxy.getAllDetails(null);
	    int len = pds.activityDefinitions.length;
	    for (int i = 0; i < len; i++) {
		if (pds.activityDefinitions[i].activityDefinitionId == actDefId) {
		    return (pds.activityDefinitions[i].cloneStruct());
		}
	    }
	    ModelInternalException sof = new ModelInternalException(18305,
              "Activity Definition " + actDefId + " does not exist (anymore) in this process definition.");
	    Log.println(0,
		        "NodeInstanceImpl.getDefinitionStructE: " + sof);
	    throw(sof);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getDefinitionStructE: " + sof);
	    throw(sof);
	}
    }

    /* If the exception is already a ModelInternalException, it is rethrown as is.
     * Otherwise it is wrapped into a ModelInternalException. */
    private static void wrapAndThrow(Exception e) throws ModelInternalException {
		
		Log.println(2,
			"NodeInstanceImpl.wrapAndThrow");
		
		ModelInternalException newEx = null;
		if (e instanceof ModelInternalException) {
			ModelInternalException ex = (ModelInternalException) e;
			newEx = ex;
		} else if (e instanceof ModelException) {
			newEx = new ModelInternalException(e);
		} else if (e instanceof IflowException) {
			newEx = new ModelInternalException(e);
		} else {
			newEx = new ModelInternalException(e, 18350,"");
		}
		throw newEx;
	} // end of wrapAndThrow 	

    
    // Swallow exception because the JavaDoc contract of every getter method
    // is that no exception must be thrown.
    // Still write the exception to the log for problem analysis.
    private void swallowException(Exception e){
        Log.println(0,
		    "NodeInstanceImpl.swallowException: " + 
                    _niId + "): " +
                    e);

    }

    /** Does this node support a Condition Specification? 
     * 
     */
    
    // this is a rare case where a getter method does not throw
    // a ModelException.
    // Catching any exception 
    // because the JavaDoc contract of every getter method
    // is that no exception must be thrown.
    public boolean supportConditionSpec() {
        Log.println(2,
		    "NodeInstanceImpl.supportConditionSpec");
	try {
	    return getMyDefinition().supportConditionSpec();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support an EpilogueScript? */
    public boolean supportEpilogueScript() {
        Log.println(2,
		    "NodeInstanceImpl.supportEpilogueScript");
	try {
	    return getMyDefinition().supportEpilogueScript();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;	     
	}
    }

    /** Does this node support a Form? */
    public boolean supportForm() {
        Log.println(2,
		    "NodeInstanceImpl.supportForm");
	try {
	    return getMyDefinition().supportForm();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a PrologueScript? */
    public boolean supportPrologueScript() {
        Log.println(2,
		    "NodeInstanceImpl.supportPrologueScript");
	try {
	    return getMyDefinition().supportPrologueScript();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a Role? */
    public boolean supportRole() {
        Log.println(2,
		    "NodeInstanceImpl.supportRole");
	try {
	    return getMyDefinition().supportRole();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a Role Script? */
    public boolean supportRoleScript() {
        Log.println(2,
		    "NodeInstanceImpl.supportRoleScript");
	try {
	    return getMyDefinition().supportRoleScript();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a Sub Process? */
    public boolean supportSubProcess() {
        Log.println(2,
		    "NodeInstanceImpl.supportSubProcess");
	try {
	    return getMyDefinition().supportSubProcess();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a Remote Sub Process? */  
    public boolean supportRemoteSubProcess() 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.supportRemoteSubProcess");
	return getMyDefinition().supportRemoteSubProcess();
    }

    /** Does this node support a Chained Process? 
     */
    public boolean supportChainedProcess() {
        Log.println(2,
		    "NodeInstanceImpl.supportChainedProcess");
	try {
	    return getMyDefinition().supportChainedProcess();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a Delay? */
    public boolean supportDelay() {
        Log.println(2,
		    "NodeInstanceImpl.supportDelay");
	try {
	    return getMyDefinition().supportDelay();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this node support a TimerSpec? */
    public boolean supportTimer() {
        Log.println(2,
		    "NodeInstanceImpl.supportTimer");
	try {
	    return getMyDefinition().supportTimer();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Returns the ID of the node. */
    public long getNodeId() {
        Log.println(2,
		    "NodeInstanceImpl.getNodeId");
	try {
	    return getMyDefinition().getNodeId();
	}
	catch (Exception e) {
	    swallowException(e);
	    return -1L;
	}
    }

    /** Returns the name of the node. */
    public String getName() {
        Log.println(2,
		    "NodeInstanceImpl.getName");
	try {
	    return getMyDefinition().getName();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }

    /**
     * Returns the description of the node.
     * @return Returns the description of the node. The description is of type String.
     */
    public String getDesc()  {
        Log.println(2,
		    "NodeInstanceImpl.getDesc");
	try {
	    return getMyDefinition().getDesc();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }

    /** Returns the type id of the node. */
    public int getType() {
        Log.println(2,
		    "NodeInstanceImpl.getType");
	try {
	    return getMyDefinition().getType();
	}
	catch (Exception e) {
	    swallowException(e);
	    return -1;
	}
    }

    /** Sets the name of the node. */
    public void setName(String newName) 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setName");
	try {
	    getMyDefinition().setName(newName);

	    ActivityDefinitionStruct ads = 
	      getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
            nodeInstanceChanged();
	}
	catch (ModelException e) {
	    throw new ModelInternalException(e);
	}
    }

    /**
     * Sets the description of the group or node.
     * This function allows a description to be entered for the node. This is a way to include special instruction or tips that relate to use of the node,
     * @param description Describes the description of the group or node.
     */
    public void setDesc(String description)  
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setDesc");
	try {
	    getMyDefinition().setDesc(description);

	    ActivityDefinitionStruct ads = 
	      getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceChanged();
	}
	catch (ModelException e) {
	    throw new ModelInternalException(e);
	}
    }

    /**
     * Sets whether node belongs to a transaction.
     * @param inTxn
     *  <tt>true</tt>: place node inside a transaction.
     *  <tt>false</tt>:place node outside a transaction.
     * 	when <tt>inTxn</tt> is <tt>true</tt>, node is placed within a transaction. 
     * 	when <tt>inTxn</tt> is <tt>false</tt>, node is outside of a transaction.
     */
    public void setNodeInTxn(boolean inTxn) {
        Log.println(2, "NodeInstanceImpl.setNodeInTxn( " + inTxn + " )");
	try {
	    getMyDefinition().setNodeInTxn(inTxn);

	    ActivityDefinitionStruct ads = 
	      getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceChanged();
	} catch (Exception e) {
	    swallowException(e);
	}
    }
    

    
    /** 
     * Indicates whether the node is part of a transaction or not.
     */
    public boolean getNodeTxnStatus() {
    	Log.println(2,
    			"NodeInstanceImpl.getNodeTxnStatus()");
    	try {
    		ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
    		return ads.inTxn;
    	}
    	catch (Exception e) {
    		swallowException(e);
		return false;
    	}
    } // end of getNodeTxnStatus
    

    /** Add a form to this node. 
     */
    public FormRef addForm(String formName,
			   String formPath) 
      throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.addForm");
	try {
	    return _pi.addForm(formName, formPath, this);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.addForm: " + sof);
	    throw(sof);
	}
    }

    /** Returns all forms associated to this node. */
    public FormRef[] getForms() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getForms");
	try {
	    return getMyDefinition().getForms();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getForms: " + sof);
	    throw(sof);
	}
    }

    /** Attaches/removes forms. */
    public void setForms(FormRef[] forms) 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.setForms");
	try {
	    _pi.setForms(forms, this);
	}
	catch (Exception e) {
	    // A ModelInternalException is rethrown as it is, without logging. Any other exception is
	    // wrapped and logged.
	    if (e instanceof ModelInternalException) {
		ModelInternalException mie = (ModelInternalException) e;
		throw(mie);
	    }
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setForms: " + sof);
	    throw(sof);
	}
    }

    /** Remove a form from this node. 
     */
    public void removeForm(String formName) 
	throws WFServerException, WFInternalException,
      ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.removeForm");
	try {
	    _pi.removeForm(formName, this);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.removeForm: " + sof);
	    throw(sof);
	}
    }

    /** Returns the parent plan of the node. */
    public Plan getPlan() {
        Log.println(2,
		    "NodeInstanceImpl.getPlan");
	try {
	    return getMyDefinition().getPlan();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }


    /* convenience method to get plan name */
    public String getPlanName() {
        Log.println(2,
		    "NodeInstanceImpl.getPlanName");
        try {
            return getMyDefinition().getPlan().getName();
        } catch (Exception e) {
            swallowException(e);
        }
        return null;
    }
    
    /* convenience method to get plan title */
    public String getPlanTitle() {
        Log.println(2,
		    "NodeInstanceImpl.getPlanTitle");
        try {
            return getMyDefinition().getPlan().getTitle();
        } catch (Exception e) {
            swallowException(e);
        }
        return null;
    }
    
    /* convenience method to get plan description */
    public String getPlanDescription() {
        Log.println(2,
		    "NodeInstanceImpl.getPlanDescription");
        try {
            return getMyDefinition().getPlan().getDesc();
        } catch (Exception e) {
            swallowException(e);
        }
        return null;
    }
    
    

    /** Returns the position of the node. */
    public Point getPosition() {
	Log.println(2,
		    "NodeInstanceImpl.getPosition");
	try {
	    return getMyDefinition().getPosition();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }

    /** Sets the position of the node. */
    public void setPosition(Point pos) {
	Log.println(2,
		    "NodeInstanceImpl.setPosition");
	try {
	    getMyDefinition().setPosition(pos);
	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    // A position change notifies through nodeInstanceMoved rather than nodeInstanceChanged.
	    nodeInstanceMoved();
	}
	catch (Exception e) {
	    swallowException(e);
	}
    }

    /** Returns the script which is executed after the node is finished. */
    public String getEpilogueScript() 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.getEpilogueScript");
	try {
	    return getMyDefinition().getEpilogueScript();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getEpilogueScript: " + sof);
	    throw(sof);
	}
    }

    /** Sets the script which is executed after the node is finished. */
    public void setEpilogueScript(String script) 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.setEpilogueScript");
	try {
	    getMyDefinition().setEpilogueScript(script);
	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setEpilogueScript: " + sof);
	    throw(sof);
	}
    }
    

    /** Returns the script which is executed before the node is started. */
    public String getPrologueScript() 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.getPrologueScript");
	try {
	    return getMyDefinition().getPrologueScript();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getPrologueScript: " + sof);
	    throw(sof);
	}
    }

    /** Sets the script which is executed before the node is started. */
    public void setPrologueScript(String script) 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.setPrologueScript");
	try {
	    getMyDefinition().setPrologueScript(script);
	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setPrologueScript: " + sof);
	    throw(sof);
	}
    }

    /** Returns the role of this node. */
    public String getRole() 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.getRole");
	try {
	    return getMyDefinition().getRole();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getRole: " + sof);
	    throw(sof);
	}
    }

    /** Sets the role of this node. */
    public void setRole(String role) 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.setRole");
	try {
	    getMyDefinition().setRole(role);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
            nodeInstanceChanged();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setRole: " + sof);
	    throw(sof);
	}
    }

    /** Returns the script which is used to calculate the role. */
    public String getRoleScript() 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.getRoleScript");
	try {
	    return getMyDefinition().getRoleScript();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getRoleScript: " + sof);
	    throw(sof);
	}
    }

    /** Sets the script which is used to calculate the role. */
    public void setRoleScript(String script) 
      throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.setRoleScript");
	try {
	    getMyDefinition().setRoleScript(script);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setRoleScript: " + sof);
	    throw(sof);
	}
    }

    /* Adds an arrow of the given type from this node to the target node. */
     public Arrow addArrow(String arrowName,
                          int arrowType, 
			  Node targetNode)  
      throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.addArrow");
	try {
	    return _pi.addArrowInstance(arrowName, arrowType, this,
	      _pi.getNodeInstance(targetNode));
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.addArrow: " + sof);
	    throw(sof);
	}
    }
    
    /**
     * Adds an arrow from this node to the target node.
     */

    public Arrow addArrow(String arrowName,
            Node targetNode)  
            throws ModelException {
        Log.println(2,
	            "NodeInstanceImpl.addArrow");
        try {
	    return _pi.addArrowInstance(arrowName, this,
	      _pi.getNodeInstance(targetNode));
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.addArrow: " + sof);
	    throw(sof);
	}
	
    
    }
    /** Returns all incoming arrows. */
    public Arrow[] getIncomingArrows()  {
        Log.println(2,
		    "NodeInstanceImpl.getIncomingArrows");
	try {
	    return getIncomingArrowInstances();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }

    /** Returns all outgoing arrows. */
    public Arrow[] getOutgoingArrows()  {
        Log.println(2,
		    "NodeInstanceImpl.getOutgoingArrows");
	try {
	    return getOutgoingArrowInstances();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }

  
    /** Removes an arrow. */
    public void removeArrow(long arrowId)       
      throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.removeArrow");
	try {
	    _pi.removeArrowInstance(getArrowInstanceId(arrowId));
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.removeArrow: " + sof);
	    throw(sof);
	}
    }

    /** Returns <tt>true</tt>, if this node is equal to <tt>node</tt>, otherwise 
     *  <tt>false</tt>.
     * @param node Is the node for the comparing.
     */
    public boolean equals(Node node) {
        Log.println(2,
		    "NodeInstanceImpl.equals");
	try { 
	    return getMyDefinition().equals(node);
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Returns the ConditionSpec. */
    public ConditionSpec getConditionSpec() 	
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getConditionSpec");
	// An unsupported node, or a definition that cannot be read, is reported as error 18071.
	if (!supportConditionSpec()) {
	    ModelInternalException sof = new ModelInternalException(18071,"not supported");
	    Log.println(0,
		        "NodeInstanceImpl.getConditionSpec: " + sof);
	    throw(sof);
	}
	return new ConditionSpecImpl(_pi, (PlanImpl) getPlan(), getNodeId());
    }

    /** Sets the ConditionSpec. */
    public void setConditionSpec(ConditionSpec spec) 	
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setConditionSpec");
	try {
	    getMyDefinition().setConditionSpec(spec);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setConditionSpec: " + sof);
	    throw(sof);
	}
    }

    /** Returns the DataItemRefs of the node. */
    public DataItemRef[] getDataItemRefs()  {
        Log.println(2,
		    "NodeInstanceImpl.getDataItemRefs");
	try {
	    return getMyDefinition().getDataItemRefs();
	}
	catch (Exception e) {
	    swallowException(e);
	    return null;
	}
    }

    /** Sets TimerDefs associated to this node.
     * The array of TimerDefs must be set in the new order.
     */
    public void setTimers(TimerDef[] timers) 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.setTimers");
	try {
	    // if array null pointer exception
	    if (timers == null) {
		ModelInternalException sof = new ModelInternalException(19508,"not found");
		Log.println(0,
		            "NodeInstanceImpl.setTimers: " + sof);
		throw(sof);
	    }

	    int count = timers.length;
	    ActivityTimerDefinitionStruct[] atdsArray = 
		new ActivityTimerDefinitionStruct[count];

	    // convert the objects, and while doing so, catch object pointer null pointer exceptions
	    for (int i=0; i < count; i++) {
		if (timers[i] == null) {
		    ModelInternalException sof = new ModelInternalException(19508,"not found");
			Log.println(0,
			            "NodeInstanceImpl.setTimers: " + sof);
			throw(sof);
		}
		atdsArray[i] = ((TimerDefImpl) timers[i]).
		  toActivityTimerIdl();
	    }

	    ProcessInstanceProxy piProxy = ((ProcessInstanceImpl) _pi).
	      getProxy();
	    // The existing timers are read before any deletion and are then all removed. A failure
	    // partway through can leave some old timers deleted and no new ones added.
	    TimerDef[] exstTimer = getTimers();
	    long adId = getMyStruct().getActivityDefinitionId();
	    // delete all timers
	    for (int i=0; i < exstTimer.length; i++) {
		piProxy.deleteActivityTimer(adId, 
		  ((TimerDef) exstTimer[i]).getId());
	    }


	    // The server assigns each new timer's ID, and that ID is written back into the caller's
	    // TimerDef together with the definition ID and the plan.
	    for (int i=0; i < count; i++) {
		atdsArray[i].activityDefinitionId = adId;
		long id = piProxy.addActivityTimer(_niId, atdsArray[i]);
		((TimerDefImpl) timers[i]).setNodeId(adId);
		((TimerDefImpl) timers[i]).setPlan((PlanImpl) _pi.getPlan());
		((TimerDefImpl) timers[i]).setId(id);
	    }
	}
	catch (Exception e) {
	    wrapAndThrow(e);
	}
    }

    /** Adds a TimerDef to the node.
     * The TimerDef is put at the end of the chain.
     */
    public TimerDef addTimer(TimerDef timer) 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.addTimer");
	try {
	    // if object null pointer exception
	    if (timer == null) {
		ModelInternalException sof = new ModelInternalException(19508,"not found");
		Log.println(0,
		            "NodeInstanceImpl.addTimer: " + sof);
		throw(sof);
	    }

	    // check if timer supported
	    if (!(supportTimer())) {
		ModelInternalException sof = new ModelInternalException(18618,"node type does not support timers");
		Log.println(0,
		            "NodeInstanceImpl.addTimer: " + sof);
		throw(sof);
	    }

	    ProcessInstanceProxy piProxy = ((ProcessInstanceImpl) _pi).
	      getProxy();

	    // check if the timer is already set as due date timer 	 
	    ActivityTimerDefinitionStruct[] timerDefs = getMyDefinition().getMyStruct().timerDefinitions; 
	    // A timer whose ID is already registered on this node as the due-date timer is rejected
	    // with 18618, so the same object is not stored twice.
	    for (int i=0; i< timerDefs.length; i++) { 
		if (timerDefs[i].timerDefinitionId == timer.getId() && timerDefs[i].isDueDate == true) { 
		    ModelInternalException sof = new ModelInternalException(18618,"same timer object set as due date"); 
		    Log.println(0, 
		    "NodeInstanceImpl.addTimer: " + sof); 
		    throw(sof); 
		} 
	    } 


	    ActivityTimerDefinitionStruct atds = (ActivityTimerDefinitionStruct)
	      ((TimerDefImpl) timer).toActivityTimerIdl();

	    long adId = getMyStruct().getActivityDefinitionId();

	    atds.activityDefinitionId = adId;
	    long id = piProxy.addActivityTimer(_niId, atds);
	    ((TimerDefImpl) timer).setNodeId(adId);
	    ((TimerDefImpl) timer).setPlan((PlanImpl) _pi.getPlan());
	    ((TimerDefImpl) timer).setId(id);

	    return timer;
	}
	catch (Exception e) {
	    wrapAndThrow(e);
	}
	return null;
    }

    /** Returns the TimerDefs of the node. */
    public TimerDef[] getTimers() 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.getTimers");
	try {
	    return getMyDefinition().getTimers();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getTimers: " + sof);
	    throw(sof);
	}
    }

    /** Removes a TimerDef from the node.
     * An exception is thrown if the timer type is unknown or the timer has no valid id.
     */
    public void removeTimer(TimerDef td) 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.removeTimer");
	try {
	    if (td == null) {
		ModelInternalException sof = new ModelInternalException(19508,"none found");
		Log.println(0,
		            "NodeInstanceImpl.removeTimer: " + sof);
		throw(sof);
	    }
	    int timeType = td.getType();
	    if ( timeType !=  2 && 
		 timeType !=  0 && 
			 timeType !=  1 && 
		 timeType !=  3 &&
		 timeType !=  4) 
		// reject unknown timer types
		{							
		    ModelException sof = new ModelException(18602L,
			 "Type = " + td.getType());
		    Log.println(0,
				"NodeInstanceImpl.removeTimer: " + sof);
		    throw(sof);
		}

	    // check if timerId valid
	    long timerDefId = td.getId();
	    // An ID of -1 is taken to mean the timer was never stored.
	    if (timerDefId == -1) {
		ModelException sof = new ModelException(19508L,
			Long.toString(timerDefId));
		Log.println(0,
			    "NodeInstanceImpl.removeTimer: " + sof);
		throw(sof);
	    }

	    ProcessInstanceProxy piProxy = (ProcessInstanceProxy) ((ProcessInstanceImpl) _pi).getProxy();
	     
	    long adId = getMyStruct().getActivityDefinitionId();

	    piProxy.deleteActivityTimer(adId, td.getId());
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.removeTimer: " + sof);
	    throw(sof);
	}
    }


    /** Allows to set the exact order of timers.
     * @param tds the new ordered set of timers. 
     */

    public void reorderTimers(TimerDef[] tds) 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.reorderTimers");
	try {
	    getMyDefinition().reorderTimers(tds);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.reorderTimers: " + sof);
	    throw(sof);
	}
    }

    /** Sets the ID of the sub process.
     */
    public void setSubPlanId(long planId) 
	throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setSubPlanId");
	try {
	    getMyDefinition().setSubPlanId(planId);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
            nodeInstanceChanged();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setSubPlanId: " + sof);
	    throw(sof);
	}
    }


    /** Returns the plan ID of the sub process of the node. */
    public long getSubPlanId() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getSubPlanId");
	try {
	    return getMyDefinition().getSubPlanId();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getSubPlanId: " + sof);
	    throw(sof);
	}
    }

    /** Sets the name of the sub process.
     */
    public void setSubPlanName(String planName) 
	throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setSubPlanName");
	try {
	    getMyDefinition().setSubPlanName(planName);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceChanged();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setSubPlanName: " + sof);
	    throw(sof);
	}
    }

    /** Returns the plan name of the sub process of the node. */
    public String getSubPlanName() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getSubPlanName");
	try {
	    return getMyDefinition().getSubPlanName();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getSubPlanName: " + sof);
	    throw(sof);
	}
    }

    
    /** Sets the URI of the sub process.
     */
    public void setSubPlanURI(String subPlanURI) 
	throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.setSubPlanURI");
	try {
	    getMyDefinition().setSubPlanURI(subPlanURI);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceChanged();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setSubPlanURI: " + sof);
	    throw(sof);
	}
    }
    
    /** Returns the URI of the sub process of the node. */
    public String getSubPlanURI() 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.getSubPlanURI");
	try {
	    return getMyDefinition().getSubPlanURI();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getSubPlanURI: " + sof);
	    throw(sof);
	}
    }
    /**
     * Adds a DataItemMappingElement to node.
     * @parentDataItemRefName - string
     * @childDataItemRefName - string
     * @direction - int
     */
    public DataItemMappingElement addDataMappingElement(String parentDataItemRefName, String childDataItemRefName, int direction) 
	throws ModelException {
	Log.println(2,
		"NodeInstanceImpl.addDataMappingElement");
	try {
	    DataItemMappingElement dim = 
		getMyDefinition().addDataMappingElement(parentDataItemRefName,
                  childDataItemRefName, direction);
	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    return dim;
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.addDataMappingElement: " + sof);
	    throw(sof);
	}
    }

    /** Returns all DataItemMappingElements of this node. */
    public DataItemMappingElement[] getDataMappingElements() 
	throws ModelException{
	Log.println(2,
		    "NodeInstanceImpl.getDataMappingElements");
	try {
	    return getMyDefinition().getDataMappingElements();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getDataMappingElements: " + sof);
	    throw(sof);
	}
    }

    /** Removes a DataItemMappingElement of this node. */
    public void removeDataMappingElement(DataItemMappingElement dataItem)
	throws ModelException {
	Log.println(2,
		    "NodeInstanceImpl.removeDataMappingElement");
	try {
	    getMyDefinition().removeDataMappingElement(dataItem);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.removeDataMappingElement: " + sof);
	    throw(sof);
	}
    }


    /** Sets the ID of the chained process.
     */
    public void setChainedPlanId(long planId) 
	throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setChainedPlanId");
	try {
	    getMyDefinition().setChainedPlanId(planId);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceChanged();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setChainedPlanId: " + sof);
	    throw(sof);
	}
    }


    /** Returns the plan ID of the chained process of the node. */
    public long getChainedPlanId() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getChainedPlanId");
	try {
	    return getMyDefinition().getChainedPlanId();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getChainedPlanId: " + sof);
	    throw(sof);
	}
    }

    /** Sets the name of the chained process.
     */
    public void setChainedPlanName(String planName) 
	throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setChainedPlanName");
	try {
	    getMyDefinition().setChainedPlanName(planName);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceChanged();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setChainedPlanName: " + sof);
	    throw(sof);
	}
    }

    /** Returns the plan name of the chained process of the node. */
    public String getChainedPlanName() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getChainedPlanName");
	try {
	    return getMyDefinition().getChainedPlanName();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getChainedPlanName: " + sof);
	    throw(sof);
	}
    }

    /** Does this Node support a Prologue Java ActionSet?
     */
     public boolean supportPrologueJavaActionSet() {
        Log.println(2,
		    "NodeInstanceImpl.supportPrologueJavaActionSet");
	try {
	    return getMyDefinition().supportPrologueJavaActionSet();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this Node support an Epilogue Java ActionSet?
     */
     public boolean supportEpilogueJavaActionSet() {
        Log.println(2,
		    "NodeInstanceImpl.supportEpilogueJavaActionSet");
	try {
	    return getMyDefinition().supportEpilogueJavaActionSet();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Does this Node support a Role Java ActionSet?
     */
     public boolean supportRoleJavaActionSet() {
        Log.println(2,
		    "NodeInstanceImpl.supportRoleJavaActionSet");
	try {
	    return getMyDefinition().supportRoleJavaActionSet();
	}
	catch (Exception e) {
	    swallowException(e);
	    return false;
	}
    }

    /** Returns the Epilogue Java ActionSet of thid node.
     */
     public JavaActionSet getEpilogueJavaActionSet()
      	throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getEpilogueJavaActionSet");
	try {
	    return getMyDefinition().getEpilogueJavaActionSet();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getEpilogueJavaActionSet: " + sof);
	    throw(sof);
	}
    }

    /** Sets the Epilogue Java ActionSet of thid node.
     */
     public void setEpilogueJavaActionSet(JavaActionSet actionSet)
        throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setEpilogueJavaActionSet");
	try {

	    // set the epilogue java actionSet
	    getMyDefinition().setEpilogueJavaActionSet(actionSet);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setEpilogueJavaActionSet: " + sof);
	    throw(sof);
	}
    }

    /** Returns the Prologue Java ActionSet of thid node.
     */
     public JavaActionSet getPrologueJavaActionSet()
      	throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getPrologueJavaActionSet");
	try {

	    return getMyDefinition().getPrologueJavaActionSet();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getPrologueJavaActionSet: " + sof);
	    throw(sof);
	}
    }

    /** Sets the Prologue Java ActionSet of thid node.
     */
     public void setPrologueJavaActionSet(JavaActionSet actionSet)
        throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setPrologueJavaActionSet");
	try {

	    // set the prologue java actionSet
	    getMyDefinition().setPrologueJavaActionSet(actionSet);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setPrologueJavaActionSet: " + sof);
	    throw(sof);
	}
    }

    /** Returns the Role Java ActionSet of thid node.
     */
     public JavaActionSet getRoleJavaActionSet()
      	throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getRoleJavaActionSet");
	try {

	    return getMyDefinition().getRoleJavaActionSet();
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getRoleJavaActionSet: " + sof);
	    throw(sof);
	}
    }

    /** Sets the Role Java ActionSet of thid node.
     */
     public void setRoleJavaActionSet(JavaActionSet actionSet)
        throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.setRoleJavaActionSet");
	try {

	    // set the role java actionSet
	    getMyDefinition().setRoleJavaActionSet(actionSet);

	    ActivityDefinitionStruct ads = 
		getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.setRoleJavaActionSet: " + sof);
	    throw(sof);
	}
    }


     /**
      * This method removes the JavaActionSet associated with the Role of the Node.<br>
      * If the JavaActionSet could not be found in process, then there is no role action set set.
      * @return the JavaActionSet object that this call is deleting.
      */

     public JavaActionSet removeRoleJavaActionSet() throws ModelInternalException {
    	 Log.println(2, "NodeInstanceImpl.removeRoleJavaActionSet");
    	 try {
    		 JavaActionSet jas = getMyDefinition().removeRoleJavaActionSet();
    		 ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
    		 setMyDefinition(ads);
    		 return jas;
    	 }
    	 catch (Exception e) {
    		 ModelInternalException sof = new ModelInternalException(e);
    		 Log.println(0, "NodeInstanceImpl.removeRoleJavaActionSet: " + sof);
    		 throw(sof);
    	 }
     }

     /**
      * This method removes the JavaActionSet associated with the Prologue script of the Node.<br>
      * If the JavaActionSet could not be found in process, then there is no prologue action set set.
      * @return the JavaActionSet object that this call is deleting
      */

     public JavaActionSet removePrologueJavaActionSet() throws ModelInternalException {
    	 Log.println(2, "NodeInstanceImpl.removePrologueJavaActionSet");
    	 try {
    		 JavaActionSet jas = getMyDefinition().removePrologueJavaActionSet();
    		 ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
    		 setMyDefinition(ads);
    		 return jas;
    	 }
    	 catch (Exception e) {
    		 ModelInternalException sof = new ModelInternalException(e);
    		 Log.println(0, "NodeInstanceImpl.removePrologueJavaActionSet: " + sof);
    		 throw(sof);
    	 }
     }

     /**
      * This method removes the JavaActionSet associated with the Epilogue script of the Node.<br>
      * If the JavaActionSet could not be found in process, then there is no epilogue action set set.
      * @return the JavaActionSet object that this call is deleting
      */

     public JavaActionSet removeEpilogueJavaActionSet() throws ModelInternalException {
    	 Log.println(2, "NodeInstanceImpl.removeEpilogueJavaActionSet");
    	 try {
    		 JavaActionSet jas = getMyDefinition().removeEpilogueJavaActionSet();
    		 ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
    		 setMyDefinition(ads);
    		 return jas;
    	 }
    	 catch (Exception e) {
    		 ModelInternalException sof = new ModelInternalException(e);
    		 Log.println(0, "NodeInstanceImpl.removeEpilogueJavaActionSet: " + sof);
    		 throw(sof);
    	 }
     }


     /**
 	 * This method returns a form matching the name of the form passed in.
 	 * If no form matches the name passed in then this method returns 
 	 * <b>null</b>.
 	 * @param formName - String - The name of the form requested.
 	 */

     public FormRef getForm(String formName)  {
	Log.println(2, "NodeInstanceImpl.getForm");
	try {
	    return getMyDefinition().getForm(formName);
	} catch (Exception e) {
		swallowException(e);
		return null;
	}
     }


     /**
      * This method checks is this type of Node supports voting.
      * @return - boolean - true if voting is supported by this type of node.
      */

     public boolean supportVoting() {
        	Log.println(2, "NodeInstanceImpl.supportVoting");
        	try {
        		return getMyDefinition().supportVoting();
        	} catch (Exception e) {
        		swallowException(e);
        		return false;
        	} 
     }


     /**
      * This method sets the mode to evaluate rules.
      * <p>Possible values are :
      * <li>EVALUATE_RULES_FIRST : in this mode, the process is halted until the rules are evaluated
      * <li>EXECUTE_FIRST        : the rules are evaluated when the process resumes.
      * @throws ModelException
      * @param mode    int The new mode : either EVALUATE_RULES_FIRST or EXECUTE_FIRST
      */
     public void setEvaluateRulesMode(int mode) throws ModelException {
        	Log.println( 2, "NodeInstanceImpl.setEvaluateRulesMode");
        	getMyDefinition().setEvaluateRulesMode(mode);
        	ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
        	setMyDefinition(ads);
     }

     /**
      * This method returns the mode to evaluate rules.
      * <p>Possible values are :
      * <li>EVALUATE_RULES_FIRST : in this mode, the process is halted until the rules are evaluated
      * <li>EXECUTE_FIRST        : the rules are evaluated when the process resumes.
      * @return int the current mode of execution.
      * @throws ModelException
      */
     public int getEvaluateRulesMode() throws ModelException {
    	 Log.println( 2, "NodeInstanceImpl.getEvaluateRulesMode");
    	 return getMyDefinition().getEvaluateRulesMode();
     }


     /**
      * This method sets the default choice among outgoing arrows.
      * @param arrowName String the name of the default outgoing arrow choice.
      * @throws ModelException
      */

     public void setDefaultChoice(String arrowName) throws ModelException {
         	Log.println( 2, "NodeInstanceImpl.setDefaultChoice");
         	getMyDefinition().setDefaultChoice(arrowName);
         	ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
         	setMyDefinition(ads);
     }

     /**
      * This method returns the default choice among outgoing arrows.
      * @return String the name of the default outgoing arrow choice.
      * @throws ModelException
      */
     public String getDefaultChoice() throws ModelException {
    	 	Log.println( 2, "NodeInstanceImpl.getDefaultChoice");
    	 	return getMyDefinition().getDefaultChoice();
     }


     /**
      * This method sets a VotingRule for the outgoing arrow determined by the
      * parameter arrowName.
      * @param arrowName String that identifies the outgoing arrow
      * @param votingRuleType int indicates whether the type is BY_MAJORITY 
      * or BY_PERCENTAGE or BY_FIRST_VOTER.
      * @param votingRuleThreshNum int number indicates the threshold to allow traversal of
      * the arrow: number of voters or percentage of voters depending on votingRuleType.
      * @throws ModelException
      */
    
     public void setVotingRule(String arrowName, int votingRuleType,
                                int votingRuleThreshNum) throws ModelException {
     	Log.println( 2, "NodeInstanceImpl.setVotingRule");
     	getMyDefinition().setVotingRule(arrowName, votingRuleType, votingRuleThreshNum);
     	ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
     	setMyDefinition(ads);
        nodeInstanceChanged();
 }


  
     /**
      * This method returns the VotingRule for the outgoing arrow determined by the
      * parameter arrowName.
      * @param arrowName String that identifies the outgoing arrow
      * @return a VotingRule object
      * @throws ModelException
      */

     public VotingRule getVotingRule(String arrowName) throws ModelException {
    	 	Log.println( 2, "NodeInstanceImpl.getVotingRule");
        	return getMyDefinition().getVotingRule(arrowName);
     }


     /**
      * This method returns the VotingRules for all the outgoing arrows of the node, or null if no
      * voting is set
      * @return a VotingRule[] containing the VotingRules objects defining voting rules
      * for the outgoing arrows which have VotingRules defined.
      * @throws ModelException
      */

     public VotingRule[] getVotingRules() throws ModelException {
        Log.println( 2, "NodeInstanceImpl.getVotingRules");
        return getMyDefinition().getVotingRules();
     }

     
     /**
      * This method sets the order in which voting is to be done - if voting is required.
      * @param arrowNameList String[] contains arrow Names in the order to be voted on.
      * @throws ModelException
      */
     
     public void setEvaluationOrder(String [] arrowNameList) throws ModelException {
        	Log.println( 2, "NodeInstanceImpl.setEvaluationOrder");
        	getMyDefinition().setEvaluationOrder(arrowNameList);
        	ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
        	setMyDefinition(ads);
            nodeInstanceChanged();
     }
     
     
     /**
      * This method returns the order in which voting is to be done - if voting is required.
      * @return  String[] - the names of the arrows in order to be voted on.
      * @throws ModelException
      */
    
     public String[] getEvaluationOrder() throws ModelException {
     	Log.println( 2, "NodeInstanceImpl.getEvaluationOrder");
     	return getMyDefinition().getEvaluationOrder();
     }

     /**
 	 * Attaches a branch specification for the 'out-arrow' being added
 	 * to the node.
 	 * 
 	 * @param arrowName - The name of the 'out-arrow' being added to the node.
 	 */
     
     protected void addBranchSpecForArrow(String arrowName) 
     throws ModelInternalException {
 	Log.println(2, "NodeInstanceImpl.addBranchSpecForArrow");
 	try {
 	    getMyDefinition().addBranchSpecForArrow(arrowName);
 	    ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
 	    setMyDefinition(ads);
 	} catch (Exception e) {
 	    wrapAndThrow(e);
 	}
     }

     /**
 	 * Deletes the branchSpec for the arrow that is being deleted.
 	 * This method is SYSTEM INTERNAL and NOT FOR PUBLIC USE.
 	 * 
 	 * @param arrowName String containing the name of the arrow being 
 	 * deleted.
 	 */
     
     protected void deleteBranchSpecForArrow(String arrowName) 
     throws ModelInternalException {
 	Log.println(2, "NodeInstanceImpl.deleteBranchSpecForArrow");
 	try {
 	    getMyDefinition().deleteBranchSpecForArrow(arrowName);
 	    ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
 	    setMyDefinition(ads);
 	} catch (Exception e) {
 	    wrapAndThrow(e);
 	}
     }

     

     
     /**
 	 * Add a VotingRule for an outgoing arrow.
 	 * This method is SYSTEM INTERNAL and NOT FOR PUBLIC USE.
 	 * 
 	 * @param arrowName String containing the name of the arrow
 	 *  
 	 */
     
     protected void addVotingRuleForArrow(String arrowName) 
     throws ModelInternalException {
 	Log.println(2, "NodeInstanceImpl.addVotingRuleForArrow");
 	try {
 	    getMyDefinition().addVotingRuleForArrow(arrowName);
 	    ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
 	    setMyDefinition(ads);
 	} catch (Exception e) {
 	    wrapAndThrow(e);
 	}
     }

     /**
      * Deletes the votingRule for an outgoing arrow from the node.
      * This method is SYSTEM INTERNAL and NOT FOR PUBLIC USE.
      * @param arrowName String containing the name of the arrow
      */ 
     
     protected void deleteVotingRuleForArrow(String arrowName) 
     throws ModelInternalException {
 	Log.println(2, "NodeInstanceImpl.deleteVotingRuleForArrow");
 	try {
 	    getMyDefinition().deleteVotingRuleForArrow(arrowName);
 	    ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
 	    setMyDefinition(ads);
 	} catch (Exception e) {
 	    wrapAndThrow(e);
 	}
     }




    /*****
     ***** Runtime API
     *****/

    /** Returns the activity instance ID. */
    public long getNodeInstanceId() {
	Log.println(2,
		    "NodeInstanceImpl.getNodeInstanceId");
	return _niId;
    }

    /** Returns the state of the node instance. */
    public int getState() {
	Log.println(2,
		    "NodeInstanceImpl.getState");
	try {
	    ActivityInstanceStruct act = getMyStructE();
	    return act.getState();
	}
	catch (Exception e) {
	    swallowException(e);
	    return -1;
	}
    }


    /** Deprecated: logs a warning and ignores the call. */
    public synchronized void setState(int newState) {
	Log.println(2,
		    "NodeInstanceImpl.setState");
	Log.println(1,
	  "Deprecated method called: NodeInstanceImpl.setState(). Call Ignored.");
    }

    /** Returns the instance of the process which contains this node instance. */
    public ProcessInstance getProcessInstance() 
      throws ModelException {
        Log.println(2,
		    "NodeInstanceImpl.getProcessInstance");
	return _pi;
    }

    /** Returns the ID of the process which contains this node instance. */
    public long getProcessInstanceId() {
        Log.println(2,
		    "NodeInstanceImpl.getProcessInstanceId");
	return _pi.getId();
    }

    /** Returns <tt>true</tt>, if this node instance is equal to one specified 
     *  node instance, otherwise <tt>false</tt>.
     * @param nodeInstance Is the specified node instance.
     */
 
    public boolean equals(NodeInstance nodeInstance) {
        Log.println(2,
		    "NodeInstanceImpl.equals");
	return (_niId == nodeInstance.getNodeInstanceId());
    }

    /** Returns the incoming Arrow instances. */
    public ArrowInstance[] getIncomingArrowInstances() {
        Log.println(2,
		    "NodeInstanceImpl.getIncomingArrowInstances");
	try {
	    return _pi.getInArrowInstances(_niId);
	}
	catch (ModelException e) {
	    swallowException(e);
	    return null;
	}
    }

    /** Returns the outgoing Arrow instances. */
    public ArrowInstance[] getOutgoingArrowInstances() {
        Log.println(2,
		    "NodeInstanceImpl.getOutgoingArrowInstances");
	try {
	    return _pi.getOutArrowInstances(_niId);
	}
	catch (ModelException e) {
	    swallowException(e);
	    return null;
	}
    }

    /** Activates the node. */
  
    public void activate() 
      throws WFInternalException, WFServerException, 
      ModelInternalException {
        Log.println(2, "NodeInstanceImpl.activate");
	try {
	    ProcessInstanceProxy piProxy = (ProcessInstanceProxy) ((ProcessInstanceImpl)_pi).getProxy();
	    piProxy.activateActivityInstance(_niId);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.activate: " + sof);
	    throw(sof);
	}
        
    }

    /** Resets the node. */
    public void reset() 
      throws WFServerException, WFInternalException,
      ModelInternalException {
	Log.println(2,
            "NodeInstanceImpl.reset");
        try {
	    ProcessInstanceProxy piProxy = (ProcessInstanceProxy) ((ProcessInstanceImpl)_pi).getProxy();
            // A node of type 4 is reset on the server. Every other node type is deactivated
            // instead.
            if (getType() == 4 ) {
            	piProxy.resetActivityInstance(_niId);
            }
            else {
            	piProxy.deactivateActivityInstance(_niId);
            }
        }
        catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
			"NodeInstanceImpl.reset: " + sof);
	    throw(sof);
        }
    }

    /** Returns the sub process instance. */
    public ProcessInstance getSubProcessInstance() 
      throws WFServerException, WFInternalException,
      ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getSubProcessInstance");
	long subPiId = getSubProcessId();
	if (subPiId == -1) {
	    ModelInternalException sof = new ModelInternalException(18249, getName());
	    Log.println(0,
		        "NodeInstanceImpl.getSubProcessInstance: " + sof);
	    throw(sof);
	}
	return ((ProcessInstanceImpl) _pi).getSubProcessInstance(subPiId);
    }

    /** Returns the ID of the sub process instance. */
    public long getSubProcessId() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getSubProcessId");
	try {
	    ActivityInstanceStruct ais = getMyStructE();
	    // Only type 7 nodes have a sub process ID. Any other type raises 18236.
	    if (ais.getTypeId() != 7) {
		ModelInternalException sof = new ModelInternalException(18236,
                  getName());
	    Log.println(0,
		        "NodeInstanceImpl.getSubProcessId: " + sof);
	    throw(sof);
	    }
	    return ais.getSubProcessInstanceId();
	}
	catch (ModelException e) {

	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getSubProcessId: " + sof);
	    throw(sof);
	}
    }
    
    /** Returns the URI of the sub process instance. */
    public String getSubProcessURI() 
      throws ModelInternalException {
		Log.println(2, "NodeInstanceImpl.getSubProcessURI()");
		
    	try {
    		ActivityInstanceStruct ais = getMyStructE();
    		// Only type 11 nodes carry a sub process URI. Any other type raises 18242.
    		if (ais.getTypeId() != 11) {
    			Log.println(0,
    				"NodeInstanceImpl.getSubProcessURI: This node instance does not support sub process"
		    	);
    			throw new ModelInternalException(18242, getName());
    		} // end of if (ais.getTypeId() != 11)
			
    		return ais.getSubProcessInstanceURI();
    	}
    	catch (ModelException e) {
    	    throw new ModelInternalException(e);
    	}
    } // end of getSubProcessURI
    
    /** Returns the ID of the chained process instance. */
    public long getChainedProcessId() 
      throws ModelInternalException {
        Log.println(2,
		    "NodeInstanceImpl.getChainedProcessId");
	try {
	    ActivityInstanceStruct ais = getMyStructE();
	    // Only type 9 nodes are accepted here, and any other type raises 19103. The chained
	    // process ID is read from the same field as the sub process ID.
	    if (ais.getTypeId() != 9) {
		ModelInternalException sof = new ModelInternalException(19103,
                  getName());
	    Log.println(0,
		        "NodeInstanceImpl.getChainedProcessId: " + sof);
	    throw(sof);
	    }
	    return ais.getSubProcessInstanceId();
	}
	catch (ModelException e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
		        "NodeInstanceImpl.getChainedProcessId: " + sof);
	    throw(sof);
	}
    }

    /** Returns the chained process instance. */
    public ProcessInstance getChainedProcessInstance() 
	throws ModelInternalException {
	Log.println(2,
		    "NodeInstanceImpl.getChainedProcessInstance");

	try {
	    // An ID of -1 means no chained process instance exists; that case raises 18250. It is
	    // wrapped again by the catch below.
	    long subPiId = getChainedProcessId();
	    if (subPiId == -1) {
	        ModelInternalException sof = new ModelInternalException(18250, getName());
	        Log.println(0,
		        "NodeInstanceImpl.getChainedProcessInstance: " + sof);
	        throw(sof);
	    }
	    return ((ProcessInstanceImpl) _pi).getSubProcessInstance(subPiId);
	}
	catch (Exception e) {
	    throw new ModelInternalException(e);
	}
    }

    /** Returns the states of the TimerDefs.
     */
    public TimerStatus[] getStatusOfTimers() 
      throws ModelException {
        Log.println(2, "NodeInstanceImpl.getStatusOfTimers"); 
	TimerStatus[] tsd = null;
	try { 
	    TimerStatusAtt[] tss = ((ProcessInstanceImpl) _pi).
	      getProxy().getActivityTimers(_niId);
	    if (tss != null) {
		tsd = new TimerStatus[tss.length];
		for (int i=0; i<tss.length; i++) {
		    tsd[i] = new TimerStatusImpl(tss[i]);
		}
	    }
	    return tsd;
	}
	catch (Exception e) {
	    wrapAndThrow(e);
	}
	return null;
    }

    /** Removes one timer instance by Id.
     */
    public void removeTimer(long timerInstanceId) 
      throws ModelException {
        Log.println(2, "NodeInstanceImpl.removeTimer"); 

	try {
	    // A negative timer instance ID raises 18617 before the server is called.
	    if (timerInstanceId < 0) {

		ModelException sof = new ModelException(18617L,
                  "TimerInstanceId = " + timerInstanceId);
		Log.println(0,
		            "NodeInstanceImpl.removeTimer: " + sof);
		throw(sof);
	    }
     
	    ProcessInstanceProxy piProxy = ((ProcessInstanceImpl) _pi).getProxy();
	    piProxy.deleteActivityTimerInstance(timerInstanceId);
	}
	catch (Exception e) {
	    ModelInternalException sof = new ModelInternalException(e);
	    Log.println(0,
			"NodeInstanceImpl.removeTimer: " + sof);
	    throw(sof);
	}
    }

    /*****
     ***** Private methods
     *****/

    /** Notifies the process instance when something has changed in this
     *  node instance.
     */
    void nodeInstanceChanged() {
        Log.println(2, 
		    "NodeInstanceImpl.nodeInstanceChanged");
	if (_pi != null) {
	    // state -1 marks an archived process instance
	    if (_pi.getState() == -1) {
		((ArchivedProcessInstanceImpl)_pi).nodeInstanceChanged(this);
	    } else {
		((ProcessInstanceImpl)_pi).nodeInstanceChanged(this);
	    }
	}
    }

    /** Notifies the process instance when this node instance has moved.
     */
    protected void nodeInstanceMoved() {
        Log.println(2, 
		    "NodeInstanceImpl.nodeInstanceMoved()");
	if (_pi != null) {
	    if (_pi.getState() == -1) {
		((ArchivedProcessInstanceImpl)_pi).nodeInstanceMoved(this);
	    } else {
		((ProcessInstanceImpl)_pi).nodeInstanceMoved(this);
	    }
	}
    }

    /**
     * Unlike the other notifications, this one always casts to ProcessInstanceImpl, whatever the
     * process state.
     */
    void nodeInstanceStateChanged() {
        Log.println(2,
		    "NodeInstanceImpl.nodeInstanceStateChanged");
	if (_pi != null) {
	    ((ProcessInstanceImpl)_pi).nodeInstanceStateChanged(this);
	}
    }
    
	/**
	 * Sends the definition struct to the server through the process proxy. This is the write-back
	 * step used by every definition setter.
	 */
	private void setMyDefinition(ActivityDefinitionStruct ads) 
	throws ModelException {
	    Log.println(2, "NodeInstanceImpl.setMyDefinition");
	    try {
	        ProcessInstanceProxy piProxy = ((ProcessInstanceImpl) _pi).getProxy();
	        piProxy.modifyActivity (ads);
	    } catch (Exception e) {
	        wrapAndThrow(e);
	    }
	}
	

	 /**
		 * Returns the custom node type associated with the node of the process
		 * instance.
		 * Do not use this method unless you understand custom nodes.
		 * @return String - the custom node type value associated with the node.
		 */
		public String getCustomNodeType() throws ModelInternalException {
		    return getMyDefinition().getCustomNodeType();
		}
		
		/**
		 *  Returns boolean indicating whether this node has
		 *  been assigned a custom node type
		 */
		public boolean isCustomNodeType() {
			// Errors while reading the custom node type are logged and reported as false.
			try {
				return (getCustomNodeType() == null || getCustomNodeType().trim().length() <= 0) ? false : true;
			} catch (ModelException e) {
				swallowException(e);
				return false;
			}
		} // end of isCustomNodeType
		
		/**
		 * Sets the custom node type associated with the node of the process
		 * instance.
		 * Do not use this method unless you understand custom nodes.
		 * @param customNodeType 	the type identifying the class loaded
		 */
		public void setCustomNodeType(String customNodeType) throws ModelInternalException {
		    try {
			getMyDefinition().setCustomNodeType(customNodeType);

		        ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
		        setMyDefinition(ads);
		        nodeInstanceChanged();
		    } catch (Exception e) {
		        wrapAndThrow(e);
		    } // end of try-catch
		}

		public boolean supportTrigger() {
	        Log.println(2,
	        "NodeInstanceImpl.supportTrigger");
	        boolean supported = false;
	        try {
	            supported = getMyDefinition().supportTrigger();
	        }
	        catch (Exception e) {
	        	swallowException(e);
	        }
	        return supported;
	    }

		/**
		 * Always fails with error 22601 naming the operation. Triggers can be read on a node
		 * instance but not added or removed.
		 */
		public TriggerDef addTrigger(String name, int type) 
			throws ModelException {
	        Log.println(2, "NodeInstanceImpl.addTrigger");
	        
	        ModelException me = new ModelException(22601);
	        me.setParam(0, "Node.addTrigger");
	        throw me;
		}
		
		public TriggerDef getTrigger(long triggerId) 
			throws ModelException {
	        Log.println(2, "NodeInstanceImpl.addTrigger");
	        
	        try {
	            return getMyDefinition().getTrigger(triggerId);
	        }
		    catch (Exception e) {
		        ModelInternalException sof = new ModelInternalException(e);
		        Log.println(0,
		                "NodeInstanceImpl.addTrigger: " + sof);
		        throw(sof);
		    }
		}
		
		public TriggerDef[] getTriggers() 
			throws ModelException {
	        Log.println(2, "NodeInstanceImpl.getTriggers");
	        
	        try {
	            return getMyDefinition().getTriggers();
	        }
		    catch (Exception e) {
		        ModelInternalException sof = new ModelInternalException(e);
		        Log.println(0,
		                "NodeInstanceImpl.getTriggers: " + sof);
		        throw(sof);
		    }
		}

		public TriggerDef[] getTriggers(int type) 
			throws ModelException {
	        Log.println(2,
	                "NodeInstanceImpl.getTriggers(type)");
	        
	        try {
	            return getMyDefinition().getTriggers(type);
	        }
		    catch (Exception e) {
		        ModelInternalException sof = new ModelInternalException(e);
		        Log.println(0,
			                "NodeInstanceImpl.getTriggers(type): " + sof);
		        throw(sof);
		    }
			
		}
		public void removeTrigger(long triggerId) 
			throws ModelException {
	        Log.println(2,
	                "NodeInstanceImpl.removeTrigger");
	        
	        ModelException me = new ModelException(22601);
	        me.setParam(0, "Node.removeTrigger");
	        throw me;
		}        
		
		public void removeTriggers() 
			throws ModelException {
	        Log.println(2,
	                "NodeInstanceImpl.removeTriggers");
	    	ModelException me = new ModelException(22601);
	        me.setParam(0, "Node.removeTriggers");
	        throw me;

		}
		
		public void subProcessCompleted(String option, Properties dataItemProperties)
		throws ModelException {
		    Log.println(2, "NodeInstanceImpl.subProcessCompleted");
		    try {
		        ProcessInstanceProxy piProxy = (ProcessInstanceProxy) ((ProcessInstanceImpl)_pi).getProxy();
		        piProxy.subProcessCompleted( _niId, option, dataItemProperties );
		    }
		    catch (Exception e) {
		        ModelInternalException sof = new ModelInternalException(e);
		        Log.println(0,
		                "NodeInstanceImpl.subProcessCompleted: " + sof);
		        throw(sof);
		    }
		    
		}
		
		public TimerDef setDueDateDef (TimerDef dd)
	  	throws ModelException
		{
	        Log.println(2, "NodeInstanceImpl.setDueDateDef");
	        TimerDef rslt = getMyDefinition().setDueDateDef(dd);
            ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
            setMyDefinition(ads);
            return rslt;
		}
		
		public TimerDef getDueDateDef ()
	  	throws ModelException {
        	return    getMyDefinition().getDueDateDef();
		}
			
		public Date getDueDate() throws ModelException {
			
			throw new UnsupportedOperationException("getDueDate not supported on this type of node");
			
		}

		public void setDueDate(Date newDueDate) throws ModelException {
			
			throw new UnsupportedOperationException("setDueDate not supported on this type of node");
			
		}

	
     
    /**
     * Translates an arrow definition ID into the arrow instance ID of this process by scanning the
     * process struct. Returns the first match. When nothing matches, raises 18306 with the ID.
     */
    private long getArrowInstanceId(long arrowId)   throws ModelException {

	Log.println(2, "NodeInstanceImpl.getArrowInstanceId");
        ProcessInstanceStruct pis = ((ProcessInstanceImpl) _pi).getStruct();
        int last = pis.arrows.length;
        for (int i = 0; i < last; i++) {
          if (pis.arrows[i].arrowDefinitionId == arrowId) {
              return pis.arrows[i].arrowInstanceId;
          }
        }
	throw(new ModelInternalException(18306,
	  Long.toString(arrowId)));
    }
    

    /**
     * Both extended-attribute accessors always fail with error 22601.
     */
    public Document getExtendedAttributes()
    throws ModelException {
        ModelException me = new ModelException(22601);
        me.setParam(0, "Node.getExtendedAttributes");
        throw me;
    }
    
    public void setExtendedAttributes(Document attrs)
    throws ModelException {
        ModelException me = new ModelException(22601);
        me.setParam(0, "Node.setExtendedAttributes");
        throw me;
    }

	public Point getUpperLeftPoint() throws ModelException {
		Log.println(2, "NodeInstanceImpl.getUpperLeftPoint");
    	return getMyDefinition().getUpperLeftPoint();
	}

	/**
	 * Written back like the other setters and then reported as a move, in the same way as
	 * setPosition.
	 */
	public void setUpperLeftPoint(Point pos) throws ModelException {
		Log.println(2, "NodeInstanceImpl.setUpperLeftPoint");
	    getMyDefinition().setUpperLeftPoint(pos);
	    ActivityDefinitionStruct ads = getMyDefinition().getMyStruct();
	    setMyDefinition(ads);
	    nodeInstanceMoved();		
	}



}

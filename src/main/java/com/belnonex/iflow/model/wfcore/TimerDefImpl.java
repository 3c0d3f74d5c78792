/*
 * Keeps a timer definition (a time type, an interval string, a name, a description and an ordered
 * list of timer actions) and moves it between editable fields and the XML-bearing structs a
 * process definition stores. While no plan is set the object is detached: the setters validate and
 * write the local fields, and the getters return them. Once a plan is set, by constructor or
 * setPlan, the object is contained: the public mutators refuse changes, and the name, description,
 * type, time and action getters read from the cached ptds or atds by parsing its timerData XML.
 * toProcessTimerIdl and toActivityTimerIdl go the other way, assembling a ProcessTimer or
 * ActivityTimer from those getters, serializing it and caching the new struct while clearing the
 * other one. A _nodeId of -1 selects the process-level path in the lookup and write-back helpers.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.CompleteTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.EscalateTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ExecuteJavaActionSetTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ProcessTimer;
import com.belnonex.iflow.common.server.privatedata.timers.ScriptTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;

import java.util.Vector;

public class TimerDefImpl implements TimerDef {

  /**
   * A non-null plan is the only thing contained() tests. It switches the accessors from the local
   * fields to the cached struct and makes the public mutators throw 18632.
   */
  private PlanImpl _plan = null;
  /**
   * A value of -1 routes getMyData and setMyData to the process-level timer array. Any other value
   * is the activity definition id whose timer list holds this timer.
   */
  private long _nodeId = -1;
  /**
   * Stays -1 until a struct constructor, setId or getTimerTime(atds) assigns it. setId only
   * accepts values of 0 or greater.
   */
  private long _timerDefId = -1;

  private String _name = "";
  private String _description = "";
  /**
   * -1 means unset and is not among 0 to 4. A timer made by the no-arg constructor and never given
   * setType therefore fails in either conversion method at the default case with 18602.
   */
  private int _timeType = -1;
  /**
   * The interval is kept as a string and handed unparsed to TimerTimeSpec. setTime caps it at 64
   * characters.
   */
  private String _milliSeconds = "";

  /**
   * In detached mode this holds the actions themselves, in order. In contained mode
   * getTimerActions overwrites it on every call with objects newly built from the cached struct.
   */
  private Vector _timerActions = new Vector();


  /**
   * Cached struct when the timer belongs to an activity. The constructors, both conversion methods
   * and getMyData keep at most one of atds and ptds non-null.
   */
  private ActivityTimerDefinitionStruct atds; 
  /**
   * Cached struct for a process-level timer, the counterpart of atds.
   */
  private ProcessTimerDefinitionStruct ptds; 

  public TimerDefImpl() {
  }


 /**
  * Applies the same 0 to 4 check as setType, without a contained() test because a new object has
  * no plan.
  */
 public TimerDefImpl(int timeType) throws ModelException
 {
		if (timeType != 2 &&
	        timeType != 0 &&
	        timeType != 1 &&
	        timeType != 3 &&
	        timeType != 4)
		{	ModelInternalException modelEx = new ModelInternalException(18602,"Type = "+timeType);
			Log.println(0,"TimerDefImpl.<constructor>: "+modelEx);
			throw modelEx;
		}
		_timeType = timeType;
 }

  /**
   * Attached process timer. The node id is forced to -1 so the lookup helpers use the
   * process-level array, and name, type, time and actions are later read from ptds rather than
   * from the still-default local fields.
   */
  TimerDefImpl(PlanImpl plan, ProcessTimerDefinitionStruct ptds)
    throws ModelInternalException {
    this._timerDefId = ptds.timerDefinitionId;
    this._nodeId = -1;
    this._plan = plan;
    this.ptds = ptds;
    this.atds = null;
  }

  /**
   * Attached activity timer. The node id comes from the struct, so later lookups search that
   * activity's timer list.
   */
  TimerDefImpl(PlanImpl plan, ActivityTimerDefinitionStruct atds)
    throws ModelInternalException {
    this._timerDefId = atds.timerDefinitionId;
    this._nodeId = atds.activityDefinitionId;
    this._plan = plan;
    this.atds = atds;
    this.ptds = null;
  }

  /**
   * Passing a non-null plan switches the object into contained mode, after which the public
   * mutators throw 18632.
   */
  synchronized void setPlan(PlanImpl plan) {
    this._plan = plan;
  }

  synchronized void setNodeId(long nodeId) {
    this._nodeId = nodeId;
  }

  long getNodeId() {
    return _nodeId;
  }

  /**
   * Builds a ProcessTimer from getType, getTime and getTimerActions. In contained mode it
   * re-serializes what was parsed from the cached struct; detached, it serializes the local
   * fields. Every failure inside the try, including the 18601 and 18602 exceptions thrown there,
   * surfaces as 18616 wrapping the original.
   */
  synchronized ProcessTimerDefinitionStruct toProcessTimerIdl()
    throws ModelInternalException {
    ProcessTimer pt = new ProcessTimer();
    try{
    	// Overwrites _timeType with the current type. In contained mode getType has already parsed
    	// it out of the struct.
    	_timeType = getType();
    	String milliSeconds = getTime();
    	TimerTimeSpec spec;
    	// Each accepted value 0 to 4 builds the same spec, so the switch only serves to reject
    	// every other value.
    	switch(_timeType)
		{
		case 0:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 1:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 2:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 3:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 4:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		default:
		{
			ModelInternalException modelEx = new ModelInternalException(18602,"Type = "+_timeType);
			Log.println(0,"TimerDefImpl.toProcessTimerIdl: "+modelEx);
			throw modelEx;
		}
		}
    pt.setTimeSpec(spec);

      TimerAction[] tasks = getTimerActions();
      // The arrays are index-aligned: the i-th action becomes the i-th task spec, so the action
      // order carries into the XML.
      TimerTaskSpec[] taskSpecs = new TimerTaskSpec[tasks.length];
      for(int i=0; i<tasks.length; i++) {
    int taskType = tasks[i].getType();
    switch(taskType) {
	  case 2: {
	    ScriptTimerTaskSpec stt = new ScriptTimerTaskSpec();
	    stt.setScript(tasks[i].getScriptAction());
	    taskSpecs[i] = stt;
	    }
	    break;
	  case 1: {
	    SendMailTimerTaskSpec smt = new SendMailTimerTaskSpec();
	    smt.setMailFrom(tasks[i].getSendMailActionFrom());
	    smt.setMailTo(tasks[i].getSendMailActionTo());
	    smt.setMailSubject(tasks[i].getSendMailActionSubject());
	    smt.setMailBody(tasks[i].getSendMailActionBody());
	    smt.setCCTo(tasks[i].getSendMailActionCc());
	    smt.setBCCTo(tasks[i].getSendMailActionBcc());
	    taskSpecs[i] = smt;
	    }
	    break;
	  case 5: {
	    ExecuteJavaActionSetTimerTaskSpec javaActionSpec = new ExecuteJavaActionSetTimerTaskSpec();
	    javaActionSpec.setJavaActionSetField(tasks[i].getJavaActionSet());
	    taskSpecs[i] = javaActionSpec;
	    }
	    break;
	 
	  case 6: {
	    CompleteTimerTaskSpec vtt = new CompleteTimerTaskSpec();
	    vtt.setVotingChoiceField(tasks[i].getTimerChoice());
	    taskSpecs[i] = vtt;
	    }
	    break;

	  // Escalation (3) has no process-level task spec and is rejected together with every unlisted
	  // type, such as 4.
	  case 3:
	  default: {
	    ModelInternalException modelEx = new ModelInternalException(18601,
									  "Type = "+taskType);
	    Log.println(0,"TimerDefImpl.toProcessTimerIdl: "+modelEx);
	    throw modelEx;
	    }
	    }
      }
      pt.setTaskSpecs(taskSpecs);

      ProcessTimerDefinitionStruct ptds = new ProcessTimerDefinitionStruct();

      // Only the timer content goes into the XML text. Id, label and description are copied beside
      // it as separate struct fields.
      ptds.timerData = ProcessTimer.convertPTToXML(pt);
      ptds.timerDefinitionId = _timerDefId;
      ptds.label = getName();
      ptds.description = getDescription();

      // Replacing the cache means later contained-mode getters read this struct. Clearing atds
      // keeps a single cache active.
      this.ptds = ptds;
      atds = null;

      return ptds;
      }
      catch(Exception e) {
	Log.println(0,"TimerDefImpl.toProcessTimerIdl: "+e);
	throw new ModelInternalException(18616, e);
	}
  }

  /**
   * Activity counterpart of toProcessTimerIdl. It also accepts escalation actions (3), caches its
   * result in atds while clearing ptds, and reports every failure as 18616.
   */
  synchronized ActivityTimerDefinitionStruct toActivityTimerIdl()
    throws ModelInternalException {
	  ActivityTimer at = new ActivityTimer();
      try{
    	 
      	 _timeType = getType();
         String milliSeconds = getTime();
    	 TimerTimeSpec spec;
    	 switch(_timeType)
		{
		case 0:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 1:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 2:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 3:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		case 4:
			spec = new TimerTimeSpec(milliSeconds,_timeType);
			break;
		default:
		{
			ModelInternalException modelEx = new ModelInternalException(18602,"Type = "+_timeType);
			Log.println(0,"TimerDefImpl.<constructor>: "+modelEx);
			throw modelEx;
		}
		}
    	at.setTimeSpec(spec);
    	 

      TimerAction[] tasks = getTimerActions();
      TimerTaskSpec[] taskSpecs = new TimerTaskSpec[tasks.length];
      for(int i=0; i<tasks.length; i++) {
    int taskType = tasks[i].getType();
	switch(taskType) {
	  case 2: {
	    ScriptTimerTaskSpec stt = new ScriptTimerTaskSpec();
	    stt.setScript(tasks[i].getScriptAction());
	    taskSpecs[i] = stt;
	    }
	    break;
	  case 1: {
	    SendMailTimerTaskSpec smt = new SendMailTimerTaskSpec();
	    smt.setMailFrom(tasks[i].getSendMailActionFrom());
	    smt.setMailTo(tasks[i].getSendMailActionTo());
	    smt.setMailSubject(tasks[i].getSendMailActionSubject());
	    smt.setMailBody(tasks[i].getSendMailActionBody());
	    smt.setCCTo(tasks[i].getSendMailActionCc());
	    smt.setBCCTo(tasks[i].getSendMailActionBcc());
	    taskSpecs[i] = smt;
	    }
	    break;
	  case 3: {
	    EscalateTimerTaskSpec ett = new EscalateTimerTaskSpec();
	    ett.setNameList(tasks[i].getEscalateActionNameList());

	    // For escalating to groups
	    String groupList = tasks[i].getEscalateActionGroupList();
	    // A null or empty group list is not passed to the spec, so the spec keeps whatever value
	    // it already has.
	    if (groupList != null && groupList.length() > 0)
	      ett.setGroupList(groupList);

	    taskSpecs[i] = ett;
	    }
	    break;
	  case 5: {
	     ExecuteJavaActionSetTimerTaskSpec javaActionSpec = new ExecuteJavaActionSetTimerTaskSpec();
	     javaActionSpec.setJavaActionSetField(tasks[i].getJavaActionSet());
	     taskSpecs[i] = javaActionSpec;
	     }
	     break;

	  case 6: {
	     CompleteTimerTaskSpec vtt = new CompleteTimerTaskSpec();
	     vtt.setVotingChoiceField(tasks[i].getTimerChoice());
	     taskSpecs[i] = vtt;
	     }
	     break;

	  default: {
	    ModelInternalException modelEx = new ModelInternalException(18601,
									  "Type = "+taskType);
	    Log.println(0,"TimerDefImpl.toActivityTimerIdl: "+modelEx);
	    throw modelEx;
	    }
	}
      }
      at.setTaskSpecs(taskSpecs);

      ActivityTimerDefinitionStruct atds = new ActivityTimerDefinitionStruct();

      atds.timerData=ActivityTimer.convertATToXML(at);

      atds.timerDefinitionId = _timerDefId;
      atds.label = getName();
      atds.description = getDescription();

      this.atds = atds;
      ptds = null;

	  return atds;
     }
     catch(Exception e) {
	Log.println(0,"TimerDefImpl.toActivityTimerIdl: "+e);
	throw new ModelInternalException(18616, e);
	}
  }

  /**
   * Allowed only while detached. Accepts 1 to 30 characters: "" and a 31-character name both fail
   * with 18600, while a 30-character name is kept.
   */
  public void setName(String name) throws ModelException {
    Log.println(2, "TimerDefImpl.setName");

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632,
								    name);
      Log.println(0,"TimerDefImpl.setName: "+modelEx);
      throw modelEx;
    }

    if(name == null || name.length() > 30 || name.length() == 0) {
      ModelInternalException modelEx = new ModelInternalException(18600, name);
      Log.println(0,"TimerDefImpl.setName: "+modelEx);
      throw modelEx;
    }

    _name = name;
  }

  /**
   * Detached, it returns the local name. Contained, it returns the label of ptds, or of atds when
   * ptds is null, and any runtime failure is wrapped in a ModelException.
   */
  public String getName() throws ModelException {
    Log.println(2, "TimerDefImpl.getName");
    try {
      if (!contained()) return _name;

      if (ptds != null)
    	  return ptds.label;
      else
    	  return atds.label;
    }
    catch (Exception e) {
      ModelException modelEx = new ModelException(e);
      Log.println(0,"TimerDefImpl.getName: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * Allowed only while detached. Null fails with 19508 and anything up to 256 characters is
   * stored, so "" is accepted. Text of 257 or more characters fails with 18043, whose parameters
   * carry the object kind, the rejected text and the limit.
   */
  public void setDescription(String description) throws ModelException {
    Log.println(2, "TimerDefImpl.setDescription");

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632, description);
      Log.println(0,"TimerDefImpl.setDescription: "+modelEx);
      throw modelEx;
    }

	if(description == null) {
	  ModelInternalException modelEx = new ModelInternalException(19508);
	  Log.println(0,"TimerDefImpl.setDescription: "+modelEx);
      throw modelEx;
	}

    if(description.length() <= 256) {
      _description = description;
    }
    else {
      ModelInternalException modelEx = new ModelInternalException(18043);
      modelEx.setParam(0, "Timer");
      modelEx.setParam(1, description);
      modelEx.setParam(2, Integer.toString(256));
      Log.println(0,"TimerDefImpl.setDescription: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * In contained mode atds is checked after ptds, so atds wins if both are set. With neither set,
   * the empty string is returned.
   */
  public String getDescription() throws ModelException {
    Log.println(2, "TimerDefImpl.getDescription");
    String desc = "";

    try {
      if (!contained()) {
      desc = _description;
} else {
      if (ptds != null)
    	  desc =  ptds.description;
    	  if(atds != null)
    	   desc =  atds.description;
}
      return desc;
    }
    catch (Exception e) {
      ModelException modelEx = new ModelException(e);
      Log.println(0,"TimerDefImpl.getDescription: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * Package-private and not guarded by contained(). 0 is accepted; negative ids fail with 18628.
   */
  void setId(long id) throws ModelException {
    Log.println(2, "TimerDefImpl.setId");

    if (id >= 0) {
      _timerDefId = id;
    }
    else {
      ModelInternalException modelEx = new ModelInternalException(18628,
								    "Id = "+id);
      Log.println(0,"TimerDefImpl.setId: "+modelEx);
      throw modelEx;
    }
  }

  public long getId() throws ModelException {
    Log.println(2, "TimerDefImpl.getId");
    return _timerDefId;
  }

  /**
   * Allowed only while detached. The contained-mode error reports the current type, not the
   * requested one.
   */
  public void setType(int timeType) throws ModelException {
    Log.println(2, "TimerDefImpl.setType");

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632,
								    "Type = "+_timeType);
      Log.println(0,"TimerDefImpl.setType: "+modelEx);
      throw modelEx;
    }

    if (timeType != 2 &&
        timeType != 0 &&
        timeType != 1 &&
        timeType != 3 &&
        timeType != 4)
    {
      ModelInternalException modelEx = new ModelInternalException(18602,
								    "Type = "+timeType);
      Log.println(0,"TimerDefImpl.setType: "+modelEx);
      throw modelEx;
    }

    _timeType = timeType;
  }

  /**
   * In contained mode this parses the cached struct's XML and stores the type into _timeType as a
   * side effect. Null or empty timerData leaves the previous value, so a timer attached through a
   * struct constructor whose struct has no timer data returns -1.
   */
  public int getType() throws ModelException{
    Log.println(2,"TimerDefImpl.getType");

    if(!contained()){
      return _timeType;
    }

    if (ptds != null)
    	getTimerType(ptds);
    else
    	getTimerType(atds);
    return _timeType;
  }

  /**
   * Allowed only while detached. Null fails with 18604, more than 64 characters fails with 18043,
   * and an empty string is accepted.
   */
  public void setTime(String milliSeconds) throws ModelException {
    Log.println(2, "TimerDefImpl.setTime");

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632, milliSeconds);
      Log.println(0,"TimerDefImpl.setTime: "+modelEx);
      throw modelEx;
    }

    if(milliSeconds != null) {
	  if(milliSeconds.length() > 64) {
	    ModelInternalException modelEx = new ModelInternalException(18043);
	    modelEx.setParam(0, "UDA name");
	    modelEx.setParam(1, milliSeconds);
	    modelEx.setParam(2, Integer.toString(64));
	    Log.println(0,"TimerDefImpl.setTime: "+modelEx);
	    throw modelEx;
	  }
      _milliSeconds = milliSeconds;
    }
    else {
      ModelInternalException modelEx = new ModelInternalException(18604, milliSeconds);
      Log.println(0,"TimerDefImpl.setTime: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * In contained mode this refreshes _milliSeconds from whichever struct is cached, then returns
   * the field. With empty timerData the previous value is returned, "" for a new object.
   */
  public String getTime() throws ModelException{

	  Log.println(2, "TimerDefImpl.getTime");

	  try {
      if(!contained()){
	    return _milliSeconds;
	  }
	  
      if (ptds != null) {
    	  getTimerTime(ptds);
      }
      if (atds != null) {
    	  getTimerTime(atds);
      }	  return _milliSeconds;
    }
	  catch(Exception e) {
	    ModelException modelEx = new ModelException(e);
	    Log.println(0,"TimerDefImpl.getTime: "+modelEx);
	    throw modelEx;
	  }
  }

  /**
   * Accepts types 1 to 6 and links the action back to this definition. The cast requires the
   * argument to be a TimerActionImpl.
   */
  public TimerAction addTimerAction(TimerAction ta) throws ModelException {
    Log.println(2, "TimerDefImpl.addTimerAction");

    TimerAction timerAction = ta;

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632,
								    "Type = "+ta.getType());
      Log.println(0,"TimerDefImpl.addTimerAction: "+modelEx);
      throw modelEx;
    }

    if(ta == null) {
      Log.println(0, "TimerDefImpl.addTimerAction: Invalid TimerAction");
      throw new ModelInternalException(19508);
    }

    int actionType = ta.getType();
	if(actionType != 1 &&
	   actionType != 2 &&
	    actionType != 3 &&
	     actionType != 4 &&
	      actionType != 5 &&
	       actionType != 6) {
      ModelException modelEx = new ModelException(18601L,
						    "Type = "+ta.getType());
      Log.println(0,"TimerDefImpl.addTimerAction: "+modelEx);
      throw modelEx;
    }

    // The caller's object is appended as given, so the list and the caller share it.
    _timerActions.addElement(ta);
    ((TimerActionImpl)ta).setTimerDef(this);

    return timerAction;
  }

  /**
   * Creates the concrete action class for types 1, 2, 3, 5 or 6, links it to this definition and
   * appends it. Type 4 and every other value fail with 18601.
   */
  public TimerAction addTimerAction(int actionType) throws ModelException {
    Log.println(2, "TimerDefImpl.addTimerAction");

    TimerAction ta = null;

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632,
								    "Type = "+actionType);
      Log.println(0,"TimerDefImpl.addTimerAction: "+modelEx);
      throw modelEx;
    }

    switch (actionType) {
    case 1:
      ta = new SendMailActionImpl(actionType);
      break;
    case 3:
      ta = new EscalateActionImpl(actionType);
      break;
    case 2:
      ta = new ScriptActionImpl(actionType);
      break;
    case 5:
    	ta = new ExecuteJavaActionSetImpl(actionType);
    	break;
    case 6:
    	ta = new CompleteTimerActionImpl(actionType);
    	break;
    default:{
      ModelInternalException modelEx = new ModelInternalException(18601,
								    "Type = "+actionType);
      Log.println(0,"TimerDefImpl.addTimerAction: "+modelEx);
      throw modelEx;
      }
    }
    ((TimerActionImpl)ta).setTimerDef(this);

    _timerActions.addElement(ta);

    return ta;
  }

  /**
   * In contained mode the list is rebuilt from the cached struct's XML on every call, so each call
   * returns newly built action objects.
   */
  public TimerAction[] getTimerActions() throws ModelException {
    Log.println(2, "TimerDefImpl.getTimerActions");

    TimerAction[] tas = null;

    try {
      if (contained()) {
    	  if (ptds != null)
    	  _timerActions = getTimerActions(ptds, this);
    	  if (atds != null)
    	  _timerActions = getTimerActions(atds, this);
      }

      int count = _timerActions.size();

	  // The array's runtime type is TimerActionImpl[], so storing any other TimerAction
	  // implementation raises ArrayStoreException, which the catch wraps in a ModelException.
	  tas = new TimerActionImpl[count];

	  for(int i=0;i<count;i++) {
	    tas[i] = (TimerAction)_timerActions.elementAt(i);
	  }
	}
    catch (Exception e) {
      ModelException modelEx = new ModelException(e);
      Log.println(0,"TimerDefImpl.getTimerActions: "+modelEx);
      throw modelEx;
    }

    return tas;
  }

  /**
   * Allowed only while detached. Vector.removeElement matches by equals and removes only the first
   * match; no match fails with 18605.
   */
  public void removeTimerAction(TimerAction ta) throws ModelException {
    Log.println(2, "TimerDefImpl.removeTimerAction");

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632,
								    "Type = "+ta.getType());
      Log.println(0,"TimerDefImpl.removeTimerAction: "+modelEx);
      throw modelEx;
    }

    if(ta == null) {
      Log.println(0, "TimerDefImpl.removeTimerAction: Invalid TimerAction");
      throw new ModelInternalException(19508);
    }

    if(_timerActions.removeElement(ta));
    else {
      ModelException modelEx = new ModelException(18605L,
						    "Type = "+ta.getType());
      Log.println(0,"TimerDefImpl.removeTimerAction: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * Arguments are checked before contained(), so a null array or null element fails with 19508
   * even on a contained timer. Only the count is compared with the current list, and the given
   * references then become the new list in array order. For example, three stored actions are
   * replaced by exactly the three references passed.
   */
  public void reorderTimerActions(TimerAction[] tas) throws ModelException {
    Log.println(2,"TimerDefImpl.reorderTimerActions");

	if(tas == null) {
      Log.println(0, "TimerDefImpl.reorderTimerActions: Invalid TimerAction");
      throw new ModelInternalException(19508);
	}

	for(int i=0; i<tas.length; i++) {
	  if(tas[i] == null) {
        Log.println(0, "TimerDefImpl.reorderTimerActions: Invalid TimerAction at index "+i);
      throw new ModelInternalException(19508);
	  }
	}

    if (contained()) {
      ModelInternalException modelEx = new ModelInternalException(18632,
								    "TimerActionSize = "+_timerActions.size());
      Log.println(0,"TimerDefImpl.reorderTimerActions: "+modelEx);
      throw modelEx;
    }

    int count = tas.length;
    int size  = _timerActions.size();

	if(count != size) {
      ModelInternalException modelEx = new ModelInternalException(18605,
								    "Size = "+count);
      Log.println(0,"TimerDefImpl.reorderTimerActions: "+modelEx);
      throw modelEx;
	}

	// The list is cleared and refilled rather than permuted, so its content afterwards is exactly
	// the caller's array.
	_timerActions.removeAllElements();
	for(int i=0;i<size;i++){
	  _timerActions.addElement(tas[i]);
	}
  }

  private boolean contained() {
    Log.println(2, "TimerDefImpl.contained");

    if(_plan == null) return false;
    else return true;
  }

  /**
   * Finds this timer's struct inside the plan's process definition by id: the process-level array
   * when _nodeId is -1, otherwise the matching activity's array. It caches the struct it finds; if
   * no timer entry matches, both caches stay as they were.
   */
  private void getMyData() throws ModelException {
    Log.println(2,"TimerDefImpl.getMyData");
    try {

      if (_nodeId == -1) { //Process Timer
	    ProcessDefinitionStruct pds = _plan.getMyStruct();
	    ProcessTimerDefinitionStruct procTimerStruct[] = pds.timerDefinitions;
	    for (int i = 0; i < procTimerStruct.length; i++)
	      if (procTimerStruct[i].timerDefinitionId == _timerDefId) {
	        ProcessTimerDefinitionStruct ptds = procTimerStruct[i];
	        this.ptds = ptds;
	        this.atds = null;
	        return;
	      }
      }
      else { //Activity Timer
        ProcessDefinitionStruct pds = _plan.getMyStruct();
	    ActivityDefinitionStruct[] actDefStruct = pds.activityDefinitions;
	    ActivityDefinitionStruct aStruct = null;
	    for(int i=0; i< actDefStruct.length; i++) {
	      if(actDefStruct[i].activityDefinitionId == _nodeId) {
	        aStruct = actDefStruct[i];
	        break;
	      }
	    }
	    ActivityTimerDefinitionStruct actTimerStruct[] = aStruct.timerDefinitions;
	    for(int i=0; i<actTimerStruct.length;i++) {
          if(actTimerStruct[i].timerDefinitionId == _timerDefId) {
            ActivityTimerDefinitionStruct atds = actTimerStruct[i];
            this.atds = atds;
            this.ptds = null;
            return;
          }
        }
      }
    }
    catch(Exception e) {
      ModelException modelEx = new ModelException(e);
      Log.println(0,"TimerDefImpl.getMyData: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * Inverse of getMyData. It serializes this timer with toProcessTimerIdl or toActivityTimerIdl
   * and writes the result into the matching slot of the plan's struct array in place. If no slot
   * matches, the array is unchanged.
   */
  private void setMyData() throws ModelException {
    Log.println(2,"TimerDefImpl.setMyData");
    try {

      if(_nodeId == -1) {
        ProcessTimerDefinitionStruct ptds = toProcessTimerIdl();
	    ProcessDefinitionStruct pds = _plan.getMyStruct();
	    ProcessTimerDefinitionStruct[] procTimerStruct = pds.timerDefinitions;
	    for(int i=0; i<procTimerStruct.length;i++) {
	      if(procTimerStruct[i].timerDefinitionId == _timerDefId) {
	        procTimerStruct[i] = ptds; break;
          }
	    }
	    // Assigns back the same array reference the loop already modified.
	    pds.timerDefinitions = procTimerStruct;
      }
      else {
        ActivityTimerDefinitionStruct atds = toActivityTimerIdl();
	    ProcessDefinitionStruct pds = _plan.getMyStruct();
	    ActivityDefinitionStruct[] actDefStruct = pds.activityDefinitions;
	    ActivityDefinitionStruct aStruct = null;
	    for(int i=0; i< actDefStruct.length; i++) {
	      if(actDefStruct[i].activityDefinitionId == _nodeId)  {
	        aStruct = actDefStruct[i]; break;
          }
	    }
	    ActivityTimerDefinitionStruct actTimerStruct[] = aStruct.timerDefinitions;
	    for(int i=0; i<actTimerStruct.length;i++) {
	      if(actTimerStruct[i].timerDefinitionId == _timerDefId) {
	        actTimerStruct[i] = atds; break;
          }
        }
	    aStruct.timerDefinitions = actTimerStruct;
	    pds.activityDefinitions = actDefStruct;
      }
    }
    catch(Exception e) {
      ModelException modelEx = new ModelException(e);
      Log.println(0,"TimerDefImpl.setMyData: "+modelEx);
      throw modelEx;
    }
  }

  void timerActionModified(TimerActionImpl oldObj, TimerActionImpl newObj) throws ModelException {
    Log.println(2,"TimerDefImpl.timerActionModified");
  }

  /**
   * Requires the plan to be in edit mode, failing with 20016 otherwise. The slot is chosen by
   * comparing each stored action's owning timer definition id with oldObj's, so the first action
   * belonging to that definition is replaced. No match fails with 10474.
   */
  private void replaceTimerAction(TimerActionImpl oldObj, TimerActionImpl newObj) throws ModelException {
    Log.println(2,"TimerDefImpl.replaceTimerAction");
    
    if (!_plan.isInEditMode()) {
	      ModelInternalException modelEx = new ModelInternalException(20016);
	      Log.println(0,"TimerDefImpl.replaceTimerAction: "+modelEx);
	      throw modelEx;
	    }
    
    int index = -1;
    for (int i=0; i<_timerActions.size(); i++) {
    	TimerActionImpl obj = (TimerActionImpl) _timerActions.elementAt(i);
        TimerDef td = obj.getTimerDef();
        if (td.getId() == oldObj.getTimerDef().getId()) {
          index = i;
          break;
        }
    }

    if(index != -1)
    _timerActions.setElementAt(newObj, index);
    else {
      ModelInternalException modelEx = new ModelInternalException(10474, "");
      Log.println(0,"TimerDefImpl.replaceTimerAction: "+modelEx);
      throw modelEx;
    }
  }

  /**
   * Parses the process timer XML and copies its interval into _milliSeconds. Null or empty
   * timerData leaves the field unchanged, the instanceof test also skips a null time spec, and
   * parse failures become 18625.
   */
  private void getTimerTime(ProcessTimerDefinitionStruct ptds)throws ModelInternalException {
    
	  Log.println(2, "TimerDefImpl.getTimerTime");
	  try {
		if(ptds.timerData != null && !ptds.timerData.equals("")){
			ProcessTimer pt = ProcessTimer.convertPTFromXML(ptds.timerData);
			TimerTimeSpec tts = pt.getTimeSpec();
			
			if (tts instanceof TimerTimeSpec){
               _milliSeconds = tts.getTimeInterval();
			}
		}
	  }
	  catch (PrivateDataException e) {
		Log.println(0,"TimerDefImpl.getTimerTime: "+e);
		throw new ModelInternalException(18625, e);
	  }
  }
  /**
   * Same parse as getTimerTime for a process struct, copying the timer type instead of the
   * interval.
   */
  private void getTimerType(ProcessTimerDefinitionStruct ptds)throws ModelInternalException {
	    
		  Log.println(2, "TimerDefImpl.getTimerType");
		  try {
			if(ptds.timerData != null && !ptds.timerData.equals("")){
				ProcessTimer pt = ProcessTimer.convertPTFromXML(ptds.timerData);
				TimerTimeSpec tts = pt.getTimeSpec();
				
				if (tts instanceof TimerTimeSpec){
	               _timeType = tts.getTimerType();
				}
			}
		  }
		  catch (PrivateDataException e) {
			Log.println(0,"TimerDefImpl.getTimerType: "+e);
			throw new ModelInternalException(18625, e);
		  }
	  }
  /**
   * Activity counterpart: parses the activity timer XML and copies its type. Empty data leaves
   * _timeType as it was, and parse failures become 18625.
   */
  private void getTimerType(ActivityTimerDefinitionStruct atds)throws ModelInternalException {
	    
	  Log.println(2, "TimerDefImpl.getTimerType");
	  try {
		
		if(atds.timerData != null && !atds.timerData.equals("")){
			ActivityTimer at = ActivityTimer.convertATFromXML(atds.timerData);
			TimerTimeSpec tts = at.getTimeSpec();
			
			if (tts instanceof TimerTimeSpec){
               _timeType = tts.getTimerType();
			}
		}
	  }
	  catch (PrivateDataException e) {
		Log.println(0,"TimerDefImpl.getTimerType: "+e);
		throw new ModelInternalException(18625, e);
	  }
  }

  /**
   * Rebuilds TimerActionImpl objects from a process timer's task specs in order, each linked to
   * timerDef. Spec classes other than script, Java action set, send mail and complete are skipped,
   * so the result can be shorter than the spec array. Any failure, including a parse error,
   * becomes 18625.
   */
  public static Vector getTimerActions(ProcessTimerDefinitionStruct ptds, TimerDef timerDef) throws ModelInternalException {

	  Log.println(2, "TimerDefImpl.getTimerActions");

	  Vector actions = new Vector();
	  
	  try {
		ProcessTimer pt = ProcessTimer.convertPTFromXML(ptds.timerData);
		TimerTaskSpec[] taskSpecs = pt.getTaskSpecs();
		
		for (int i=0; i<taskSpecs.length; i++) {
			
		  if (taskSpecs[i] instanceof ScriptTimerTaskSpec) {
	          ScriptTimerTaskSpec stt = (ScriptTimerTaskSpec) taskSpecs[i];
	          TimerAction ta = new TimerActionImpl(2);
	          ((TimerActionImpl)ta).setTimerDef(timerDef);
	          ta.setScriptAction(stt.getScript());
                actions.addElement(ta);
		  } else if (taskSpecs[i] instanceof ExecuteJavaActionSetTimerTaskSpec) {
			  ExecuteJavaActionSetTimerTaskSpec spec = (ExecuteJavaActionSetTimerTaskSpec) taskSpecs[i];
			  TimerAction ta = new TimerActionImpl(5);
			  ((TimerActionImpl)ta).setTimerDef(timerDef);
			  ta.setJavaActionSet(spec.getJavaActionSetField());
			  actions.addElement(ta);	
		  } else if (taskSpecs[i] instanceof SendMailTimerTaskSpec) {
			  SendMailTimerTaskSpec smt = (SendMailTimerTaskSpec) taskSpecs[i];
	          TimerAction ta = new TimerActionImpl(1);
	          ((TimerActionImpl)ta).setTimerDef(timerDef);
	          ta.setSendMailActionFrom(smt.getMailFrom());
	          ta.setSendMailActionTo(smt.getMailTo());
	          ta.setSendMailActionSubject(smt.getMailSubject());
	          ta.setSendMailActionBody(smt.getMailBody());
	          ta.setSendMailActionCc(smt.getCCTo());
	          ta.setSendMailActionBcc(smt.getBCCTo());
	          actions.addElement(ta);	          
		  }
		  else if (taskSpecs[i] instanceof CompleteTimerTaskSpec) {
			  CompleteTimerTaskSpec spec = (CompleteTimerTaskSpec) taskSpecs[i];
			  TimerAction ta = new TimerActionImpl(6);
	          ((TimerActionImpl)ta).setTimerDef(timerDef);
	          ta.setTimerChoice(spec.getVotingChoiceField());
	          actions.addElement(ta);
			  
		  }

	    }

	      return actions;

      }
      catch(Exception e) {
		Log.println(0,"TimerDefImpl.getTimerActions: "+e);
		throw new ModelInternalException(18625, e);
      }
  }

  /**
   * Activity counterpart that also maps EscalateTimerTaskSpec to type 3. Null timerData yields an
   * empty vector, and failures are logged at level 2 and become 18624.
   */
  public static Vector getTimerActions(ActivityTimerDefinitionStruct atds, TimerDef timerDef) throws ModelInternalException {
    Vector actions = new Vector();
    Log.println(2, "TimerDefImpl.getTimerActions");

    try {
      if (atds.timerData != null) {
	ActivityTimer at = ActivityTimer.convertATFromXML(atds.timerData);
	TimerTaskSpec[] taskSpecs = at.getTaskSpecs();

	for (int i=0; i<taskSpecs.length; i++) {
	  if (taskSpecs[i] instanceof ScriptTimerTaskSpec) {
	    ScriptTimerTaskSpec stt = (ScriptTimerTaskSpec) taskSpecs[i];
	    TimerAction ta = new TimerActionImpl(2);
	    ((TimerActionImpl)ta).setTimerDef(timerDef);
	    ta.setScriptAction(stt.getScript());
	    actions.addElement(ta);
	  } else if (taskSpecs[i] instanceof ExecuteJavaActionSetTimerTaskSpec) {
		  ExecuteJavaActionSetTimerTaskSpec spec = (ExecuteJavaActionSetTimerTaskSpec) taskSpecs[i];
		  TimerAction ta = new TimerActionImpl(5);
		  ((TimerActionImpl)ta).setTimerDef(timerDef);
		  ta.setJavaActionSet(spec.getJavaActionSetField());
		  actions.addElement(ta);

	  }else if (taskSpecs[i] instanceof SendMailTimerTaskSpec) {
		   SendMailTimerTaskSpec smt = (SendMailTimerTaskSpec) taskSpecs[i];
           TimerAction ta = new TimerActionImpl(1);
           ((TimerActionImpl)ta).setTimerDef(timerDef);
           ta.setSendMailActionFrom(smt.getMailFrom());
           ta.setSendMailActionTo(smt.getMailTo());
           ta.setSendMailActionSubject(smt.getMailSubject());
           ta.setSendMailActionBody(smt.getMailBody());
           ta.setSendMailActionCc(smt.getCCTo());
           ta.setSendMailActionBcc(smt.getBCCTo());
           actions.addElement(ta);
 		  }else if (taskSpecs[i] instanceof EscalateTimerTaskSpec) {
 			   EscalateTimerTaskSpec ett = (EscalateTimerTaskSpec) taskSpecs[i];
 			   TimerAction ta = new TimerActionImpl(3);
 			   ((TimerActionImpl) ta).setTimerDef(timerDef);
 			    ta.setEscalateActionNameList(ett.getNameList());
 			    
 		 	    // escalating to groups
 			    String groupList = ett.getGroupList();
 			    // Only a non-empty group list is copied onto the action.
 			    if (groupList != null && groupList.length() > 0)
 			    	ta.setEscalateActionGroupList(groupList);			    
 		        actions.addElement(ta);
 				  
 	    		  } else if (taskSpecs[i] instanceof CompleteTimerTaskSpec) {
 	  			  CompleteTimerTaskSpec spec = (CompleteTimerTaskSpec) taskSpecs[i];
 	  			  TimerAction ta = new TimerActionImpl(6);
 	  	          ((TimerActionImpl)ta).setTimerDef(timerDef);
 	  	          ta.setTimerChoice(spec.getVotingChoiceField());
 	  	          actions.addElement(ta);
 	  				  	 
 		    	  }
	}
      }

      return actions;
    }
    catch(Exception e) {
      Log.println(2,"TimerDefImpl.getTimerActions: "+e);
      throw new ModelInternalException(18624, e);
    }
  }

  /**
   * Besides the interval, this copies the timer and activity ids from the struct into this
   * object's fields. Calling getTime on a contained activity timer therefore also resets
   * _timerDefId and _nodeId.
   */
  private void getTimerTime(ActivityTimerDefinitionStruct atds)throws ModelInternalException {
	    
	  Log.println(2, "TimerDefImpl.getTimerTime");
	  this._timerDefId = atds.timerDefinitionId;
	  this._nodeId =atds.activityDefinitionId;
	  
	 try {
			
			if(atds.timerData != null && !atds.timerData.equals("")){
				ActivityTimer at = ActivityTimer.convertATFromXML(atds.timerData);
				TimerTimeSpec tts = at.getTimeSpec();
				
				if (tts instanceof TimerTimeSpec){
	               _milliSeconds = tts.getTimeInterval();
				}
			}
		  }
	  catch(Exception e) {
	      Log.println(0,"TimerDefImpl.getTimerTime: "+e);
	      throw new ModelInternalException(18624, e);
	    }
  }

  /**
   * Only logs the exception; the context argument is not used.
   */
  private void swallowException(Exception e, String context) {
    Log.println(0,"TimerDefImpl.swallowException: "+e);
}

	/**
	 * True only for time types 2 and 3. In contained mode the type comes from the cached struct
	 * through getType.
	 */
	public boolean isPeriodic() throws ModelException {
		int type =getType();
		return (type == 3 || type == 2);
		
		
	}

}

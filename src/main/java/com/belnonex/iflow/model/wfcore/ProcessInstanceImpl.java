package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DataAttributes;
import com.belnonex.iflow.common.HistoryEventDataStruct;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.server.privatedata.FileListElement;
import com.belnonex.iflow.common.server.privatedata.FileListPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.event.NtfxEvent;
import com.belnonex.iflow.model.event.NtfxListener;
import com.belnonex.iflow.model.event.ProcessInstanceEvent;
import com.belnonex.iflow.model.event.ProcessInstanceListener;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.ProcInstanceSizeCalculator;
import com.belnonex.iflow.model.util.StringOps;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.ProcessMigrationResult;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.utilities.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Client-side handle for one process instance, identified by _piId and bound to a session. Server
 * calls go through _piProxy, which is fetched lazily and re-fetched whenever it is null. The list
 * fields below act as a cache: a sentinel value (null, -1, or -99 for the parent id) means "not
 * cached, ask the server".
 */
public class ProcessInstanceImpl implements ProcessInstance, NtfxListener
{
  private WFSessionImpl           _wfSession;
  /**
   * Server id of the process instance; every proxy lookup and log line is keyed on it.
   */
  private long                    _piId;
  /**
   * Stays null until first use in the list-populated constructors; assertConnectedToProxy fills it
   * in.
   */
  private ProcessInstanceProxy    _piProxy;
  // The following fields are used to implement support for the ListNtfxObject
  // contract.
  private String                  _name;
  private String                  _initiator;
  private int                     _state;
  private int                     _priority;
  private long                    _createdTime;
  /**
   * Its sentinel is -99 rather than -1, because the uncached getParentProcessId path returns -1 on
   * failure and the two must stay distinct.
   */
  private long                    _parentId;
  private long                    _completedTime;
  private String                  _title;
  private String                  _planName;
  private String				  _planIdentifier;
  private long				    _planId;
  private String                  _description;
  /**
   * Set only when populate is called with list filter 16.
   */
  protected boolean _isArchived;


  /**
   * Shared base for the session-bound constructors. A null session is rejected here because every
   * server call goes through _wfSession. The list fields start at their "not cached" sentinels.
   */
  private ProcessInstanceImpl(WFSession wfs) throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.<constructor>");
    _wfSession = (WFSessionImpl)wfs;
    if ( _wfSession == null )
    {
      ModelInternalException sof = new ModelInternalException(18207, "no user session found");
      Log.println (0, "ProcessInstanceImpl.<constructor>: " + sof);
      throw sof;
    }
    initListNtfxObjectFields();
  }

  /**
   * No-argument constructor. It leaves _wfSession, _piProxy and the cache fields at their Java
   * defaults (null and 0, not the sentinels). On such an instance a getter whose field is 0
   * returns 0 instead of asking the server.
   */
  public ProcessInstanceImpl()
  {
    Log.println (2, "ProcessInstanceImpl.<constructor>");
  }

  /**
   * Used when the caller already holds a proxy, so no server lookup happens here.
   */
  ProcessInstanceImpl(long piId, ProcessInstanceProxy piProxy, WFSession wfs )
                       throws ModelInternalException
  {
    this(wfs);
    _piId = piId;
    _piProxy = piProxy;
  }

  /**
   * Looks up the proxy at once, so an unknown id fails at construction time. Any failure is
   * rethrown as ModelInternalException through wrapAndThrow.
   */
  public ProcessInstanceImpl(long id, WFSession wfs) throws ModelInternalException
  {
    this(wfs);
    _piId = id;
    Log.println (2, "ProcessInstanceImpl.<constructor>");
    try
    {
      _piProxy = _wfSession.getProcessInstance(_piId);
    }
    catch (Exception e)
    {
      wrapAndThrow(e);
    }
  }


  /**
   * Builds a lightweight instance from list data with no proxy. The given name, initiator, state
   * and priority are served from cache until the proxy is first connected; connecting resets them.
   */
  ProcessInstanceImpl ( WFSession wfs, long id, String name, String initiator, int state, int priority ) throws ModelInternalException
  {
    this (wfs);
    _piId = id;
    _name = name;
    _initiator = initiator;
    _state = state;
    _priority = priority;
  }

  /**
   * Builds an instance from a list row keyed by Integer field codes; see populate.
   */
  ProcessInstanceImpl(Hashtable values, WFSession wfs, int filter) throws ModelInternalException
  {
    this (wfs);
    populate(values, filter);
  }

  // Cached worklist UDA values, filled from the list data.
  private DataItem[] workListUdaCache = null;

  /**
     Fills the cached fields from the given list values.
     @param values - The Hashtable containing the values.
     @param filter - the list filter the values were fetched with.
  */
  private void populate(Hashtable values, int filter) throws ModelInternalException
  {
    try
    {
    Log.println (2, "ProcessInstanceImpl.populate");
    Object value;
    value = values.get(new Integer(1));
    if( value!= null )
      _piId = ((Long) value).longValue();

    value = values.get(new Integer(2));
    _name = (String) value;

    value = values.get(new Integer(9));
    if( value!= null )
      _createdTime = ((Long) value).longValue();

    // In the archived branch, codes 13 and 14 are unboxed without a null check. A missing value
    // raises NullPointerException, which wrapAndThrow turns into error 18350.
    if(filter==16)
    {
      _isArchived=true; 
      value=values.get(new Integer(13));
      _completedTime=((Long)value).longValue();
      value=values.get(new Integer(14));
      _planId=((Long)value).longValue();
    }
    else
    {
      value = values.get(new Integer(3));
      _title = (String) value;

      value = values.get(new Integer(4));
      _description = (String) value;

      value = values.get(new Integer(6));
      _initiator = (String) value;

      value = values.get(new Integer(7));
      if( value != null )
        _state = ((Integer) value).intValue();

      value = values.get(new Integer(8));
      if ( value != null )
        _priority = ((Integer) value).intValue();
      else
      {
        ModelInternalException sof = new ModelInternalException(18210, "null FIELD_PRIORITY");
        Log.println (0, "ProcessInstanceImpl.populate: " + sof);
        throw sof;
      }
    }
    //Fetching the UdaNameValues
    String udaValStr = (String)values.get(new Integer(42));
// Built from the raw string at code 42, which may be absent from the row.
workListUdaCache = Util.setWorkListUdaCache( udaValStr );


   } // catch exceptions
   catch ( Exception e )
   {
     wrapAndThrow( e );
   }
  }

  /**
   * This method returns array of worklist DataItem objects.
   * @return DataItem[]
   */
public DataItem[] getWorklistDataItems() throws ModelException {
  Log.println (2, "ProcessInstanceImpl.getWorklistDataItems");
  try {
    if ( workListUdaCache != null ) {
      return workListUdaCache;
    } else {
      DataItem[] DIs = getDataItems();
      Vector wDis = new Vector();
      for(int i=0; i<DIs.length; i++) {
        if(DIs[i].isWorkListUDA()) {
		  wDis.addElement(DIs[i]);
        }
      }
      DataItem[] wDIs = new DataItem[wDis.size()];
      wDis.copyInto(wDIs);
      return wDIs;
    }
  } catch(Exception e) {
    Log.println(0, "ProcessInstanceImpl.getWorklistDataItems: " + e);
    ModelInternalException sof = new ModelInternalException(10037, e);
    Log.println(0, "ProcessInstanceImpl.getWorklistDataItems: " + sof);
    throw sof;
  }
}

/**
 * True unless the server option is readable and differs from "true" ignoring case. A missing
 * session, or any error reading the option, also counts as enabled, so form path checks stay on by
 * default.
 */
private boolean isValidateFormPathLength(){
    if(_wfSession != null){                
    	try {
    		if(!_wfSession.getServerOption("ValidateFormPathLength").equalsIgnoreCase("true"))
    		{
    	        return false;
    		}
    		return true;
        } catch (Exception ex) {
            return true;
        }
    }       
    return true;
}

  /**
   * Always throws. It keeps ModelInternalException as it is, wraps ModelException and
   * IflowException without a code, and wraps anything else with code 18350. Callers still put a
   * return after the call because the compiler cannot see that it always throws.
   */
  private static void wrapAndThrow ( Exception e ) throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.wrapAndThrow");
    ModelInternalException newEx = null;

    if ( e instanceof ModelInternalException )
    {
      newEx = (ModelInternalException) e;
    }
    else if ( e instanceof ModelException )
    {
      // catch the ModelException and convert to ModelInternalException
      newEx = new ModelInternalException(e);
    }
    else if (e instanceof IflowException) {
      newEx = new ModelInternalException(e);
    }
    else
    {
      newEx = new ModelInternalException(18350, (Exception)e);
    }
    throw newEx;
  }

  /**
   * Passes if either the plain edit lock or the enactment edit lock is held. Every failure,
   * including a failed proxy connect, is reported as 18313.
   */
  private void assertEditMode () throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.assertEditMode");
    try
    {
      assertConnectedToProxy();
      // raises error if not in edit mode.
      if (!_piProxy.isLockedForEdit(null) && !_piProxy.isLockedForEnactmentEdit())
      {
        ModelInternalException sof = new ModelInternalException(18313);
        Log.println (0, "ProcessInstanceImpl.assertEditMode: " + sof);
        throw sof;
      }
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(18313,e);
      Log.println (0, "ProcessInstanceImpl.assertEditMode: " + sof);
      throw sof;
    }
  }

  /**
   * Requires the structural edit lock specifically; the enactment lock is not enough. Every
   * failure is reported as 18313.
   */
  private void assertStructuralEditMode () throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.assertStructuralEditMode");
    try
    {
      assertConnectedToProxy();
      // raises error if not in edit mode.
      if (!_piProxy.isInStructuralEditMode(null))
      {
        ModelInternalException sof = new ModelInternalException(18313);
        Log.println (0, "ProcessInstanceImpl.assertStructuralEditMode: " + sof);
        throw sof;
      }
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(18313, e);
      Log.println (0, "ProcessInstanceImpl.assertStructuralEditMode: " + sof);
      throw sof;
    }
  }

  /**
   * Logs at level 0 with the instance id. Callers then return a sentinel value instead of
   * throwing.
   */
  private void swallowException(Exception e, String context)
  {
    Log.println (2, "ProcessInstanceImpl.swallowException");
    Log.println (0, "ProcessInstanceImpl."+context+": (" + _piId + ") " + e);
  }

  /**
   * Asserts that we have obtained the proxy reference.
   */
  private void assertConnectedToProxy() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.assertConnectedToProxy");
    try
    {
      if (_piProxy == null)
      {
        _piProxy = _wfSession.getProcessInstance(_piId);
        // Reset the "cache" whenever the proxy reference is reinitialized.
        fireEvent(2017, this, 2);
        initListNtfxObjectFields();
      }
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.assertConnectedToProxy: " + sof);
      throw sof;
    }
  }

  private void initListNtfxObjectFields () {
    Log.println (2, "ProcessInstanceImpl.initListNtfxObjectFields");
    _name= null;
    _initiator= null;
    _state=-1;
    _priority=-1;
    _createdTime=-1;
    _parentId=-99;
    _completedTime=-1;
    _title=null;
    _planName=null;
	_planIdentifier=null;
	_planId=-1;
    _description=null;
    _isArchived=false; 
  }

  ProcessInstanceProxy getProxy() throws ModelException
  {
    assertConnectedToProxy();
    return _piProxy;
  }

  /**
   * Fetches the full server struct on every call; nothing is cached locally. Failures are wrapped
   * as ModelInternalException.
   */
  public ProcessInstanceStruct getStruct() throws ModelException
  {
    try
    {
      assertConnectedToProxy();
      ProcessInstanceStruct pis = _piProxy.getAllDetails();
      return pis;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.getStruct: " + sof);
      throw sof;
    }
  }

  /**
   * Returns whether this enactable object has been locked for the session
   * of the interrogating client.
   * @return - boolean value - true if object is in edit mode.
   *
   */
  public boolean isInEditMode ()
  {
    Log.println (2, "ProcessInstanceImpl.isInEditMode");
    try
    {
      return isInEditModeE();
    }
    catch (Exception e)
    {
      swallowException(e, "isInEditMode");
      return false;
    }
  }

  /**
   * Returns whether this enactable object has been locked for the session
   * of the interrogating client.
   * @return - boolean value - true if object is in edit mode.
   *
   */
  private boolean isInEditModeE () throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.isInEditModeE");
    try
    {
      assertConnectedToProxy();
      return _piProxy.isLockedForEnactmentEdit();
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.isInEditModeE: " + sof);
      throw sof;
    }
  }

  /**
   * Returns whether this enactable object has been locked for the session
   * of the interrogating client for structural editing.
   * @return - boolean value - true if object is in edit mode.
   *
   */
  public boolean isInStructuralEditMode ()
  {
    Log.println (2, "ProcessInstanceImpl.isInStructuralEditMode");
    try
    {
      return isInStructuralEditModeE();
    }
    catch (Exception e)
    {
      swallowException(e, "isInStructuralEditMode");
      return false;
    }
  }

  /**
   * Returns whether this enactable object has been locked for the session
   * of the interrogating client.
   * @return - boolean value - true if object is in edit mode.
   *
   */
  public boolean isInStructuralEditModeE () throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.isInStructuralEditModeE");
    try
    {
      assertConnectedToProxy();
      return _piProxy.isInStructuralEditMode(null);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.isInStructuralEditModeE: " + sof);
      throw sof;
    }
  }

  /**
   * Puts this enactable object into a state in which is can be structurally
   * modified.
   */
  public void startStructuralEdit() throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.startStructuralEdit");
    try
    {
      assertConnectedToProxy();
      _piProxy.edit();
      fireEvent(2017, this, 2);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.startStructuralEdit: " + sof);
      throw sof;
    }
  }

  /**
   * Commits the structural modifications made to this enactable object.
   */
  public void commitStructuralEdit() throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.commitStructuralEdit");
    try
    {
      assertConnectedToProxy();

      // Check process instance size
      ProcInstanceSizeCalculator calc = new ProcInstanceSizeCalculator(_wfSession);
      // The limit 4194304 bytes equals 4 * 1024 * 1024, i.e. 4 MiB. The commit is refused before
      // it reaches the server when the calculated size exceeds it.
      long actSize = ProcInstanceSizeCalculator.sizeOfProcessInstance(this);
      if (actSize > 4194304L)
      {
        // Parameter 0 carries the actual size and parameter 1 carries the limit, for the error
        // message.
        ModelInternalException sof = new ModelInternalException(18045);
		sof.setParam (0, Long.toString(actSize));
		sof.setParam (1, Long.toString(4194304L));
        Log.println (0, "ProcessInstanceImpl: commitStructuralEdit: " + sof);
        throw sof;
      }
      
      _piProxy.commit();
      // The refresh event is fired only after the commit succeeds; a failed commit does not fire
      // it.
      fireEvent(2017, this, 2);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.commitStructuralEdit: " + sof);
      throw sof;
    }
  }

  /**
   * A method to end a structural edit session and to ensures that no
   * modifications that have been made are used.
   */
  public void cancelStructuralEdit() throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.cancelStructuralEdit");
    try
    {
      assertConnectedToProxy();
      _piProxy.cancel();
      fireEvent(2017, this, 2);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.cancelStructuralEdit: " + sof);
      throw sof;
    }
  }

  public ProcessMigrationResult commitMulipleEdit(long[] ids, boolean markAsError) throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.commitMulipleEdit");
    try
    {
      assertConnectedToProxy();
      ProcessMigrationResult res = _piProxy.commitMulipleEdit(ids, markAsError);
      fireEvent(2017, this, 2);
      return res;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.commitMulipleEdit: " + sof);
      throw sof;
    }
  }

  public long getId()
  {
    Log.println (2, "ProcessInstanceImpl.getId");
    return _piId;
  }

  /**
   * Uses the cached list value while one is present; otherwise it reads the label from the server
   * struct. It returns null on any failure.
   */
  public String getName() {
    Log.println (2, "ProcessInstanceImpl.getName");
    if (_name!=null)
      return _name;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.label;
    }
    catch (Exception e)
    {
      swallowException(e, "getName");
      return null;
    }
  }

  public synchronized String getInitiator() {
    Log.println (2, "ProcessInstanceImpl.getInitiator");
    if (_initiator!=null)
      return _initiator;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.initiator;
    }
    catch (Exception e)
    {
      swallowException(e, "getInitiator");
      return null;
    }
  }

  /**
   * -1 doubles as the "not cached" marker and the failure value. A real state of -1 would
   * therefore always trigger a server fetch.
   */
  public synchronized int getState() {
    Log.println (2, "ProcessInstanceImpl.getState");
    if (_state!=-1)
      return _state;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.state;
    }
    catch (Exception e)
    {
      swallowException(e, "getState");
      return -1;
    }
  }

  public synchronized int getPriority() {
    Log.println (2, "ProcessInstanceImpl.getPriority");
    if (_priority!=-1)
      return _priority;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.priority;
    }
    catch (Exception e)
    {
      swallowException(e, "getPriority");
      return -1;
    }
  }

  public int getProcessPriority() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getProcessPriority");
    return getPriority();
  }

  public synchronized long getCreationTime() {
    Log.println (2, "ProcessInstanceImpl.getCreationTime");
    if (_createdTime!=-1)
      return _createdTime;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.createdTime;
    }
    catch (Exception e)
    {
      swallowException(e, "getCreationTime");
      return -1;
    }
  }

  /**
   * An archived instance's list row (filter 16) supplies the closed time; otherwise the server is
   * asked.
   */
  public synchronized long getClosedTime() {
    Log.println (2, "ProcessInstanceImpl.getClosedTime");
    if (_isArchived) return _completedTime;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.closedTime;
    }
    catch (Exception e)
    {
      swallowException(e, "getClosedTime");
      return -1;
    }
  }

  /**
   * The -1 returned on failure is distinct from the -99 "not cached" marker.
   */
  public long getParentProcessId()
  {
    Log.println (2, "ProcessInstanceImpl.getParentProcessId");
    if (_parentId!=(long)-99)
      return _parentId;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.parentId;
    }
    catch (Exception e)
    {
      swallowException(e, "getParentProcessId");
      return -1;
    }
  }

  /**
   * Unlike most getters here, this one propagates errors instead of swallowing them.
   */
  public String getParentProcessURI() throws ModelException {
    Log.println (2, "ProcessInstanceImpl.getParentProcessURI");
    ProcessInstanceStruct pis = getStruct();
    return pis.parentProcessURI;
  }

  public String getTitle()
  {
    Log.println (2, "ProcessInstanceImpl.getTitle");
    if (_title!=null)
      return _title;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.title;
    }
    catch (Exception e)
    {
      swallowException(e, "getTitle");
      return null;
    }

  }

  public synchronized String getPlanName()
  {
    Log.println (2, "ProcessInstanceImpl.getPlanName");
    try
    {
      return getInitialName();
    }
    catch (Exception e)
    {
      swallowException(e, "getPlanName");
      return null;
    }
  }

  /**
   * Returns the name of the Plan that the process was initiated from
   *
   * @return String - name of plan
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public String getInitialName() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getInitialName");
    if (_planName != null)
      return _planName;
    return getPlan().getName();
  }



  public String getDescription()
  {
    Log.println (2, "ProcessInstanceImpl.getDescription");
    if (_description!=null)
      return _description;
    try
    {
      ProcessInstanceStruct pis = getStruct();
      return pis.description;
    }
    catch (Exception e)
    {
      swallowException(e, "getDescription");
      return null;
    }
  }



  /**
   * When the server option ValidateProcessNameLength is "true", the name is validated and cut to
   * 30 characters; for example, a 40-character name keeps its first 30. The change is sent only
   * while an edit or structural edit lock is held; otherwise it is silently ignored. Errors are
   * logged and swallowed.
   */
  public void setName(String name)
  {
    Log.println (2, "ProcessInstanceImpl.setName");
    try {
      // Only ModelException is caught here. If getServerOption fails with anything else, or a null
      // name reaches length(), the exception escapes to the caller.
      if (_wfSession.getServerOption("ValidateProcessNameLength").equalsIgnoreCase("true")) {
        PlanImpl.validateName(name, false);
        if (name.length() > 30) { 
          name = name.substring (0,30);
        }
      }
    } catch (ModelException me) {
      // The wrapped exception is built but not thrown. A validation failure simply leaves the name
      // unchanged.
      ModelInternalException sof = new ModelInternalException(19508, me);
      Log.println (0, "ProcessInstanceImpl.setName: " + sof);
      return;
    }
    try
    {
      if (isInEditMode() || isInStructuralEditMode()) {
        // The struct is cloned before it is modified, so the struct returned by the proxy is not
        // mutated.
        ProcessInstanceStruct pis = getStruct().cloneStruct();
        pis.label = name;
        _piProxy.modifyProcessInstanceValues(pis);
      }
    }
    catch (Exception e)
    {
      swallowException(e, "setName");
    }
  }

  /**
   * A null description is ignored. Longer values are cut to 256 characters. The update needs an
   * edit or structural edit lock and is silently skipped without one.
   */
  public void setDescription(String description)
  {
    Log.println (2, "ProcessInstanceImpl.setDescription");
    try
    {
      if (isInEditMode() || isInStructuralEditMode()) {
        if (description != null) { 
          // Reset as required.
          if (description.length() > 256) { 
            description = description.substring (0,256);
          }

  
          // Build a struct to pass to the server.
          ProcessInstanceStruct pis = getStruct().cloneStruct();
          pis.description = description;
          _piProxy.modifyProcessInstanceValues(pis);
        }
      }
    }
    catch (Exception e)
    {
      swallowException(e, "setDescription");
    }
  }

  /**
   * A null title is ignored. Longer values are cut to 80 characters. The update needs an edit or
   * structural edit lock and is silently skipped without one.
   */
  public void setTitle(String title)
  {
    Log.println (2, "ProcessInstanceImpl.setTitle");
    try
    {
      if (isInEditMode() || isInStructuralEditMode()) {
        if (title != null) { 
          // Reset as required.
          if (title.length() > 80) { 
            title = title.substring (0,80);
          }
  
          // Build a struct to pass to the server.
          ProcessInstanceStruct pis = getStruct().cloneStruct();
          pis.title = title;
          _piProxy.modifyProcessInstanceValues(pis);
        }
      }
    }
    catch (Exception e)
    {
      swallowException(e, "setDescription");
    }
  }

  /**
   * Adds an observer to the process.
   *
   * @return void
   *
   * @param observerKey -  the key of the observer
   * @param protocol - the type of protocol to be used for notification
   *
   * @exception ModelException
   *
   */
  public void addObserver(String observerKey, int protocol) throws ModelException {
    Log.println (2, "ProcessInstanceImpl.addObserver");

    try {
      // First Format the key.
      if(protocol==WFObjectFactory.PROTOCOL_ASAP)
        observerKey = "asap:" + observerKey;
      else if(protocol==WFObjectFactory.PROTOCOL_SWAP)
        observerKey = "swap:" + observerKey;
      else
      {
        // return an exception here
        ModelInternalException sof = new ModelInternalException(10225);
        sof.setParam (0, protocol );
        throw sof;
      }

      if (isInEditMode() || isInStructuralEditMode()) {

        // Build a struct to pass to the server.
        ProcessInstanceStruct pis = getStruct().cloneStruct();
        pis.parentProcessURI = (pis.parentProcessURI == null ? "" : pis.parentProcessURI) + observerKey;
        _piProxy.modifyProcessInstanceValues(pis);
      }
      else
      {
       throw new ModelInternalException(18313);
      }
    }
    catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(10226);
      Log.println (0, "ProcessInstanceImpl.addObserver: " + sof);
      throw sof;
    }
  }






  /**
   * Removes the observer having the given key.
   *
   * @return void
   *
   * @param observerKey -  the key of the observer
   * @param protocol - the type of protocol to be used in notification
   *
   * @exception ModelException
   *
   */
  public void removeObserver(String observerKey, int protocol) throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.removeObserver");

    try {
      String oKeyASAP = "asap:" + observerKey;
      String oKeySWAP = "swap:" + observerKey;

      if (isInEditMode() || isInStructuralEditMode()) {

        // Build a struct to pass to the server.
        ProcessInstanceStruct pis = getStruct();
        String parentProcessURI = pis.parentProcessURI;

        // Use the protocol to remove.
        if ((protocol == WFObjectFactory.PROTOCOL_ASAP) || (protocol == 0)) {
          parentProcessURI = removeSubstring(parentProcessURI, oKeyASAP);

        }
        if ((protocol == WFObjectFactory.PROTOCOL_SWAP) || (protocol == 0)) {
          parentProcessURI = removeSubstring (parentProcessURI, oKeySWAP);
        }

        // Now see whether anything actually changed...
        if (!parentProcessURI.equals(pis.parentProcessURI)) {
          pis = pis.cloneStruct();
          pis.parentProcessURI = parentProcessURI;
          _piProxy.modifyProcessInstanceValues(pis);
        }
      } else {
        throw new ModelInternalException(18313);
      }
    }
    catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(10227);
      Log.println (0, "ProcessInstanceImpl.removeObserver: " + sof);
      throw sof;
    }
  }


  /**
   * Internal routine to remove a substring from a string.
   *
   */
  private String removeSubstring(String string, String key) {
    // Check to ensure that strings exist and have some content!
    if ((string == null) || (key == null) || (key.length() == 0)) {
      return string;
    }

    String retVal = "";
    int pos = string.indexOf(key);

    // If there isn't even one, then just return the original String, no change.
    if (pos == -1) {
      retVal = string;

      // The key is at the start. If the key is the whole string, then return empty String.
      // If not, then cut off the beginning, including the key.
    } else if (pos == 0) {
      if (string.length() == key.length()) {
        // It is all substring.
        retVal = "";
      } else {
        retVal = string.substring(pos+key.length());
      }

      // Otherwise keep the first part, cut the unwanted key, and concatenate.
    } else {
      retVal = string.substring(0,pos);
      // If there is anything left, then concatinate. Else it is all substring (and all done).
      if (pos+key.length() != string.length()) {
        retVal += string.substring(pos+key.length());
      }
    }

    return retVal;
  }






  /**
   * Checks whether the process instance is locked for editing.
   *
   * @return boolean whether process is being edited.
   *
   * @exception WFInternalException wrapping any Remote or Server exception
   *
   */
  public boolean isLockedForEdit() throws WFInternalException, WFServerException
  {
    Log.println (2, "ProcessInstanceImpl.isLockedForEdit");
    try
    {
      assertConnectedToProxy();
      return _piProxy.isLockedForEdit(null);
    }
    catch (Exception e)
    {
      throw new WFInternalException(e);
    }
  }

  /**
   * This routine is used by the client to start a process instance.
   * @return void
   */
  public void start() throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.start");
    try
    {
      assertConnectedToProxy();
      _piProxy.start();
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.start: " + sof);
      throw sof;
    }
  }

  /**
   * This routine is used by the client to abort a process instance.
   * @return void
   */
  public void abort() throws WFServerException,WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.abort");
    try
    {
      assertConnectedToProxy();
      _piProxy.abort();
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.abort: " + sof);
      throw sof;
    }
  }

  /**
   * This routine is used by the client to suspend a process instance.
   * @return void
   */
  public void suspend() throws WFServerException,WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.suspend");
    try
    {
      assertConnectedToProxy();
      _piProxy.suspend();
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.suspend: " + sof);
      throw sof;
    }
  }

  /**
   * This routine is used by the client to resume a process instance.
   * NB: An exception is thrown if the process is not in the suspended state.
   * @return void
   */
  public void resume() throws WFServerException,WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.resume");
    try
    {
      assertConnectedToProxy();
      // getState uses the cached value when there is one. After the proxy connect above it has
      // been reset, so it reads the live state.
      if ( getState() != 12 )
      {
        ModelInternalException sof = new ModelInternalException(10036);
        Log.println (0, "ProcessInstanceImpl.resume: " + sof);
        throw sof;
      }
      _piProxy.resume();
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.resume: " + sof);
      throw sof;
    }
  }

  /**
   * This routine is used by the client to register a ProcessInstanceListener
   * interface.
   * @param listener - ProcessInstanceListener
   * @return void
   */
  public void addProcessInstanceListener (
                     ProcessInstanceListener listener )
                     throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.addProcessInstanceListener");
    try
    {
      assertConnectedToProxy();
      _piProxy.addProcessInstanceListener(listener, this,
                     (WFSession) _wfSession );
      fireEvent(2017, this, 2);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.addProcessInstanceListener: " + sof);
      throw sof;
    }
  }

  /**
   * This routine is used by the client to unregister a ProcessInstanceListener
   * interface that was previously registered using the AddProcessInstanceListener
   * method.
   * @param listener - ProcessInstanceListener
   * @return void
   */
  public void removeProcessInstanceListener (
                ProcessInstanceListener listener )
                throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.removeProcessInstanceListener");
    try
    {
      assertConnectedToProxy();
      _piProxy.removeProcessInstanceListener(this, listener);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.removeProcessInstanceListener: " + sof);
      throw sof;
    }
  }


  /**
   * Add a new node instance to the process instance.
   * @param name
   *              The name of the node instance to add.
   * @param nodeType
   *              The type of node instance.
   * @return Return the newly created NodeInstance.
   */
  public NodeInstance addNodeInstance(String name, int nodeType)
    throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.addNodeInstance");

    NodeInstance ni = null;
    try
    {
      try
      {
        NodeImpl.validateNodeName(name);
        NodeImpl.validateNodeType(nodeType);
      }
      catch (Exception e)
      {
        // catches the ModelExceptions and converts to ModelInternalException
        ModelInternalException sof = new ModelInternalException(19508,e);
        Log.println (0, "ProcessInstanceImpl.addNodeInstance: " + sof);
        throw sof;
      }

      assertConnectedToProxy();
      ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
      ads.label = name;
      ads.activityTypeId = nodeType;
      ads.privateData = NodeImpl.getDefaultPrivateData(nodeType);
      ActivityInstanceStruct ais = _piProxy.addActivity(ads);
      ni = constructNodeInstance(ais);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.addNodeInstance: " + sof);
      throw sof;
    }
    fireEvent(2001, ni, 0);
    return ni;
  }

  /**
   * Maps the server activity type id to its NodeInstance subclass. Type 3 is not in the switch, so
   * it falls to the default and raises 18065 with the type number.
   */
  NodeInstance constructNodeInstance ( ActivityInstanceStruct ais ) throws ModelInternalException
  {
    int nodeType = (int) ais.getTypeId();
    long niId = ais.getActivityInstanceId();
    NodeInstance ni = null;

    switch (nodeType)
    {
      case 0:
        ni = new StartNodeInstanceImpl (this, niId);
        break;
      case 1:
        ni = new ExitNodeInstanceImpl (this, niId);
        break;
      case 2:
        ni = new ActivityNodeInstanceImpl (this, niId);
        break;
      case 4:
        ni = new AndNodeInstanceImpl (this, niId);
        break;
      case 5:
        ni = new ConditionNodeInstanceImpl (this, niId);
        break;
      case 6:
        ni = new OrNodeInstanceImpl (this, niId);
        break;
      case 7:
        ni = new SubProcessNodeInstanceImpl (this, niId);
        break;
      case 8:
        ni = new DelayNodeInstanceImpl (this, niId);
        break;
      case 9:
        ni = new ChainedProcessNodeInstanceImpl (this, niId);
        break;
      case 10:
        ni = new VotingActivityNodeInstanceImpl(this, niId);
        break;
      case 11:
        ni = new NodeInstanceImpl(this, niId);
        break;
      default:
        // returns error
        ModelInternalException sof = new ModelInternalException(18065, Integer.toString(nodeType));
        Log.println (0, "ProcessInstanceImpl.addNodeInstance: " + sof);
        throw sof;
    }
    return ni;

  }

  /**
   * Returns all node instances of this process instance.
   */
  public NodeInstance[] getNodeInstances( )
  {
    Log.println (2, "ProcessInstanceImpl.getNodeInstances");
    try
    {
      return getMemberNodeInstances();
    }
    catch (Exception e)
    {
      swallowException(e, "getNodeInstances");
      return null;
    }
  }

  /**
   * Fetches a fresh struct and wraps every activity; the result is empty, not null, when there are
   * no activities.
   */
  public NodeInstance[] getMemberNodeInstances( ) throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getMemberNodeInstances");
    try
    {
      ProcessInstanceStruct pis = getStruct();
      int size = pis.activities.length;
      NodeInstance[] niArray = new NodeInstance[size];
      for(int i=0; i<size; i++)
      {
        niArray[i] = constructNodeInstance(pis.activities[i]);
      }
      return niArray;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.getMemberNodeInstances: " + sof);
      throw sof;
    }
  }

  /**
   * Return a NodeInst by the unique identifier.
   * @param id - long - value of unique identifier for requested NodeInstance object.
   *
   * @return NodeInstance - object representing a node instance within a process instance.
   *
   * @exception ModelException generally contain Server or Remote Exceptions.
   *
   */
  public NodeInstance getNodeInstance (
                                        long id
                                      )
                                      throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.getNodeInstance");
    try
    {
      ProcessInstanceStruct pis = getStruct();
      int size = pis.activities.length;
      for(int i=0; i<size; i++)
      {
        if (id == pis.activities[i].getActivityInstanceId())
          return constructNodeInstance(pis.activities[i]);
      }
      ModelInternalException sof = new ModelInternalException(18232, Long.toString(id));
      Log.println (0, "ProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e, 18105,Long.toString(id));
      Log.println (0, "ProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }
  }

  /**
   * Gets the activity instance in this process instance corresponding to
   * the activity definition passed in.
   * @param node         the activity definition for which the instance is sought.
   *
   * @return - the node instance corresponding to the activity definition passed in.
   *
   * @exception ModelInternalException is thrown if something goes wrong during server call.
   */
  public NodeInstance getNodeInstance (
      Node node
    )
    throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.getNodeInstance");

    if( node == null )
    {
      ModelInternalException sof = new ModelInternalException(19508);
      Log.println (0, "ProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }

    long actDefId =  node.getNodeId();
    try
    {
      ProcessInstanceStruct pis = getStruct();
      int size = pis.activities.length;
      for(int i=0; i<size; i++)
      {
        if (pis.activities[i].getActivityDefinitionId() == actDefId)
          return constructNodeInstance(pis.activities[i]);
      }
      ModelInternalException sof = new ModelInternalException(18232, Long.toString(actDefId));
      Log.println (0, "ProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e, 18105,Long.toString(actDefId));
      Log.println (0, "ProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }
  }


  /**
   * Remove a node instance from the process instance.
   * @param nodeInstanceId
   *                The id of node instance to remove.
   * @return void
   */
  public void removeNodeInstance(long nodeInstanceId)
    throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.removeNodeInstance");
    NodeInstance ni = null;
    try
    {
      assertConnectedToProxy();
      ni = getNodeInstance(nodeInstanceId);
      _piProxy.deleteActivity(nodeInstanceId);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.removeNodeInstance: " + sof);
      throw sof;
    }
    fireEvent(2003, ni, 0);
  }

  /**
   * Add a arrow instance to the process instance.
   * @param arrowInstanceName
   *                Name of the arrow instance to be added.
   * @param sourceNodeInstance
   *                Source node instance of the arrow instance to be added.
   * @param targetNodeInstance
   *                Target node instance of the arrow instance to be added.
   * @return Newly added arrow instance.
   */
  public ArrowInstance addArrowInstance(String arrowInstanceName,
                                        NodeInstance sourceNodeInstance,
                                        NodeInstance targetNodeInstance)
    throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.addArrowInstance");

        if (sourceNodeInstance == null || targetNodeInstance == null) throw new ModelInternalException(19508);
        ArrowInstanceImpl ai = null;
        try
        {
          try
          {
            ArrowImpl.validateArrowName(arrowInstanceName);
          }
          catch (Exception e)
          {
            ModelException sof = new ModelException(19508,e);
            Log.println (0, "ProcessInstanceImpl.addArrowInstance: " + sof);
            throw sof;
          }

          assertConnectedToProxy();
          ArrowDefinitionStruct ads = new ArrowDefinitionStruct();
          ads.label = arrowInstanceName;
          // The arrow is defined by the node ids of the two endpoints, not by their instance ids.
          ads.srcActivityDefinitionId =  sourceNodeInstance.getNodeId();
          ads.targetActivityDefinitionId = targetNodeInstance.getNodeId();
          ArrowInstanceStruct ais = _piProxy.addArrow(ads);

          if(sourceNodeInstance.supportConditionSpec())
            ((NodeInstanceImpl) sourceNodeInstance).addBranchSpecForArrow(arrowInstanceName);
          if(sourceNodeInstance.supportVoting())
            ((NodeInstanceImpl) sourceNodeInstance).addVotingRuleForArrow(arrowInstanceName);

          ai = new ArrowInstanceImpl(this, ais.arrowInstanceId);
        }
        catch (Exception ex)
        {
          ModelException sof = new ModelException(18219, (Exception) ex);
          Log.println (0, "ProcessInstanceImpl.addArrowInstance: " + sof);
          throw sof;
        }

        fireEvent(2012, ai, 1);

          return ai;
  }

  /**
   * Same as the three-argument overload, but it also validates the arrow type. It does not check
   * for null endpoints, so a null node throws NullPointerException, reported as 18219. The type is
   * validated but never copied into the definition.
   */
  public ArrowInstance addArrowInstance(  String arrowInstanceName,
                                          int arrowInstanceType,
                                          NodeInstance sourceNodeInstance,
                                          NodeInstance targetNodeInstance)
    throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.addArrowInstance");

    ArrowInstanceImpl ai = null;
    try
    {
      try
      {
        ArrowImpl.validateArrowName(arrowInstanceName);
        ArrowImpl.validateArrowType(arrowInstanceType);
      }
      catch (Exception e)
      {
        ModelInternalException sof = new ModelInternalException(19508, e);
        Log.println (0, "ProcessInstanceImpl.addArrowInstance: " + sof);
        throw sof;
      }

      assertConnectedToProxy();
      ArrowDefinitionStruct ads = new ArrowDefinitionStruct();
      ads.label = arrowInstanceName;
      ads.srcActivityDefinitionId =  sourceNodeInstance.getNodeId();
      ads.targetActivityDefinitionId = targetNodeInstance.getNodeId();
      ArrowInstanceStruct ais = _piProxy.addArrow(ads);

      if(sourceNodeInstance.supportConditionSpec())
        ((NodeInstanceImpl) sourceNodeInstance).addBranchSpecForArrow(arrowInstanceName);
      if(sourceNodeInstance.supportVoting())
        ((NodeInstanceImpl) sourceNodeInstance).addVotingRuleForArrow(arrowInstanceName);

      ai = new ArrowInstanceImpl(this, ais.arrowInstanceId);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(18219, e);
      Log.println (0, "ProcessInstanceImpl.addArrowInstance: " + sof);
      throw sof;
    }

    fireEvent(2012, ai, 1);


    return ai;
  }

  /**
   * Returns null rather than throwing when the id is not found or the server call fails.
   */
  public ArrowInstance getArrowInstance( long arrowInstanceId)
  {
    Log.println (2, "ProcessInstanceImpl.getArrowInstance");
    try
    {
      assertConnectedToProxy();
      ProcessInstanceStruct pis = _piProxy.getAllDetails();
      int last = pis.arrows.length;
      for(int i=0; i<last; i++)
      {
        if (pis.arrows[i].arrowInstanceId == arrowInstanceId)
        {
          return new ArrowInstanceImpl(this, arrowInstanceId);
        }
      }
      ModelInternalException sof = new ModelInternalException(18222, Long.toString(arrowInstanceId));
      Log.println (0, "ProcessInstanceImpl.getArrowInstance: " + sof);
      throw sof;
    }
    catch (Exception e)
    {
      swallowException(e, "getArrowInstance");
      return null;
    }
  }


  /**
   * Returns the arrow instances of this process instance.
   *
   */
  public synchronized ArrowInstance[] getArrowInstances()
  {
    Log.println (2, "ProcessInstanceImpl.getArrowInstances");
    try
    {
      return getMemberArrowInstances();
    }
    catch (Exception e)
    {
      swallowException(e, "getArrowInstances");
      return null;
    }
  }

  public ArrowInstance[] getMemberArrowInstances() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getMemberArrowInstances");
    try
    {
      assertConnectedToProxy();
      ProcessInstanceStruct pis = _piProxy.getAllDetails();
      int size = pis.arrows.length;
      ArrowInstance[] arrowInstanceArray = new ArrowInstanceImpl[size];
      for(int i=0; i<size; i++)
      {
        arrowInstanceArray[i] = new ArrowInstanceImpl(this, pis.arrows[i].arrowInstanceId);
      }
      return arrowInstanceArray;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.getMemberArrowInstances: " + sof);
      throw sof;
    }
  }


  /**
   * Remove a arrow instance from the process instance.
   * @param arrowInstanceId
   *                Unique id of the arrow instance to be removed.
   * @return void
   */
  public void removeArrowInstance( long arrowInstanceId )
    throws WFInternalException, WFServerException, ModelInternalException{
    Log.println (2, "ProcessInstanceImpl.removeArrowInstance");
    try
    {
      assertConnectedToProxy();
      ArrowInstance ai = getArrowInstance(arrowInstanceId);
      String arrowInstanceName = ai.getName();
      NodeInstance sourceNodeInstance = ai.getSourceNodeInstance();
      _piProxy.deleteArrow(arrowInstanceId);

      if(sourceNodeInstance.supportConditionSpec())
        ((NodeInstanceImpl) sourceNodeInstance).deleteBranchSpecForArrow(arrowInstanceName);
      if(sourceNodeInstance.supportVoting())
        ((NodeInstanceImpl) sourceNodeInstance).deleteVotingRuleForArrow(arrowInstanceName);

      fireEvent(2014,ai, 1);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.removeArrowInstance: " + sof);
      throw sof;
    }
  }

  /**
   * Returns a list of arrow instances in the plan that target the given node instance.
   *
   * @return ArrowInstance[] - An array of zero or more arrow instance objects.
   *
   * @exception ModelException generally contain Server or Remote Exceptions.
   *
   */
  public ArrowInstance[] getInArrowInstances(
                                              long nodeInstanceId
                                            )
                                            throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getInArrowInstances");

    try
    {
      assertConnectedToProxy();
      ProcessInstanceStruct pis = _piProxy.getAllDetails();
      ArrowInstanceStruct[] arrows = pis.arrows;
      int size = arrows.length;

      // find the incoming nodes
      int incomingCount = 0;
      for(int j=0; j<size; j++)
      {
        if (nodeInstanceId == arrows[j].targetActivityInstanceId)
          incomingCount++;
      }

      // add the incoming nodes to the array
      ArrowInstance[] aiArray = new ArrowInstance[incomingCount];
      incomingCount = 0;
      for(int j=0; j<size; j++)
      {
        if (nodeInstanceId == arrows[j].targetActivityInstanceId)
        {
          aiArray[incomingCount] = new ArrowInstanceImpl(this, arrows[j].arrowInstanceId );
          incomingCount++;
        }
      }
      return aiArray;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.getInArrowInstances: " + sof);
      throw sof;
    }
  }


  /**
   * Returns a list of arrow instances in the plan that originate from the given node instance.
   *
   * @return ArrowInstance[] - An array of zero or more arrow instance objects.
   *
   * @exception ModelException generally contain Server or Remote Exceptions.
   *
   */
  public ArrowInstance[] getOutArrowInstances(
                                             long nodeInstanceId
                                            )throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getOutArrowInstances");
    try
    {
      assertConnectedToProxy();
      ProcessInstanceStruct pis = _piProxy.getAllDetails();
      ArrowInstanceStruct[] arrows = pis.arrows;
      int size = arrows.length;

      // find the outgoing nodes
      int outGoingCount = 0;
      for(int j=0; j<size; j++)
      {
        if (nodeInstanceId == arrows[j].srcActivityInstanceId)
          outGoingCount++;
      }
      // add the outgoing nodes to the array
      ArrowInstance[] aiArray = new ArrowInstance[outGoingCount];
      outGoingCount = 0;
      for(int j=0; j<size; j++)
      {
        if (nodeInstanceId == arrows[j].srcActivityInstanceId)
        {
          aiArray[outGoingCount]= new ArrowInstanceImpl(this, arrows[j].arrowInstanceId);
          outGoingCount++;
        }
      }
      return aiArray;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.getOutArrowInstances: " + sof);
      throw sof;
    }
  }

  /**
   * Adds a new attachment for the process instance with the specified name and path.
   * @param String name - name of attachment.
   * @param String path - path to the file.
   *
   * @exception ModelException is thrown if a server Exception occurs.
   */
  public AttachmentRef addAttachment (String name, String path)
  throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.addAttachment");
    if(name==null || path==null)
    {
      ModelInternalException sof = new ModelInternalException(19508);
      Log.println (0, "ProcessInstanceImpl.addAttachment: " + sof);
      throw sof;
    }

    if ( name != null && name.length() > 30 )
    {
      ModelInternalException sof = new ModelInternalException(18043);
      sof.setParam (0, "Attachment name");
      sof.setParam (1, name);
      sof.setParam (2, Integer.toString(30));
      Log.println (0, "ProcessInstanceImpl.addAttachment: " + sof);
      throw sof;
    }

    if ( path != null && path.length() > 2048 )
    {
      ModelInternalException sof = new ModelInternalException(18043);
      sof.setParam (0, "Attachment path");
      sof.setParam (1, path);
      sof.setParam (2, Integer.toString(2048));
      Log.println (0, "ProcessInstanceImpl.addAttachment: " + sof);
      throw sof;
    }
    try
    {
      assertConnectedToProxy();
      _piProxy.addAttachment(name, path);
      fireEvent(2020, this, 2);
      // The returned ref is built from the arguments, not read back from the server.
      return new AttachmentRefImpl (name, path);
    }
    catch(Exception e)
    {
      wrapAndThrow (e);
      return null;
    }
  }

    /**
     * Returns an <code>AttachmentRef</code> object that represents the
     * attachment with the specified name.
     * An exception is thrown if the attachment does not exist.
     * @param attachmentName Name of the attachment to be returned
     */
  public synchronized AttachmentRef getAttachment(String attachmentName) throws ModelInternalException
    {
      Log.println (2, "ProcessInstanceImpl.getAttachment");

      if (attachmentName == null) throw new ModelInternalException(19508);

      try
      {
        assertConnectedToProxy();
        NameValueStruct[] attachmentNvs = _piProxy.getAttachments();
        int size = attachmentNvs.length;
        for(int i=0; i<size; i++)
        {
          if (attachmentName.equals(attachmentNvs[i].name))
            return new AttachmentRefImpl (attachmentNvs[i].name, attachmentNvs[i].ve.value);
        }
        ModelInternalException sof = new ModelInternalException(18309, attachmentName);
        Log.println (0, "ProcessInstanceImpl.getAttachment: " + sof);
        throw sof;
      }
      catch(Exception e)
      {
        ModelInternalException sof = new ModelInternalException(e, 18213, attachmentName);
        Log.println (0, "ProcessInstanceImpl.getAttachment: " + sof);
        throw sof;
      }
    }

/**
   * Returns the collection of attachments associated with this process as an array
   */
  public synchronized AttachmentRef[] getAttachments()
  {
    Log.println (2, "ProcessInstanceImpl.getAttachments");
    try
    {
      return getProcessAttachments();
    }
    catch (Exception e)
    {
      swallowException(e, "getAttachments");
      return new AttachmentRef[0];
    }
  }

  public AttachmentRef[] getProcessAttachments() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getProcessAttachments");
    try
    {
      assertConnectedToProxy();
      NameValueStruct[] attachmentNvs = _piProxy.getAttachments();
      int size = attachmentNvs.length;
      AttachmentRef[] attachments = new AttachmentRef[size];
      for(int i=0; i<size; i++)
      {
        attachments[i] = new AttachmentRefImpl (attachmentNvs[i].name, attachmentNvs[i].ve.value);
      }
      return attachments;
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.getProcessAttachments: " + sof);
      throw sof;
    }
  }


  /**
   * Removes the attachment from the process.
   * The attachment is removed based on its name - hence it is required that attachment names must be unique.
   * @param attachmentName - the name of the attachment.
   * @return void.
   * @exception ModelException is thrown if a server Exception occurs.
   */
  public synchronized void removeAttachment( String attachmentName )
  throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.removeAttachment");
    if ( attachmentName == null ) throw new ModelInternalException ( 19508 );

    try
    {
      assertConnectedToProxy();
      _piProxy.deleteAttachment(attachmentName);
      fireEvent(2021, this, 2);
    }
    catch(Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.removeAttachment: " + sof);
      throw sof;
    }
  }

   public synchronized void setAttachments(AttachmentRef[] attachments)
    throws WFInternalException, WFServerException, ModelInternalException
   {

     Log.println (2, "ProcessInstanceImpl.setAttachments");
     try
     {
       if(attachments==null)
       {
         // return an exception here
         ModelInternalException sof = new ModelInternalException(19508, "none found");
         Log.println (0, "ProcessInstanceImpl.setAttachments: " + sof);
         throw sof;
       }

       for(int i=0; i<attachments.length; i++)
       {
         if ( attachments[i] == null ) throw new ModelInternalException ( 19508 );
       }

       assertConnectedToProxy();
       // Remove existing attachments
       AttachmentRef[] attArray = getAttachments();
       int count = attArray.length;
         for(int i=0; i<count; i++)
         {
              removeAttachment(attArray[i].getName());
         }
       // Add new attachments.
       count = attachments.length;
       for(int i=0; i<count; i++)
       {
         _piProxy.addAttachment(attachments[i].getName(), attachments[i].getPath());
       }

       fireEvent(2022, this, 2);
     }
     catch (Exception e )
     {
       wrapAndThrow( e );
     }
   }

  /**
   * Adds a new form for this Node with the specified name and path.
   * @param String name - name of form.
   * @param String path - path to the form.
   * @param NodeInstance - node on which to add the form.

   * @return FormRef - reference to the form  added  to the process instance's model

   * @exception ModelException is thrown if a server Exception occurs.
   */
   public FormRef addForm(String name, String path, NodeInstance node)
   throws WFServerException, WFInternalException, ModelInternalException
   {
      Log.println (2, "ProcessInstanceImpl.addForm");

      try
      {
        assertStructuralEditMode();

        if(name==null || path==null || node==null)
        {
          ModelInternalException sof = new ModelInternalException(19508,name+","+path+","+node);
          Log.println (0, "ProcessInstanceImpl.addForm: " + sof);
          throw sof;
        }

        if ( name != null && name.length() > 30 )
        {
          ModelInternalException sof = new ModelInternalException(18043);
          sof.setParam (0, "Form name");
          sof.setParam (1, name);
          sof.setParam (2, Integer.toString(30));
          Log.println (0, "ProcessInstanceImpl.addForm: " + sof);
          throw sof;
        }

	        if ( path != null && path.length() > 2048 && isValidateFormPathLength() )
	        {
	          ModelInternalException sof = new ModelInternalException(18043);
	          sof.setParam (0, "Form path");
	          sof.setParam (1, path);
	          sof.setParam (2, Integer.toString(2048));
	          Log.println (0, "ProcessInstanceImpl.addForm: " + sof);
	          throw sof;
	        }
          NodeInstance nodeInstance = null;
          // This instance is built but never read; the form list is written through the node id.
          nodeInstance = new NodeInstanceImpl(this, node.getNodeInstanceId());


        if(!node.supportForm())
        {
          ModelInternalException sof = new ModelInternalException(18036, node.getName()+" does not support forms");
          Log.println (0, "ProcessInstanceImpl.addForm: " + sof);
          throw sof;
        }

        FormRef[] tmpForms = node.getForms();
        int count = tmpForms.length;
        FileListPD formList = new FileListPD ();
        FileListElement element = null;
        FormRef form = null;
        for (int i = 0; i < count; i++)
        {
          form = tmpForms[i];
          element = new FileListElement ( form.getName(), form.getPath() );
          formList.addFileListElement(element);
        }
        element = new FileListElement ( name, path );

        if (formList.getFileListElement(name)!=null)
        {
          ModelInternalException sof = new ModelInternalException(18082, name);
          Log.println (0, "ProcessInstanceImpl.addForm: " + sof);
          throw sof;
        }

        formList.addFileListElement(element);

        byte[] formBytes = null;

        String str = FileListPD.convertToXML (formList);
        formBytes = str.getBytes("UTF-8");

        long nodeId = node.getNodeId();
        // The server receives the full list, not a delta, so it replaces whatever forms the node
        // had.
        _piProxy.modifyFormsList(nodeId, formBytes);

        FormRef newForm = new FormRefImpl((PlanImpl)getPlan(), nodeId, name);
        return newForm;
      }
      catch( Exception e )
      {
        wrapAndThrow(e);
        return null;
      }
    }

   /**
   * Sets forms for this process.
   * @param String array forms - array of form names and paths.

   * @param NodeInstance - node on which to add the form.

   * @return void

   * @exception ModelException is thrown if a server Exception occurs.
   */
  public void setForms( FormRef[] forms, NodeInstance node )
  throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.setForms");

    try
    {
      assertStructuralEditMode();

      if(forms==null || node==null)
      {
        ModelInternalException sof = new ModelInternalException(19508,forms+","+node);
        Log.println (0, "ProcessInstanceImpl.setForms: " + sof);
        throw sof;
      }

      for(int i=0; i<forms.length; i++)
      {
        if ( forms[i] == null || forms[i].getName() == null || forms[i].getPath() == null  )
        {
          ModelInternalException sof = new ModelInternalException(19508);
          Log.println (0, "ProcessInstanceImpl.setForms: " + sof);
          throw sof;
        }
        if ( forms[i].getName() != null && forms[i].getName().length() > 30 )
        {
          ModelInternalException sof = new ModelInternalException(18043);
          sof.setParam (0, "Form name");
          sof.setParam (1, forms[i].getName());
          sof.setParam (2, Integer.toString(30));
          Log.println (0, "ProcessInstanceImpl.setForms: " + sof);
          throw sof;
        }
        
	  	      if ( forms[i].getPath() != null && forms[i].getPath().length() > 2048 && isValidateFormPathLength() )
	          {
	            ModelInternalException sof = new ModelInternalException(18043);
	            sof.setParam (0, "Form path");
	            sof.setParam (1, forms[i].getPath());
	            sof.setParam (2, Integer.toString(2048));
	            Log.println (0, "ProcessInstanceImpl.setForms: " + sof);
	            throw sof;
	          }
      }

      NodeInstance nodeInstance = null;
      nodeInstance = new NodeInstanceImpl(this, node.getNodeInstanceId());

      int count = forms.length;
      FileListPD formList = new FileListPD ();
      FileListElement element = null;
      FormRef form = null;
      for (int i = 0; i < count; i++)
      {
        form = forms[i];
        element = new FileListElement ( form.getName(), form.getPath() );
        formList.addFileListElement(element);
      }

      byte[] formBytes = null;
      String str = FileListPD.convertToXML (formList);
      formBytes = str.getBytes("UTF-8");
      _piProxy.modifyFormsList(node.getNodeId(), formBytes);
    }
    catch( Exception e )
    {
      wrapAndThrow(e);
    }
  }

  /**
   * Removes the form from the process node.
   * The form is removed based on its name.
   * @param String form - the name of the form to be removed.
   * @param node - the node from which form to be removed.
   * @return void.
   * @exception ModelException is thrown if a server Exception occurs.
   */
  public void removeForm( String form, NodeInstance node )
  throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.removeForm");
    try
    {
      assertStructuralEditMode();

      if(form==null || node==null)
      {
        ModelInternalException sof = new ModelInternalException(19508,form+","+node);
        Log.println (0, "ProcessInstanceImpl.removeForm: " + sof);
        throw sof;
      }

      NodeInstance nodeInstance = null;
      nodeInstance = new NodeInstanceImpl(this, node.getNodeInstanceId());

      FormRef[] tmpForms = node.getForms();
      int count = tmpForms.length;
      FileListPD formList = new FileListPD ();
      FileListElement element = null;
      FormRef tmpForm = null;
      for (int i = 0; i < count; i++)
      {
        tmpForm = tmpForms[i];
        if (!tmpForm.getName().equals(form))
        {
          element = new FileListElement ( tmpForm.getName(), tmpForm.getPath() );
          if (formList.getFileListElement(element.name)==null)
            formList.addFileListElement(element);
          else
            formList.modifyFileListElement(element);
        }
      }

      byte[] formBytes = null;
      String str = FileListPD.convertToXML (formList);
      formBytes = str.getBytes("UTF-8");
      _piProxy.modifyFormsList(node.getNodeId(), formBytes);
    }
    catch(Exception e)
    {
      wrapAndThrow ( e );
    }
  }
  /**
   * Locks the process instance for editing for enactment.
   *
   * @exception ModelException is thrown if server Exception occurs.
   */
  public synchronized void startEdit()
    throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.startEdit");

    try
    {
      assertConnectedToProxy();
      _piProxy.editForEnactment();
      fireEvent(2017, this, 2);
    }
    catch (Exception e)
    {
      wrapAndThrow( e );
    }
  }

  /**
   * Commits the enactment edit of the process instance.
   * @return void
   *
   * @exception WFInternalException is thrown if server Exception occurs.
   */
  public synchronized void commitEdit()
    throws WFServerException, WFInternalException
  {
    Log.println (2, "ProcessInstanceImpl.commitEdit");

    try
    {
      assertConnectedToProxy();

      // Check process instance size
      ProcInstanceSizeCalculator calc = new ProcInstanceSizeCalculator(_wfSession);
      long actSize = ProcInstanceSizeCalculator.sizeOfProcessInstance(this);
      if (actSize > 4194304L)
      {
        ModelInternalException sof = new ModelInternalException(18045);
		sof.setParam (0, Long.toString(actSize));
		sof.setParam (1, Long.toString(4194304L));
        Log.println (0, "ProcessInstanceImpl: commitEdit: " + sof);
        throw sof;
      }
      
      _piProxy.commitEditForEnactment();
      fireEvent(2017, this, 2);
    }
    catch (Exception e)
    {
      throw new WFInternalException(18315, e);
    }
  }

  /**
   * A method to end an edit session and to ensures that no modifications
   * that have been made are used.
   * @return void.
   *
   * @exception WFInternalException is thrown if server Exception occurs.
   */
  public synchronized void cancelEdit()
    throws WFServerException, WFInternalException
  {
    Log.println (2, "ProcessInstanceImpl.cancelEdit");

    try
    {
      assertConnectedToProxy();
      _piProxy.cancelEditForEnactment();
      fireEvent(2017, this, 2);
    }
    catch (Exception e) {
      throw new WFInternalException(18316, e);
    }
  }

  public String[] getOwners() {
    Log.println (2, "ProcessInstanceImpl.getOwners");
    try
    {
      assertConnectedToProxy();
      ProcessInstanceStruct pis = _piProxy.getAllDetails();
      return Util.convertToStringArray(pis.owners);

    }
    catch (Exception e)
    {
      swallowException(e, "getOwners");
      return null;
    }
  }

    /**
     * Copies the mapping enumeration into an array of exactly sizeOfVector elements. More mappings
     * than that cause an out-of-bounds error; fewer leave null slots at the end. Returns -1 only
     * on the path after wrapAndThrow, which cannot actually return.
     */
    private long subProcessWorkItem(long selectedPlanId, long niId, Enumeration dataMappings, int sizeOfVector)
        throws ModelException
    {
    Log.println (2, "ProcessInstanceImpl.subProcessWorkItem");
        try
        {
        assertConnectedToProxy();

        MapElement[] me = new MapElement[sizeOfVector];
        DataItemMappingElement dime = null;
        int i = 0;
        while ( dataMappings.hasMoreElements() )
        {
          dime = (DataItemMappingElement) dataMappings.nextElement();
          me[i] = new MapElement( dime.getParentDataItemName(),
                    dime.isInput(),
                    dime.getChildDataItemName(),
                    dime.isOutput() );
          i++;
        }
        return _piProxy.subProcessWorkItem(selectedPlanId, niId, me);
         }
        catch (Exception e)
        {
              wrapAndThrow( e );
              return -1;
        }
    }

    /**
  * Returns the id of the plan that this process instance was started from
  * @return long
  * @exception ModelException is thrown if a server Exception occurs.
  */
  public long getTemplateId()
    throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getTemplateId");
    if (_planId!=-1)
      return _planId;
	try
	{
      return getPlan().getId();
	}
	catch( ModelException e )
	{
	   ModelInternalException sof = new ModelInternalException(e);
	   Log.println (0, "ProcessInstanceImpl.getTemplateId: " + sof);
	   throw sof;
	}
  }

  public synchronized long getPlanId()
  {
    Log.println (2, "ProcessInstanceImpl.getPlanId");
    try
    {
      return getTemplateId();
    }
    catch (ModelException e)
    {
      swallowException(e, "getPlanId");
      return -1;
    }
  }

    /**
  * Returns the initial title for this process instance
  * @return String
  * @exception ModelException is thrown if a server Exception occurs.
  */
  public String getInitialTitle()
    throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getInitialTitle");
    return getPlan().getTitle();

  }



  public synchronized String getPlanTitle()
  {
    Log.println (2, "ProcessInstanceImpl.getPlanTitle");

    try
    {
      return getInitialTitle();
    }
    catch(ModelException e)
    {
      swallowException(e, "getPlanTitle");
      return null;
    }
  }

  public String getInitialDescription()
    throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getInitialDescription");
    return getPlan().getDesc();
  }

  public synchronized String getPlanDescription()
  {
    Log.println (2, "ProcessInstanceImpl.getPlanDescription");
    try
    {
      return getInitialDescription();

    }
    catch(ModelException e)
    {
      swallowException(e, "getPlanDescription");
      return null;
    }
  }


  /**
   * Builds a new PlanImpl around the process definition proxy on every call.
   */
  public synchronized Plan getPlan() throws
                               WFServerException ,
                               WFInternalException,
                               ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.getPlan");
    try
    {
      assertConnectedToProxy();
      ProcessDefinitionProxy pdProxy = _piProxy.getProcessDefinition();
	  return new PlanImpl (pdProxy, _wfSession);
    }
    catch (Exception e)
    {
      wrapAndThrow( e );
      return null;
    }
  }

  /**
  * Activates the given node instance.
  *
  * @param - nodeInstance - the NodeInstance to be activated
  * @return void
  * @exception WFServerException, WFInternalException, ModelInternalException
  */
  public void activateNodeInstance( NodeInstance ni)
    throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.activateNodeInstance");
    try
    {
      if ( ni == null )
      {
        ModelInternalException sof = new ModelInternalException(19508, "not found");
        Log.println (0, "ProcessInstanceImpl.activateNodeInstance: " + sof);
        throw sof;
      }

      assertStructuralEditMode();
      _piProxy.activateActivityInstance(ni.getNodeInstanceId());
    }
    catch (Exception e)
    {
      wrapAndThrow( e );
    }
  }


  /**
  * Resets an AND node instance; any other node instance is deactivated.
  *
  * @param - nodeInstance - the NodeInstance to be reset
  * @return void
  * @exception WFServerException, WFInternalException, ModelInternalException
  */
  public void resetNodeInstance( NodeInstance ni)
    throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.resetNodeInstance");
    try
    {
      if ( ni == null )
      {
        ModelInternalException sof = new ModelInternalException(19508, "not found");
        Log.println (0, "ProcessInstanceImpl.resetNodeInstance: " + sof);
        throw sof;
      }

      assertStructuralEditMode();

      // AND nodes are reset, all other nodes are deactivated.
      if (ni.getType() == 4)
        _piProxy.resetActivityInstance(ni.getNodeInstanceId());
      else
        _piProxy.deactivateActivityInstance(ni.getNodeInstanceId());
    }
    catch (Exception e)
    {
      wrapAndThrow( e );
    }
  }

  /**
  * Deactivates the arrow instance by deleting its outstanding events.
  */
  public void deactivateArrowInstance( ArrowInstance ai )
    throws WFInternalException, WFServerException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.deactivateArrowInstance");
    try
    {
      assertStructuralEditMode();

      if ( ai == null )
      {
        ModelInternalException sof = new ModelInternalException(19508, "not found");
        Log.println (0, "ProcessInstanceImpl.deactivateArrowInstance: " + sof);
        throw sof;
      }

      long aiId = ai.getArrowInstanceId();


      HistoryStruct[] hs = _piProxy.getOutStandingEvents();
      for (int i=0; i<hs.length; i++)
      {
        if ( (aiId == hs[i].producerId) || (aiId == hs[i].consumerId) )
        {
          _piProxy.deleteOutStandingEvent(hs[i].historyId);
        }
      }
    }
    catch (Exception e)
    {
      wrapAndThrow( e );
    }
  }

  synchronized ProcessInstance getSubProcessInstance (
               long  subProcessInstanceId
             )
                          throws WFServerException, WFInternalException, ModelInternalException
  {
    return WFObjectFactory.getProcessInstance( subProcessInstanceId,(WFSession) _wfSession);
  }

  long getSubProcessId ( long  subProcessNodeInstanceId ) throws ModelException
  {
    try
    {
      assertConnectedToProxy();
      return _piProxy.getSubProcessId(subProcessNodeInstanceId);
    }
    catch (Exception e)
    {
      wrapAndThrow ( e );
      return -1;
    }

  }

  void acceptWorkItem (long workItemId ) throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.acceptWorkItem");
    try
    {
      assertConnectedToProxy();
      _piProxy.acceptWorkItem(workItemId);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.deactivateArrowInstance: " + sof);
      throw sof;
    }
  }


  void declineWorkItem ( long workItemId ) throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.declineWorkItem");
    try
    {
      assertConnectedToProxy();
      _piProxy.declineWorkItem(workItemId);
    }
    catch (Exception e)
    {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println (0, "ProcessInstanceImpl.deactivateArrowInstance: " + sof);
      throw sof;
    }
  }


  void reassignWorkItemTo (
      long workItemId,
      String[] newAssignees
  ) throws ModelException
  {
  Log.println (2, "ProcessInstanceImpl.reassignWorkItemTo");
  try
  {
    assertConnectedToProxy();
    _piProxy.reassign(workItemId, newAssignees);
  }
  catch (Exception e)
  {
    ModelInternalException sof = new ModelInternalException(e);
    Log.println (0, "ProcessInstanceImpl.deactivateArrowInstance: " + sof);
    throw sof;
  }
  }


  /**
   * A null timer array from the server is reported as an error instead of being returned as empty.
   */
  public TimerStatus[] getStatusOfTimers() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getStatusOfTimers");
    try
    {
      assertConnectedToProxy();
      TimerStatusAtt[] tss = _piProxy.getProcessTimers();
      if (tss == null) throw new ModelException(0L,"getProcessTimers returned a null");

      TimerStatus[] tsd = new TimerStatus[tss.length];
      for(int i=0; i<tss.length; i++)
        tsd[i] = new TimerStatusImpl (tss[i]);
      return tsd;
    }
    catch (Exception ex)
    {
      wrapAndThrow (ex);
      return null;
    }
  }

    NameValueStruct[] getDataItemsFromProxy ()throws ModelInternalException
   {
    Log.println (2, "ProcessInstanceImpl.getDataItemsFromProxy");

    try
    {
      assertConnectedToProxy();
      return _piProxy.getAllProcessDataSetElements();
    }
    catch (Exception ex)
    {
    ModelInternalException sof = new ModelInternalException(18317, ex);
    Log.println (0, "ProcessInstanceImpl.getDataItemsFromProxy: " + sof);
    throw sof;
    }

   }

  /**
   * Determine if a given Data item exists for this Process Instance
   * @param dataItemName - String
   * @return returns true if exists else false
   */

  public boolean hasDataItem( String dataItemName )
  {
    Log.println (2, "ProcessInstanceImpl.hasDataItem");
    if(dataItemName==null)return false;
    try
    {
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy ();
      int length = dataItemNvs.length;
      DataItem[] data = new DataItemImpl[length];

      for(int i=0; i<length; i++)
      {
        if(dataItemName.equals(dataItemNvs[i].name))
        {
          return true;
        }
      }
    }
    catch(Exception e)
    {
      swallowException(e, "hasDataItem");
    }
    return false;
  }


  /**
   * Set of all the data items of a process.
   * @return DataItem[] - set of all the data items of a process.
   */
  public DataItem[] getDataItems( )
  {
    Log.println (2, "ProcessInstanceImpl.getDataItems");
    try
    {
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy ();
      int length = dataItemNvs.length;
      DataItem[] data = new DataItemImpl[length];
      for(int i=0; i<length; i++)
      {
        data[i] = new DataItemImpl (this, dataItemNvs[i].name);
            boolean bisUdaTracking = DataAttributes.isUdaTrackable( dataItemNvs[i].attribute );
            if ( bisUdaTracking )
                data[i].markUdaTracking(bisUdaTracking);
            boolean bisWorklistUda = DataAttributes.isWorkListUDA ( dataItemNvs[i].attribute );
            if ( bisWorklistUda )
                data[i].markAsWorkListUDA(bisWorklistUda);
            boolean bisReadonlyUda = DataAttributes.isReadOnly ( dataItemNvs[i].attribute );
            if ( bisReadonlyUda )
                data[i].markAsReadOnly(bisReadonlyUda);

      }
      return data;
    }
    catch (Exception ex)
    {
      swallowException(ex, "getDataItems");
      return null;
    }
  }


  /**
   * Getting the DataItem corresponding to the given name.
   * @return DataItem
   */
  public DataItem getDataItem( String dataitemname )
  {
    Log.println (2, "ProcessInstanceImpl.getDataItem");
      if(dataitemname==null)return null;
    try
    {
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy ();
      int length = dataItemNvs.length;
      for(int i=0; i<length; i++)
      {
        if(dataitemname.equals(dataItemNvs[i].name))
        {
          DataItem data = new DataItemImpl (this,dataItemNvs[i].name);
          boolean bisUdaTracking = DataAttributes.isUdaTrackable( dataItemNvs[i].attribute );
          if ( bisUdaTracking )
              data.markUdaTracking(bisUdaTracking);
          boolean bisWorklistUda = DataAttributes.isWorkListUDA ( dataItemNvs[i].attribute );
          if ( bisWorklistUda )
              data.markAsWorkListUDA(bisWorklistUda);
          boolean bisReadonlyUda = DataAttributes.isReadOnly ( dataItemNvs[i].attribute );
          if ( bisReadonlyUda )
              data.markAsReadOnly(bisReadonlyUda);
          return data;
        }
      }
    }
    catch(Exception e)
    {
      swallowException(e, "getDataItem");
    }
    return null;
  }


    /**
    * Returns Data Item Type
  */
    public String getDataItemType ( String dataItemName )
                                    throws ModelInternalException
    {
    Log.println (2, "ProcessInstanceImpl.getDataItemType");
        try
        {
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy ();
      //get the array size
      int length = dataItemNvs.length;

      //loop on the elements till the passed name is matched
      for(int i=0; i<length; i++)
      {
        //test for the name
        if(dataItemName.equals(dataItemNvs[i].name))
        {
          //get the type of the data item
          int type = dataItemNvs[i].ve.type;

          //convert this to model format
          return DataItemRefImpl.convTypeServerToModel(type);
        }
      }

      //name requested is not found
      return null;
        }
    catch (Exception ex)
        {
      ModelInternalException sof = new ModelInternalException(ex);
      Log.println (0, "ProcessInstanceImpl.getDataItemType: " + sof);
      throw sof;
        }
    }


    /**
    * Returns the value for the data item corresponding to name value
    */
  public String getDataItemValue( String dataItemName )
                                 throws ModelInternalException
    {
    Log.println (2, "ProcessInstanceImpl.getDataItemValue");
        try
        {
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
      //get the array size
      int length = dataItemNvs.length;

      //loop on the elements till the passed name is matched
      for(int i=0; i<length; i++)
      {
        //test for the name
        if(dataItemName.equals(dataItemNvs[i].name))
        {
          //get the value of the data item
          return dataItemNvs[i].ve.value;
        }
      }

      //name requested is not found
      return null;
        }
    catch (Exception ex)
        {
      ModelInternalException sof = new ModelInternalException(ex);
      Log.println (0, "ProcessInstanceImpl.getDataItemValue: " + sof);
      throw sof;
    }
    }


    /**
   * Sets values for DataItems where the name and value are parameters of the hashtable.
   * @param  nvlist - Properties
   * @return void

   * @exception ModelInternalException is thrown if a server Exception occurs.
   */
  public void setDataItemValues( Properties nvlist )
    throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.setDataItemValues");

    try {
      if(nvlist==null)
      {
        // return an exception here
        ModelInternalException sof = new ModelInternalException(19508, "none found");
        Log.println (0, "ProcessInstanceImpl.setDataItemValues: " + sof);
        throw sof;
      }

	  Enumeration enumeration = nvlist.propertyNames();
	  while (enumeration.hasMoreElements())
	  {
		String dataItemName = (String) enumeration.nextElement();
		if ( dataItemName.length() > 64 )
        {
          ModelInternalException sof = new ModelInternalException(18043);
          sof.setParam (0, "Data item name");
          sof.setParam (1, dataItemName);
          sof.setParam (2, Integer.toString(64));
          Log.println (0, "ProcessInstanceImpl.setDataItemValues: " + sof);
          throw sof;
        }
      }

      assertEditMode();
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
      String dataItemName = null;
  int dataItemNvsLength = dataItemNvs.length;

  Enumeration sElements = nvlist.propertyNames();
      while(sElements.hasMoreElements())
      {
        dataItemName = (String) sElements.nextElement();
    for(int i=0; i<dataItemNvsLength; i++)
    {
      //test for the name
      if(dataItemName.equals(dataItemNvs[i].name))
      {
          // Date values are converted to the server time format.
          String value = nvlist.getProperty(dataItemName);
          // Server type 9 values are first run through Utils.getTimeForDateType.
          if((dataItemNvs[i].ve.type) == 9)
          {
              value = Utils.getTimeForDateType(value);
          }
        dataItemNvs[i].ve.value = value;
        break;
      }
        }
      }

      //set the process data set items
      _piProxy.setProcessDataSetElements(dataItemNvs);
    } catch (Exception ex) {
      ModelInternalException sof = new ModelInternalException(18239, ex);
      Log.println (0, "ProcessInstanceImpl.setDataItemValues: " + sof);
      throw sof;
    }
  }


    /**
    * Adds a new process dataitem to a process.
  */
    public DataItem addDataItem (
                          String dataItemName,
                          String dataItemType,
                          String initialValue
            )throws  WFServerException, WFInternalException, ModelInternalException
    {
    Log.println (2, "ProcessInstanceImpl.addDataItem");
    try
    {
      if ( dataItemName == null || dataItemType == null || dataItemName.length() == 0 )
      {
        ModelInternalException sof = new ModelInternalException(19508);
       Log.println (0, "ProcessInstanceImpl.addDataItem: " + sof);
        throw sof;
      }
	  if ( dataItemName.length() > 64 )
      {
        ModelInternalException sof = new ModelInternalException(18043);
        sof.setParam (0, "Data item name");
        sof.setParam (1, dataItemName);
        sof.setParam (2, Integer.toString(64));
        Log.println (0, "ProcessInstanceImpl.addDataItem: " + sof);
        throw sof;
      }
      assertStructuralEditMode();

  // get all the array of dataitems
     NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
  int length = dataItemNvs.length;
  // The array has one extra slot, which the new item fills at index length.
  NameValueStruct[] newDataItemNvs = new NameValueStruct[length+1];
      //loop through the elements
  ModelInternalException sof=null;
  for(int i=0; i<length; i++)
  {

    //duplicate data item
    if(dataItemName.equals(dataItemNvs[i].name))
    {
        sof = new ModelInternalException(18098, dataItemName);
        Log.println (0, "ProcessInstanceImpl.addDataItem: " + sof);
        throw sof;
    }
    else
      newDataItemNvs[i] = dataItemNvs[i];
  }

  //data item details
  //get the type
  int type = DataItemRefImpl.convTypeModelToServer(dataItemType);
  if( type == 9 )
  {
  initialValue = Utils.getTimeForDateType(initialValue);
  }
  DataItemImpl di = new DataItemImpl(this, dataItemName);

  //add this data item to the list
  newDataItemNvs[length] = new NameValueStruct (dataItemName, initialValue, type);

  //convert the NVS array to DataSetDefinitionStructure
  DataSetDefinitionStruct dsds = convertNvsToDSDS(newDataItemNvs);
  updateDataSetDefintion(dsds,null);
   //add the data item to the structure
  _piProxy.modifyDataSetDefinition(dsds);
  return di;
    }
    catch (Exception ex)
    {
      ModelInternalException sof = new ModelInternalException(18237, ex );
      Log.println (0, "ProcessInstanceImpl.addDataItem: " + sof);
      throw sof;
    }
    }


  /**
   * Builds a definition keyed by the template id, with one element per item holding its name, type
   * and value.
   */
  private DataSetDefinitionStruct convertNvsToDSDS( NameValueStruct[] dataItemNvs)
                                                   throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.convertNvsToDSDS");
     DataSetDefinitionStruct dsds = new DataSetDefinitionStruct();
     dsds.definitionId = getTemplateId();
     int length = dataItemNvs.length;
     DataSetDefinitionElementStruct[] dsdes = new DataSetDefinitionElementStruct[length];
     //copy all values from the array
     for(int i=0; i<length; i++)
     {
       dsdes[i] = new DataSetDefinitionElementStruct(dataItemNvs[i].name,
                                                     dataItemNvs[i].ve.type,
                                                     dataItemNvs[i].ve.value);
     }
     dsds.elements = dsdes;
     return dsds;
  }


    /**
    * Removes dataItem from a process.
  * @exception ModelInternalException
    */
    public void removeDataItem(java.lang.String dataItemName)
                               throws WFServerException, WFInternalException, ModelInternalException
    {
    Log.println (2, "ProcessInstanceImpl.removeDataItem");
      if(dataItemName==null)throw new ModelInternalException(19508 );

    try
    {
      assertStructuralEditMode();
      if(!hasDataItem(dataItemName))
      {
        ModelInternalException sof = new ModelInternalException(18311, dataItemName);
        Log.println (0, "ProcessInstanceImpl.removeDataItem: " + sof);
        throw sof;
      }
      // get all the array of dataitems
      NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
      int length = dataItemNvs.length;
      NameValueStruct[] newDataItemNvs = new NameValueStruct[length-1];
      int j=0;
      //get the details of the data item to be removed
      for(int i=0; i<length; i++)
      {
        if(!dataItemName.equals(dataItemNvs[i].name))
        {
          //not the data item to be removed
          newDataItemNvs[j++] = dataItemNvs[i];
        }
      }
      DataSetDefinitionStruct dsds = convertNvsToDSDS(newDataItemNvs);
      //add the data item to the structure
      _piProxy.modifyDataSetDefinition(dsds);
      }
      catch (Exception ex)
      {
      ModelInternalException sof = new ModelInternalException(18238, ex );
      Log.println (0, "ProcessInstanceImpl.removeDataItem: " + sof);
      throw sof;
    }
    }


    /**
    * Set the  new values for data items of process.
  */
  public void setDataItems( com.belnonex.iflow.model.workflow.DataItem[] dataItems )
                                 throws    WFServerException, WFInternalException, ModelInternalException
    {
    Log.println (2, "ProcessInstanceImpl.setDataItems");
      try
      {
        assertStructuralEditMode();
      if(dataItems==null)
      {
        // return an exception here
          ModelInternalException sof = new ModelInternalException(19508, "none found");
          Log.println (0, "ProcessInstanceImpl.setDataItems: " + sof);
          throw sof;
        }

      for(int i=0; i<dataItems.length; i++)
      {
        if ( dataItems[i] == null ) throw new ModelInternalException ( 19508 );
            DataItemRefImpl.checkForMaxSize(dataItems[i].getName() );
      }

      int length = dataItems.length;

      NameValueStruct[] newDataItemNvs = new NameValueStruct[length];
      //covert all the data items to NVS array.
      for(int i=0; i<length; i++)
      {
        int type = DataItemRefImpl.convTypeModelToServer(dataItems[i].getType());
        if( type == 9 )
        {
                dataItems[i].setValue(Utils.getTimeForDateType(dataItems[i].getValue()));
        }
        newDataItemNvs[i] = new NameValueStruct(dataItems[i].getName(),
                                                dataItems[i].getValue(),
                                                type);
      }
        //convert the NVS array to DataSetDefinitionStructure
      DataSetDefinitionStruct dsds = convertNvsToDSDS(newDataItemNvs);
        // The attributes come from the passed items themselves rather than from a plan lookup.
        updateDataSetDefintion(dsds, dataItems);

        //add the data item to the structure
      _piProxy.modifyDataSetDefinition(dsds);

        for(int i=0; i<length; i++)
            ((DataItemImpl)dataItems[i]).setContainer(this);
      }
      catch (Exception ex)
      {
      ModelInternalException sof = new ModelInternalException(18239, ex);
      Log.println (0, "ProcessInstanceImpl.setDataItems: " + sof);
      throw sof;
    }
  }


  /**
   * Adds a new timer to the process instance.
   *
   * @param tdd - TimerDef
   *
   * @return TimerDef - details of the timer added containing unique id of the timer.
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public TimerDef addTimer( TimerDef tdd )
                            throws ModelException, WFServerException
  {
    Log.println (2, "ProcessInstanceImpl.addTimer");
    try
    {
      if(tdd == null)
      {
        ModelInternalException sof = new ModelInternalException(19508, "none found");
        Log.println (0, "ProcessInstanceImpl.addTimer: " + sof);
        throw sof;
      }

      int timeType = tdd.getType();

      if ( (timeType != 2) && (timeType != 0) && (timeType != 1) && (timeType != 3) && (timeType != 4) )

            {
        ModelException sof = new ModelException(18602L, "Type = " + tdd.getType());
        Log.println (0, "ProcessInstanceImpl.addTimer: " + sof);
        throw sof;
      }

      assertStructuralEditMode();

      // Convert to internal structure for passing to server.
      ProcessTimerDefinitionStruct ptds = ((TimerDefImpl) tdd).toProcessTimerIdl();

      // Set owner definition id.
            ProcessInstanceStruct pis = getStruct();
        ptds.processDefinitionId = pis.processDefinitionId;

      // Add the timer to the server.
      long timerDefId = _piProxy.addProcessTimer(ptds);

            // Set resultant definition id (local reference).
            ((TimerDefImpl) tdd).setId(timerDefId);


      ((TimerDefImpl) tdd).setPlan( (PlanImpl) getPlan() );

      return tdd;
    }
    catch (Exception ex)
    {
      wrapAndThrow (ex);
      return null;
    }
  }


  /**
   * Deletes the timer from the process instance.
   * The timer is removed based on its unique id.
   *
   * @param tdd - the timer to be deleted from the process instance.
   *
   * @return void
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public void removeTimer( TimerDef tdd )
                           throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.removeTimer");
    try
    {
      if(tdd == null)
      {
        ModelInternalException sof = new ModelInternalException(19508, "none found");
        Log.println (0, "ProcessInstanceImpl.removeTimer: " + sof);
        throw sof;
      }

      int timeType = tdd.getType();

      if ( (timeType != 2) && (timeType != 0) && (timeType != 1) && (timeType != 3) && (timeType != 4) ) {
        ModelException sof = new ModelException(18602L, "Type = " + tdd.getType());
        Log.println (0, "ProcessInstanceImpl.removeTimer: " + sof);
        throw sof;
      }

      long id = tdd.getId();
      if (id == -1) {
        ModelException sof = new ModelException(19508L, Long.toString(id));
        Log.println (0, "ProcessInstanceImpl.removeTimer: " + sof);
        throw sof;
      }

      assertStructuralEditMode();

      // Actually remove the timer DEFN from the server.
      _piProxy.deleteProcessTimer(id);

    }
    catch (Exception ex)
    {
      wrapAndThrow( ex );
    }
  }

  /**
   * Returns an array of timers attached specifically to this process.
   *
   * @return TimerDefImpl [] - array of timers attached to this process.
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public TimerDef[] getTimers() throws ModelException {
    Log.println (2, "ProcessInstanceImpl.getTimers");
    try
    {
      assertConnectedToProxy();
      ProcessDefinitionProxy pdProxy = _piProxy.getProcessDefinition();
	  ProcessDefinitionStruct pds = pdProxy.getAllDetails(null);
      int count = pds.timerDefinitions.length;
      TimerDef[] tdArray = new TimerDef[count];
      PlanImpl myPlan = (PlanImpl) getPlan();
      for(int i=0; i<count; i++)
      {
        ProcessTimerDefinitionStruct ptds = pds.timerDefinitions[i];
        tdArray[i] = new TimerDefImpl(myPlan, ptds);
      }
      return tdArray;
    }
    catch (Exception ex)
    {
      wrapAndThrow (ex);
      return null;
    }
  }

  /**
   * Returns TimerDefImpl object in the process instance template.
   * @param tdId - long - identifies the Plan Timer to return
   *
   * @return TimerDefImpl - TimerDef object from the plan.
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public TimerDef getTimer(long tdId)
                           throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getTimer");
    try
    {
      TimerDef[] tdArray = getTimers();
      int length = tdArray.length;
      for(int i=0; i<length; i++)
      {
        if(tdId == tdArray[i].getId())
        {
          return tdArray[i];
        }
      }
    }
    catch(Exception ex)
    {
      wrapAndThrow (ex);
    }
    return null;
  }


  /**
   * Removes the timer instance with the given id.
   * @param timerInstanceId - The id of the timer instance to remove.
   */
  public void removeTimer(long timerInstanceId) throws ModelException {
    Log.println (2, "ProcessInstanceImpl.removeTimer");
    try
    {
      assertStructuralEditMode();
      _piProxy.deleteProcessTimerInstance(timerInstanceId);

    }
    catch (Exception ex)
    {
      wrapAndThrow (ex);
    }
  }

  /**
   * Sets the priority of the process instance.
   *
   * @param newPriority - int  - priority to set for this process instance 0="Normal" 8"High" 16="Alert"
   *
   * @return void
   *
   */
  public synchronized void setPriority( int newPriority )
  {
    Log.println (2, "ProcessInstanceImpl.setPriority");

    try
    {
      assertEditMode();
      if (newPriority >= 16)
        newPriority = 16;
      else if (newPriority >= 8)
        newPriority = 8;
      else
        newPriority = 0;

      _priority = -1;
      ProcessInstanceStruct pis = getStruct().cloneStruct();
      pis.priority = newPriority;
      _piProxy.modifyProcessInstanceValues(pis);
    }
    catch (Exception e)
    {
      swallowException(e, "setPriority");
    }
  }

  /**
   * Sets the Process Instance Owners
   *
   * @param user-string array
   *
   */
  public synchronized void setOwners( String[] owners )
  throws ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.setOwners");
    if ( owners == null )
    {
      ModelInternalException sof = new ModelInternalException(19508);
      Log.println (0, "ProcessInstanceImpl.setOwners: " + sof);
      throw sof;
    }
    for (int i=0; i < owners.length; i++) {
      if (owners[i] == null || owners[i].length() > 64 ||
          owners[i].indexOf(',')!= -1 || owners[i].length() == 0) {

        ModelInternalException sof = new ModelInternalException(19508);
        Log.println (0, "ProcessInstanceImpl.setOwners: " + sof);
        throw sof;
      }
    }
    try
    {
      assertEditMode();
      ProcessInstanceStruct pis = getStruct().cloneStruct();
      pis.owners = StringOps.makeUnique(owners);
      _piProxy.modifyProcessInstanceOwners(pis);
    }
    catch (Exception e)
    {
      swallowException(e, "setOwners");
    }

  }

  /**
   * Returns the history of this process instance.
   *
   * @param processHistoryFields - int array of the process history fields to return.
   * @return IflowEnumeration - the process instance history.
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */

  public synchronized IflowEnumeration getHistory(int[] processHistoryFields)
    throws WFServerException, WFInternalException, ModelInternalException
  {
    Log.println (2, "ProcessInstanceImpl.getHistory");
    try
    {
      if (processHistoryFields == null) throw new ModelInternalException(19508);
      assertConnectedToProxy();

      ListSpec processHistorySpec = new ListSpec();
      processHistorySpec.setFields(HistoryEventDataStruct.getAdjustedFields(processHistoryFields));
      ElementIteratorProxy ei = null;
      ei = _piProxy.getHistory();

      return new Iterator (ei, processHistorySpec);
    }
    catch (Exception e)
    {
      wrapAndThrow( e );
    }
    return null;
  }

    private boolean contains(int[] processHistoryFields, int fieldToFind)
    {
    Log.println (2, "ProcessInstanceImpl.contains");
        for(int i=0; i<processHistoryFields.length; i++)
        {
            if(processHistoryFields[i] == fieldToFind)
            {
                return true;
            }
        }
        return false;
    }




  /**
   * Receive notifications from a NtfxEvent object.
   *
   */
  public void receivedNtfx ( NtfxEvent e )
  {
    Log.println (2, "ProcessInstanceImpl.receivedNtfx");
    try
    {
      switch ( e.getObjectType() )
      {
        case 2:
          if ( e.getType() == 3 )
          {
            fireEvent(2023, this, 2);
          }
          else if ( e.getType() == 4 )
          {
            fireEvent(2024, this, 2);
          }
          else if ( e.getType() == 5 )
          {
            int piState = e.getObjectState();
            // Only these process states fire a state change event.
            if (piState == 3 || piState == 7 || piState == 8) {

              if ( getState() != e.getObjectState() )
              {
                _piProxy.invalidateCacheForNtfxEvent();
              }

              fireEvent(2019, this, 2);
            }

          }
          break;

        case 3:
          if ( e.getType() == 5 )
          {
            long id = e.getObjectId();
            NodeInstance currentNi = getNodeInstance( id );
            if ( currentNi.getState() != e.getObjectState() )
            {
              _piProxy.invalidateCacheForNtfxEvent();
            }
            // The node is looked up again after a possible invalidation, so the event carries the
            // refreshed instance.
            fireEvent(2009, getNodeInstance( id ), 0);
          }
          break;
      }
    }
    catch( Exception ex )
    {
      swallowException(ex, "receivedNtfx");
    }
  }

  /**
   * Events go out through the proxy. A failure to connect or fire is logged and not propagated, so
   * callers' operations still succeed.
   */
  private synchronized void fireEvent(int id , Object arg, int level)
  {
    Log.println (2, "ProcessInstanceImpl.fireEvent");
    try
    {
        assertConnectedToProxy();
        ProcessInstanceEvent event = new ProcessInstanceEvent( id, arg, level );
        _piProxy.fireEvent(event);
    }
    catch(Exception e)
    {
      swallowException(e, "fireEvent");
    }
  }

  public int getSequenceId() throws ModelException
  {
    Log.println (2, "ProcessInstanceImpl.getSequenceId");
    try
    {
      assertConnectedToProxy();
      return _piProxy.getSequenceId();
    }
    catch (Exception ex)
    {
      ModelInternalException sof = new ModelInternalException(ex);
      Log.println (0, "ProcessInstanceImpl.getSequenceId: " + sof);
      throw sof;
    }
  }

  void nodeInstanceChanged(NodeInstance ni)
  {
    Log.println (2, "ProcessInstanceImpl.nodeInstanceChanged");
    fireEvent(2002, ni, 0);
  }

  void nodeInstanceStateChanged(NodeInstance ni)
  {
    Log.println (2, "ProcessInstanceImpl.nodeInstanceStateChanged");
    fireEvent(2009, ni, 0);
  }

  void nodeInstanceMoved( NodeInstance ni )
  {
    Log.println (2, "ProcessInstanceImpl: nodeInstanceMoved(NodeInstance)");
    fireEvent(2006, ni, 0);
  }

  /**
   * On garbage collection, the id is reported to the session as closed. It relies on _wfSession
   * being set, which the no-argument constructor does not do.
   */
  protected void finalize() throws Throwable
  {
    super.finalize();
    _wfSession.addToClosedProcInstsList(_piId);
  }


  // This method will construct a TriggerDef object
  TriggerDef constructTrigger( long trgDefId, int trgType) throws ModelException
  {
    TriggerDef trigger = null;
    switch(trgType)
    {
      case 0:
        trigger = (TriggerDef)new StartProcessTriggerDefImpl(getPlan(), trgDefId);
        break;
      default:
        ModelException me = new ModelException(21030L, Integer.toString(trgType));
        me.setParam (1, "Plans");
        throw me;
    }
    return trigger;
  }


  /**
   * Adds a new Trigger to the process instance.
   * Presently the concrete objects supported are :<br>
   * TRIGGER_START_PROCESS   =          0;
   *
   * @param trgName :<br>
   *              name of the trigger.
   *              Cannot be null or trigName.length() > 64.
   * @param trgType :<br>
   *              type of the trigger.
   *
   * @return TriggerDef - details of the trigger added(with its unique id set)
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   * @see         TriggerDef
   */

  public synchronized TriggerDef addTrigger( String trgName, int trgType)
    throws ModelException
  {
    Log.println(0, "ProcessInstanceImpl: addTrigger(" + trgName + ", " + trgType + ")");
    try
    {
      assertConnectedToProxy();
      if (trgName == null || trgName.length() == 0) {
        ModelException mie = new ModelException(19508);
        Log.println(0, "ProcessInstanceImpl.addTrigger: " + mie);
        throw mie;
      }
      if(trgName.length() > 64)
      {
        ModelException mie = new ModelException(18043);
        mie.setParam (0, "Trigger name");
        mie.setParam (1, trgName);
        mie.setParam (2, Integer.toString(64));
        Log.println(0, "ProcessInstanceImpl.addTrigger: " + mie);
        throw mie;
      }
      TriggerDefinitionStruct tds = new TriggerDefinitionStruct();
      tds.label = trgName;
      tds.typeId = trgType;
        ProcessDefinitionProxy pdProxy = _piProxy.getProcessDefinition();
      long trgDefId = pdProxy.addTriggerDefinition(tds, null);

      TriggerDef trigger = constructTrigger(trgDefId, trgType);
      return trigger;
    }
    catch(Exception e)
    {
      throw new ModelInternalException(e);
    }
  }


  /**
   * get the trigger with a given id.
   * @param triggerId - long
   * @return trigger - TriggerDef with a matching unique id from the array returned by getTriggers.
   * An exception is thrown if there are no triggers or no matching Ids
   * @exception ModelException
   */
  public TriggerDef getTrigger(long triggerId) throws ModelException
  {
    Log.println(2, "ProcessInstanceImpl: getTrigger("+triggerId+")");
    assertConnectedToProxy();
    ProcessDefinitionProxy pdProxy = null;
    ProcessDefinitionStruct pds = null;
    try
    {
      pdProxy = _piProxy.getProcessDefinition();
      pds = pdProxy.getAllDetails(null);
    }
    catch(Exception re)
    {
      ModelException me = new ModelException(21031, re);
      me.setParam (0,triggerId);
      throw me;
    }
    for(int i=0; i<pds.triggerDefinitions.length; i++)
    {
      if(pds.triggerDefinitions[i].id == triggerId)
      {
        int trgType = pds.triggerDefinitions[i].typeId;
        return constructTrigger(triggerId, trgType);
      }
    }
    throw new ModelException(21031L, Long.toString(triggerId));
  }

  /**
   * get all the triggers attached to this process instance.
   * Presently the concrete objects supported are :<br>
   * TRIGGER_START_PROCESS   =          0;
   *
   * @return TriggerDef[]
   * @exception ModelException
   * @see         TriggerDef
   */
  public TriggerDef[] getTriggers()
    throws ModelException
  {
    Log.println(2, "PlanImpl: getTriggers()");
    TriggerDef[] triggers = null;
    assertConnectedToProxy();
    ProcessDefinitionProxy pdProxy = null;
    ProcessDefinitionStruct pds = null;
    try
    {
      pdProxy = _piProxy.getProcessDefinition();
      pds = pdProxy.getAllDetails(null);
    }
    catch(Exception re)
    {
      ModelException me = new ModelException(21031, re);
      throw me;
    }
    int size = pds.triggerDefinitions.length;

    triggers = new TriggerDefImpl[size];

    for(int i=0;i<size; i++)
    {
      long triggerId = pds.triggerDefinitions[i].id;
      int trgType = pds.triggerDefinitions[i].typeId;
      triggers[i] = constructTrigger(triggerId, trgType);
    }
    return triggers;
  }

  /**
   * get all the triggers of the type specified, attached to this process instance.
   *
   * @param type - int : one of TriggerDef.TRIGGER_START_PROCESS
   * @return TriggerDef[]
   * @exception ModelException
   * @see         TriggerDef
   */

  public TriggerDef[] getTriggers(int type)
    throws ModelException
  {
    Log.println(2, "PlanImpl: getTriggers()");
    TriggerDef[] triggers = null;
    assertConnectedToProxy();
    ProcessDefinitionProxy pdProxy = null;
    ProcessDefinitionStruct pds = null;
    try
    {
      pdProxy = _piProxy.getProcessDefinition();
      pds = pdProxy.getAllDetails(null);
    }
    catch(Exception re)
    {
      ModelException me = new ModelException(21031, re);
      throw me;
    }
    int size = pds.triggerDefinitions.length;
    Vector v = new Vector();
    for(int i=0;i<size; i++)
    {
      int trgType = pds.triggerDefinitions[i].typeId;
      if (trgType==type)
      {
        long triggerId = pds.triggerDefinitions[i].id;
        v.addElement(constructTrigger(triggerId, trgType));
      }
    }
    triggers = new TriggerDefImpl[v.size()];
    v.copyInto(triggers);
    return triggers;
  }

  /**
   * Removes the trigger with the given id.
   * @param Id - long - id of the trigger to be removed
   * @return void
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public void removeTrigger( long triggerId)
    throws ModelException
  {
    Log.println(2, "PlanImpl: removeTrigger("+triggerId+")");
    TriggerDef trigger = null;
    try
    {
      assertConnectedToProxy();
      trigger = getTrigger(triggerId);
      ProcessDefinitionProxy pdProxy = _piProxy.getProcessDefinition();
      pdProxy.deleteTriggerDefinition(triggerId, null);
    }
    catch(Exception e)
    {
      throw new ModelException(e);
    }
  }

  /**
   * Removes all triggers attached to this process instance.
   *
   * @return void
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public void removeTriggers ()
    throws ModelException
  {
    try
    {
      assertConnectedToProxy();
      ProcessDefinitionProxy pdProxy = _piProxy.getProcessDefinition();
      pdProxy.deleteAllTriggerDefinitions();
    }
    catch (Exception e)
    {
      throw new ModelException (e);
    }
  }

  /**
   * Gets a URI to uniquely identify this process instance.
   *
   * @return - String URI for this process.
   *
   * @exception ModelException generally containing a Remote or Server exception
   *
   */
  public String getProcessURI ()
    throws ModelException
  {
    String processURI = null;
    try
    {
      processURI = _wfSession.getServerOption("TWFServerEMailBaseURL") + "ProcInst.jsp?pid=" + _piId;
    }
    catch (Exception se)
    {
      throw new ModelException(se);
    }
    return processURI;
  }

  /** Utility method to update Definition with DataItem (or DataItemRef) additional information.
   ** @param _dsds [in] DataSetDefinitionStruct value from Server side to be updated with extra DataItem(Ref) info.
   ** @param diRefList [in] (Optional) If passed the search for the corresponding DataItemRef essential details will be retrieved from
   **                       here. Otherwise a call to PlanImpl.getDataItemRef will be done to retrieve that information.
   ** @return Nothing
   */
  private void updateDataSetDefintion(DataSetDefinitionStruct _dsds, DataItemRef[] diRefList) throws ModelException {
      try {
          if(_dsds != null && _dsds.elements != null) {
              for(int i=0; i < _dsds.elements.length; i++) {
                  DataSetDefinitionElementStruct _dses = _dsds.elements[i];
                  DataItemRef diRef = null;

                  // Searching within the available DIR list of DataItems
                  if(diRefList != null) {
                      for(int j=0; j < diRefList.length; j++) {
                          if (_dses.name.equals(diRefList[j].getName())) {
                              diRef = diRefList[j];
                              break;
                          }
                      }
                  }
                  // Else searching Server side through PlanImpl
                  else {
                      diRef = getPlan().getDataItemRef(_dses.name);
                  }

                  try { _dses.isDimension = diRef.getDimension(); } catch(Exception dimEx) { }
                  try { _dses.isMeasure = diRef.getMeasure(); } catch(Exception mesEx) { }
                  try { _dses.isReadOnly = diRef.isReadOnly(); } catch(Exception roEx) { }
                  try { _dses.isWorkItemUDA = diRef.isWorkListUDA(); } catch(Exception udaEx) { }
                  try { _dses.isUdaTracking = diRef.isUdaTracking(); } catch(Exception trkEx) { }
                  try { _dses.cubeNames = diRef.getCubeNames(); } catch(Exception cubEx) { }
                  try { _dses.aggregates = diRef.getAggregates(); } catch(Exception aggEx) { }
                  try { _dses.attribute = DataItemRefImpl.getAttribute(_dses); } catch(Exception attrEx) { }

                  try {
                    Document attrs = diRef.getExtendedAttributes();
                    // The converted string is discarded; the extended attributes are not stored in
                    // the element.
                    DOMUtils.convertDomToString(attrs);
                  } catch(Exception extAttrsEx) { }
              }
          }
      } catch(Exception e) { }
  }
}

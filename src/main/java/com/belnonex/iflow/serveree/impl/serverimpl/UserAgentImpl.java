package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.dmsadapter.intf.DmsSession;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.dataobjects.WorkItemDetailStruct;
import com.belnonex.iflow.server.intf.DashboardKPI;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

/**
 * Session bean acting on behalf of one client user. It holds the client's
 * state and the client-facing operations for process definitions, process
 * instances, work items and list iterators.
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization {

  protected String userName;
  protected String password;
  public long clientId;
  public String localClientContext;
  public boolean adminUser = false;
  protected static ServerEnvServices svcs;
  public byte[] uaByteArray;

  public EJBObject userAgent;
  public Handle uaHandle = null;
  public boolean markForDeletion = false;
  public boolean deleteMessagePosted = false;
  public transient ElementIteratorSR iteratorTobeRemoved = null;
  
  private static String webLogicNaming = "weblogic.jndi.WLInitialContextFactory";
  public DebugLog dLog;
  public Hashtable piTable;
  public Hashtable pdTable;
  public Hashtable iteratorTable;
  public transient DmsSession dmsIntf = null;
  public transient DirSession dirServiceSR = null;
  public transient DdFramework authenticateService = null;
  public long iteratorObjectId = -1;

  public String user = null; //cached user name
  protected Vector returnEnacts = new Vector();
  protected Vector returnNotifs = new Vector();
  protected Vector returnVms = new Vector();
  protected Vector returnSQNotifs = new Vector();
  protected Vector returnEmailNotifs = new Vector();
  protected Vector returnPropVect = new Vector();
  protected Vector returnTimer = new Vector();

  protected boolean bPost = false;
  public SessionContext context;

  private transient DashboardKPI dashKPI = null;

  public UserAgentImpl() {
    dLog = new DebugLog(" cid=0 user=null " + "UA:");
    dLog.prn("UserAgentImpl- Instantiated");
  }

  private void AssertContextExists(String clientContext) throws ServerOperationFailed {
    if (!UserAgentImpl.svcs.au.authenticate(clientContext)) {     
      ServerOperationFailed sof= new ServerOperationFailed(10403, clientContext);
      dLog.prn(0, "AssertContextExists: "+sof.toString());      
      throw sof;
    }
    return;
  }  
  
  private void AssertAdminUser(String procName) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn(procName);
    // admin users pass
    if (this.adminUser) return;
    ServerOperationFailed sof= new ServerOperationFailed(10111, this.userName);
    dLog.prn(0, "AssertAdminUser: "+sof.toString());      
    throw sof;
  }

  /**
   *   Checks if the user is in the admin role or is one of the
   *   owners of the process instance.
   */
  private boolean isAdminUserOrProcessOwner(ProcessInstanceER procInstEr,
                                            String userName)
      throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("isAdminUserOrProcessOwner()");
    /* need to check if the user is amongst admin role */
    try {
      String[] adminUsers = null;
      try {
        if (this.dirServiceSR == null) {
          this.dirServiceSR = LookupService.getDirectoryService();
        }
        adminUsers = this.dirServiceSR.getUserList(
            SystemEnvironment.vAdminRole,
            procInstEr.getAllDetails(null).processInstanceId
            );
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(14300, e,
            SystemEnvironment.vAdminRole);
        dLog.prnEx(sof,"isAdminUserOrProcessOwner");
        throw sof;
      }
      if (adminUsers != null) {
        for (int i=0; i<adminUsers.length; i++) {
          if (adminUsers[i].equalsIgnoreCase(this.user)) return true;
        }
      }        
    }
    catch (Exception e) {
    	ServerOperationFailed sof = new ServerOperationFailed(10603, e);
    	dLog.prn(0, "isProcessOwnerOrAdmin: "+sof.toString());
      throw sof;
    }
    /* need to check if the user is a process owner */
    String ownerCsList = procInstEr.getCommaSeparatedOwners();
    StringTokenizer st = new StringTokenizer(ownerCsList,",");
    while (st.hasMoreTokens()) {
      if (st.nextToken().equalsIgnoreCase(this.user)) return true;
    }
    return false;
  }

  /**
  * This method is used to terminate the user agent. It releases the
  * user's element locks and deletes the client from the active users.
  */
  public void logout() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("logout");
    try {
      // if mark for deletion already set, do nothing
      if (this.markForDeletion) return;
      // set mark for deleting flag
      this.markForDeletion = true;
      // unlock elements
      deleteUserElementLocks(this.clientId);
      UserAgentImpl.svcs.au.deleteClient(this.clientId);
      ServerOperationFailed sof= new ServerOperationFailed(18836);
      if (this.localClientContext !=null && this.localClientContext.length() > 0)
        sof.setParam(0, this.userName);
      else
        sof.setParam(0, SystemEnvironment.vServerUserName);
      sof.setParam(1, new Date().toString());
      dLog.prn(-1,sof.getMessage());
    }
    catch (Exception e) {
      ServerOperationFailed sof= new ServerOperationFailed(10408, e);
      dLog.prnEx(sof,"logout");
      throw sof;
    }
  }

  /**
  * Creates a process definition from a package.  This defines a new
  * process or creates a new version of a process.
  *
  * @param procDefStruct The process definition package
  * @param notUsed Not used
  * @return The process definition ID.
  */
  public long createProcessDefinition(ProcessDefinitionStruct procDefStruct,
                                      String notUsed)
      throws ServerOperationFailed {
  if (DebugLog.TRACE_INF) dLog.prn("createProcessDefinition");
  DbServiceSR dbServiceSR=null;
  try {
  // first find if the process definition exists
    boolean bExists = false;
    ProcessDefinitionER procDefER = null;
    ProcessDefinitionVersionStruct procDefVerStruct = null;
    boolean templatePublishers = false;
    AssertContextExists(this.localClientContext);
    // verify user is publisher
    String name = this.userName;
    if (SystemEnvironment.vSecuritySwitch) {
      // get directory service
      DirSession dirServiceSR = LookupService.getDirectoryService();
      String[] pubList = dirServiceSR.getUserList(
          SystemEnvironment.vTemplatePublishers);
      if (pubList == null) {
      // Administrative data error
        ServerOperationFailed sof = new ServerOperationFailed(10115,
            SystemEnvironment.vTemplatePublishers);
        dLog.prn(0, "createProcessDefinition: "+sof.toString());
        throw sof;
      }
      int i=0;
      for (i=0; i<pubList.length; i++) {
        //userName cannot be case sensitive
        if (name.equalsIgnoreCase(pubList[i])) break;
      }
      if (i >= pubList.length) {
      // Publisher check failed
        ServerOperationFailed sof = new ServerOperationFailed(10116, name);
        dLog.prn(0, "createProcessDefinition: "+sof.toString());
        throw sof;
      }
    }
    dbServiceSR = LookupService.getDbService();
      // check if the process definition exists
    if (dbServiceSR.getPDMajorVersionWithLock(procDefStruct.label) != -1)
      bExists = true;  
    // get the process definition version struct from the server
    procDefVerStruct = dbServiceSR.getProcessDefinitionVersionStruct(procDefStruct.label);
    procDefVerStruct.label = procDefStruct.label;
    // set creation time
    Date dt = new Date();
    procDefStruct.creationTime = dt.getTime();
    // set the latest version fields
    procDefStruct.minorVersion = 0;
    if (procDefVerStruct.latestMajorVersion > 0)
      procDefStruct.majorVersion = procDefVerStruct.latestMajorVersion + 1;
    else
      procDefStruct.majorVersion = 1;
    // create process definition
    procDefER = LookupService.createProcessDefinition(
                  procDefStruct,
                  ProcessDefinitionStatesEnum.Draft.value(), 
                  this.userName, this.localClientContext); 
    if (!bExists) {
      // create the new process definition version struct
      ProcessDefinitionVersionStruct tmpVersion;
      tmpVersion = new ProcessDefinitionVersionStruct();
      tmpVersion.label = procDefStruct.label;
      tmpVersion.publishedProcessDefinitionId = -1;
      // populate details;
      tmpVersion.latestMajorVersion = procDefStruct.majorVersion;
      tmpVersion.latestMinorVersion = procDefStruct.minorVersion;
      tmpVersion.latestProcessDefinitionId =procDefER.getTWFElementId();
// create the process definition version in the dbService
      dbServiceSR.createProcessDefinitionVersion(tmpVersion, procDefStruct.label);      
    } 
    long pdId = procDefER.getTWFElementId();
    // populate the notifys
    updateEventVector(procDefER.getNotificationsToPost(),
        procDefER.getEnactmentsToPost(), null,
        procDefER.getSQNotificationsToPost(),
        procDefER.getTimerInstanceToPost()
        );
    bPost = true;
    return pdId;
  }
  catch (Exception e) {
    this.setTxOutcome(0);
    ServerOperationFailed sof = new ServerOperationFailed(10422, e);
    dLog.prnEx(sof,"createProcessDefinition");
    throw sof;
  }
  finally {
    LookupService.releaseConnectionLogErrors(dbServiceSR);
    dbServiceSR = null;
  }    
}
  
  /**
    * This method lets the client to select a list of process definition versions from the
    * TaskWork flow server. The process definition versions returned is based on the
    * filter specified by the client. The 'TWFFilter' class is used for this. Returned to the
    * client is the id of a list iterator. The client can then iterate to get the
    * data.
    *
    * @param filter The filter to pick the process definition from
  * @param notUsed Not used
    * @return The id of the list iterator that can be used to access the
  *         filtered list.
    */
  public long getProcessDefinitionList(TWFFilter filter, String notUsed)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getProcessDefinitionList");
    try {
      ElementIteratorSR iter = null;
      AssertContextExists(this.localClientContext);
      iter = getDBIterator("ProcessDefinition",filter,
                           TWFElementTypeEnum.ProcessDefinitionElement,false);
      long iteratorId = getIteratorObjectId();
      iteratorTable.put(new Long(iteratorId), iter);
      return iteratorId;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10546, e);
      dLog.prnEx(sof,"getProcessDefinitionList");
      throw sof;
    }
  }

  /**
    * This allows the client to get a list of process instances from the
    * TaskWork flow server. The instances returned is based on the
    * filter specified by the client. The 'TWFFilter' class is used for this. Returned to the
    * client is the id of a list iterator. The client can then iterate to get the
    * data.
    *
    * @param filter The filter to pick the process instance from
  * @param notUsed Not used
    * @return The id of the list iterator that can be used to access the
  *         filtered list.
    */
  public long getProcessInstanceList(TWFFilter filter, String notUsed)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getProcessInstanceList");
    try {
      ElementIteratorSR iter = null;
      AssertContextExists(this.localClientContext);
      iter = getDBIterator("ProcessInstance",filter,TWFElementTypeEnum.ProcessInstanceElement,false);
      long iteratorId = getIteratorObjectId();
      iteratorTable.put(new Long(iteratorId), iter);
      return iteratorId;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(18808, e);
      dLog.prnEx(sof,"getProcessInstanceList");
      throw sof;
    }
  }

  /**
    * This allows the client to get a list of work items from the
    * TaskWork flow server. The work items returned is based on the
    * filter specified by the client. The 'TWFFilter' class is used for this. Returned to the
    * client is the id of a list iterator. The client can then iterate to get the
    * data.
    *
    * @param filter The filter to pick the work items from
  * @param notUsed Not used
    * @return The id of the list iterator that can be used to access the
  *         filtered list.
    */
  public long getWorkItemList(TWFFilter filter, String notUsed)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getWorkItemList");
    try {
      AssertContextExists(this.localClientContext);
      ElementIteratorSR iterIntf = null;   
      iterIntf = getDBIterator("WorkItem",filter,TWFElementTypeEnum.WorkItemElement,false);
      long iteratorId = getIteratorObjectId();
      iteratorTable.put(new Long(iteratorId), iterIntf);
      return iteratorId;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10439, e);
      dLog.prnEx(sof,"getWorkItemList");
      throw sof;
    }
  }

  /**
  * This method lets the client get a detailed description of the
  * process definition.
  *
   * @param processDefinitionId
   * @param notUsed Not used
   * @return Details about the process definition
   */
  public ProcessDefinitionStruct getProcessDefinition(long processDefinitionId,  String notUsed)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getProcessDefinition pdid=" + processDefinitionId);
  try {
    AssertContextExists(this.localClientContext);
    ProcessDefinitionER procDef = getProcDefFromCache(processDefinitionId, this.localClientContext);
    return procDef.getAllDetails();
  }
  catch (Exception e) {
    ServerOperationFailed sof = new ServerOperationFailed(10002, e,
        Long.toString(processDefinitionId));
    dLog.prnEx(sof,"getProcessDefinition");
    throw sof;
  }
}

  /**
    * This method loads the process instance and ensures that the
    * client has security access.
    *
    * @param processInstanceId
    * @param notUsed Not used
    * @return The process instance id
    */
  public long getProcessInstance(long processInstanceId,
                                       String notUsed)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getProcessInstance piid=" + processInstanceId);
  ProcessInstanceER procInst = null;
  try {
    AssertContextExists(this.localClientContext);
        procInst =  getProcInstFromCache(processInstanceId, this.localClientContext);
    String name = this.userName;
    if (SystemEnvironment.vSecuritySwitch) {
      // check if the user is an owner or assignee of the process instance
      if(!procInst.isOwnerOrAssignee(name)) {
        ServerOperationFailed sof = new ServerOperationFailed(10118, name);
        sof.setParam(1, Long.toString(processInstanceId));
        throw sof;
      }
    }
        return processInstanceId;
  }
  catch (Exception e) {
    ServerOperationFailed sof = new ServerOperationFailed(10409, e,
        Long.toString(processInstanceId));
    dLog.prnEx(sof,"getProcessInstance");
    throw sof;
  }
}

  /**
 * This method lets the client get a detailed description of the
 * work item.
 *
 * @param activityInstanceId
 * @param responsible name of the responsible (user name or role)
 * @param _context The user context for the client
 * @return Details about the workItem
 */
  public WorkItemDetailStruct getWorkItem(long activityInstanceId, String responsible, String _context)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getWorkItem aiid=" + activityInstanceId);
    DbServiceSR dbServiceSR = null;
    try {
      WorkItemStruct wiStruct = null;
      dbServiceSR = LookupService.getDbService();
      wiStruct = dbServiceSR.getWorkItem(activityInstanceId, responsible);
      long piId = wiStruct.processInstanceId;
      this.getProcInstFromCache(piId, _context);
      WorkItemDetailStruct widStruct = new WorkItemDetailStruct(wiStruct, piId);
      return widStruct;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(18301, e,
          Long.toString(activityInstanceId));
      dLog.prnEx(sof,"getWorkItem1");
      throw sof;
    }
    finally {
      LookupService.releaseConnectionLogErrors(dbServiceSR);
      dbServiceSR = null;
    }    
  }
  
  public WorkItemDetailStruct getWorkItemWIId(long workItemId, String _context)
    throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getWorkItemWIId wiid=" + workItemId);
    DbServiceSR dbServiceSR = null;
    try {
      WorkItemStruct wiStruct = null;
      dbServiceSR = LookupService.getDbService();
      wiStruct = dbServiceSR.getWorkItemWIId(workItemId);
      long piId = wiStruct.processInstanceId;
      this.getProcInstFromCache(piId, _context);
      WorkItemDetailStruct widStruct = new WorkItemDetailStruct(wiStruct, piId);
      return widStruct;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(18301, e,
          Long.toString(workItemId));
      dLog.prnEx(sof,"getWorkItem2");
      throw sof;
    }
    finally {
      LookupService.releaseConnectionLogErrors(dbServiceSR);
      dbServiceSR = null;
    }    
  }
  
  /**
   * openList returns an iterator over the process instances closed
   * between start and end.
   * @param filterId: filter id, only logged
   * @param start
   * @param end
   */
   private ElementIteratorSR openList(FilterEnum filterId, Date start, Date end) throws ServerOperationFailed{
   if (DebugLog.TRACE_INF) dLog.prn("openList filterid=" + filterId);   
   DbServiceSR dbService = null;  
     try {
      ElementIteratorSR iter = null;       
    // set filter expression
    TWFFilter twfFilter = new TWFFilter();
    CriteriaStruct[] dbSelect = new CriteriaStruct[2];
    String dbObjects = "";
    String starttime = "";
    String endtime = "";
     dbService = LookupService.getDbService();
      starttime = dbService.getDateForDb(start.getTime());
      endtime = dbService.getDateForDb(end.getTime());
    dbObjects = "ProcessInstance";
    dbSelect[0] = new CriteriaStruct();
    dbSelect[0].field = "ProcessInstance.closedTime";
    dbSelect[0].sqlOperator = ">=";
    dbSelect[0].value = starttime;
    dbSelect[1] = new CriteriaStruct();
    dbSelect[1].field = "ProcessInstance.closedTime";
    dbSelect[1].sqlOperator = "<=";
    dbSelect[1].value = endtime;
    // The fields required to be projected
    String dbProject[] = new String[5];
    dbProject[0] = "ProcessInstance.processInstanceId";
    dbProject[1] = "ProcessInstance.label";
    dbProject[2] = "ProcessInstance.initiator";
    dbProject[3] = "ProcessInstance.state";
    dbProject[4] = "ProcessInstance.priority";
    // The order by criteria
    OrderByStruct[] dbOrderBy = new OrderByStruct[1];
    dbOrderBy[0] = new OrderByStruct("processInstanceId", true);
    iter = LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, twfFilter);
    return iter;
  }
  catch (Exception e) {
    ServerOperationFailed sof =  new ServerOperationFailed(10428, e);
    dLog.prnEx(sof,"openList");
    throw sof;
  }
  finally {
    LookupService.releaseConnectionLogErrors(dbService);
    dbService = null;
  }    
	}
}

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
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.impl.DbUtilities;
import com.belnonex.iflow.server.dataobjects.ArchivedProcessDefinitionFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ArchivedProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.serverimpl.UdaFilterUtil;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.Twf30;
import java.rmi.RemoteException;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;
import com.belnonex.iflow.serveree.impl.wfengine.FlowEngine;
import com.belnonex.iflow.serveree.intf.UserAgentSR;
import com.belnonex.iflow.utilities.MetaDataPublisher;
import com.belnonex.iflow.utilities.UDDIPublisher;
import com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct;
import com.belnonex.iflow.common.server.archiving.ProcessDefinition;
import com.belnonex.iflow.common.server.archiving.ProcessInstance;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.UserAgentInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import java.util.Enumeration;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.utilities.Util;
import java.util.Properties;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.serveree.impl.metamodel.VMEvent;
import com.belnonex.iflow.common.wfapp.WFAppConstants;
import com.belnonex.iflow.common.wfapp.WFAppManifest;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.server.impl.serverimpl.DashboardKPIImpl;
import com.belnonex.iflow.server.wfapp.WFAppHandler;
import com.belnonex.iflow.serveree.intf.TriggerHandlerSR;
import java.io.File;
import java.io.InputStream;
import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.exceptions.ForeignException;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.SearchStruct;

/**
 * Session bean acting on behalf of one client user. It holds the client's
 * state and the client-facing operations for process definitions, process
 * instances, work items and list iterators.
 */
public class UserAgentImpl implements SessionBean, UserAgent, SessionSynchronization {

  /**
   * Login name given at creation; it is quoted into list filter conditions, compared with owners
   * and the publisher list, and passed to the UDDI and metadata publishers together with the
   * password.
   */
  protected String userName;
  /**
   * Password given at creation; it is handed on to the DMS session, the UDDI publisher and the
   * metadata publisher, and this class never checks it itself.
   */
  protected String password;
  /**
   * Client id given at creation; getClientId refuses 0, and logout, cleanUp and ejbRemove use this
   * id to delete the client's element locks and its active-user entry.
   */
  public long clientId;
  /**
   * Client context given at creation, described by the ejbCreate comment as "userName,clientId";
   * most calls pass this value on to LookupService and the remote objects whatever context
   * argument the caller supplied, and AssertContextExists checks it.
   */
  public String localClientContext;
  /**
   * Fixed at creation; AssertAdminUser lets a call through only when this is true, and
   * openListCompositeFilter switches admin sessions to other filter numbers. isAdmin and
   * deleteProcessDefinition consult the directory admin role instead of or besides this flag.
   */
  public boolean adminUser = false;
  /**
   * Static, so one value is shared by every instance of this class in the JVM; the code below
   * reads its au, sysEnv, fe and te members.
   */
  protected static ServerEnvServices svcs;
  public byte[] uaByteArray;

  public EJBObject userAgent;
  public Handle uaHandle = null;
  public boolean markForDeletion = false;
  public boolean deleteMessagePosted = false;
  /**
   * Iterator waiting to be removed after closeList on a server whose type is not EE-WL;
   * afterCompletion removes it once the transaction ends and resets this field to null. Only one
   * iterator can wait here at a time.
   */
  public transient ElementIteratorSR iteratorTobeRemoved = null;
  
  private static String webLogicNaming = "weblogic.jndi.WLInitialContextFactory";
  public DebugLog dLog;
  public Hashtable piTable;
  public Hashtable pdTable;
  /**
   * Maps the Long iterator ids handed to the client to the ElementIteratorSR they stand for; the
   * list methods add entries, the ei* methods read them, closeList takes out one entry and cleanUp
   * removes every held iterator before clearing the table.
   */
  public Hashtable iteratorTable;
  public transient DmsSession dmsIntf = null;
  public transient DirSession dirServiceSR = null;
  public transient DdFramework authenticateService = null;
  /**
   * Next iterator id; getIteratorObjectId returns the current value and then increments it, so the
   * first id handed out is -1, then 0, 1 and so on. The ids are unique only within this bean's
   * iteratorTable.
   */
  public long iteratorObjectId = -1;

  /**
   * ejbCreate sets this equal to userName; isAdminUserOrProcessOwner compares owners and admin
   * names with it, and the DMS methods open their session and check out files with it.
   */
  public String user = null; //cached user name
  /**
   * Enactment events waiting for commit; updateEventVector and recoverEnactmentEvents add to it,
   * postEvents sends its TWFEvent elements, and afterCompletion clears it after every transaction.
   */
  protected Vector returnEnacts = new Vector();
  /**
   * Notifications waiting for commit; besides updateEventVector, the delete methods add
   * NotificationInfo objects they build themselves, and postNotifications sends the whole vector
   * as one message.
   */
  protected Vector returnNotifs = new Vector();
  protected Vector returnVms = new Vector();
  /**
   * Sequence-id notifications waiting for commit; the delete methods and piMakeChoice add their
   * own SQNotificationData here, and postSQNotifications sends each element as its own message.
   */
  protected Vector returnSQNotifs = new Vector();
  /**
   * Passed to postEmailNotifications, which first lets ObjectCache add pending e-mail messages to
   * it and clears it after sending; no other method in this class adds to it.
   */
  protected Vector returnEmailNotifs = new Vector();
  /**
   * Property sets queued by updateIflowProperty; checkAndPost sends them on the trigger topic only
   * when the vector is not empty.
   */
  protected Vector returnPropVect = new Vector();
  /**
   * Timer instances waiting for commit, including those that recoverTimerEvents reads for a failed
   * server; SrvrUtils.postTimerInstance posts them and afterCompletion clears the vector.
   */
  protected Vector returnTimer = new Vector();

  /**
   * Set by each operation that queued something; afterCompletion posts the queues only when this
   * is true and the transaction committed, and resets it after posting.
   */
  protected boolean bPost = false;
  /**
   * Container context; setTxOutcome marks the current transaction for rollback through it, and
   * postDeleteMessage reads this bean's own EJB handle from it.
   */
  public SessionContext context;

  /**
   * Last dashboard KPI helper that was built; every KPI method replaces it with a new
   * DashboardKPIImpl bound to the connection that call took.
   */
  private transient DashboardKPI dashKPI = null;

  /**
   * The log prefix shows client id 0 and user null until ejbCreate replaces dLog with one that
   * names the real client id and user.
   */
  public UserAgentImpl() {
    dLog = new DebugLog(" cid=0 user=null " + "UA:");
    dLog.prn("UserAgentImpl- Instantiated");
  }

  public void setSessionContext(SessionContext context) {
    this.context = context;
  }

  /**
   * Creates the user agent of a signed-in client (UserAgentSH.create, called by the user agent
   * service at login).
   *
   * @param clientContext the client's context, "userName,clientId"
   * @param adminUser whether the admin methods are allowed
   */
  public void ejbCreate(String userName, String password, long clientId,
                        String clientContext, boolean adminUser) {
    // userName and user start with the same value; the field user is the copy used by the
    // admin-or-owner check and the DMS calls.
    this.userName = userName;
    this.user = userName;
    this.password = password;
    this.clientId = clientId;
    this.localClientContext = clientContext;
    this.adminUser = adminUser;
    // Each created bean starts with empty tables for process instances, process definitions and
    // iterators; cleanUp clears them and sets them to null on removal.
    this.piTable = new Hashtable();
    this.pdTable = new Hashtable();
    this.iteratorTable = new Hashtable();
    dLog = new DebugLog(" cid=" + clientId + " user=" + userName + " " + "UA:");
    if (DebugLog.TRACE_INF) dLog.prn("ejbCreate");
  }

  /** Releases the iterators and element locks, and signs the client off. */
  public void ejbRemove() {
    if (DebugLog.TRACE_INF) dLog.prn("ejbRemove");
    // cleanUp runs while clientId and the tables are still set: it removes the held iterators and
    // deletes the element locks, logging any failure instead of throwing, and only then is the
    // client dropped from the active users.
    cleanUp();
    ActiveUsers.deleteClient(this.clientId);
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }

  /**
   * Throws 10403 with the given context as parameter when svcs.au.authenticate rejects it and
   * returns normally otherwise; callers pass localClientContext, so the check is about this
   * session, not a context the client sent.
   */
  private void AssertContextExists(String clientContext) throws ServerOperationFailed {
    if (!UserAgentImpl.svcs.au.authenticate(clientContext)) {     
      ServerOperationFailed sof= new ServerOperationFailed(10403, clientContext);
      dLog.prn(0, "AssertContextExists: "+sof.toString());      
      throw sof;
    }
    return;
  }  
  
  /**
   * The name passed in only goes to the trace line; admin sessions return at once, and every other
   * session gets 10111 naming userName, which is logged before it is thrown.
   */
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
    // The admin role is asked for its members in the scope of this process instance id, so the
    // answer can differ from one instance to another; names are compared with the field user,
    // ignoring case.
    if (DebugLog.TRACE_INF) dLog.prn("isAdminUserOrProcessOwner()");
    /* need to check if the user is amongst admin role */
    try {
      String[] adminUsers = null;
      try {
        // The directory session is looked up on first use and kept in dirServiceSR, where the dir*
        // methods find it later.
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
      // A null member list counts as no admins; the check then goes on to the owner list instead
      // of failing.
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
    // Owners arrive as one comma-separated string; for "a,b" the tokens a and b are each compared
    // with user ignoring case, and when none matches the method returns false.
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
    // markForDeletion makes logout run its work once: a second call returns at once, and
    // afterCompletion later reads the same flag to decide whether to post the delete message for
    // this session.
    try {
      // if mark for deletion already set, do nothing
      if (this.markForDeletion) return;
      // set mark for deleting flag
      this.markForDeletion = true;
      // unlock elements
      deleteUserElementLocks(this.clientId);
      // The active-user entry goes after the element locks; both are keyed by this bean's
      // clientId.
      UserAgentImpl.svcs.au.deleteClient(this.clientId);
      // Code 18836 is only used to format a log line, never thrown: parameter 0 is the user name,
      // or the server's user name when no client context is set, and parameter 1 is the current
      // time as text.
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
  // Declared outside the try so that the finally block can release whatever connection was
  // obtained, including when an early check throws before any is taken.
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
    // With the security switch on, the user must be in the template publishers group: a group the
    // directory returns as null throws 10115 and a user missing from it throws 10116; with the
    // switch off anyone with a valid context may create definitions.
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
      // i is declared outside the loop so that after it, i equal to the list length means no name
      // matched ignoring case, which is the test that follows.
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
    // Whether the label already has a version row is recorded before anything is created: any
    // result other than -1 means it exists, and only a label without one gets a new row further
    // down.
    dbServiceSR = LookupService.getDbService();
      // check if the process definition exists
    if (dbServiceSR.getPDMajorVersionWithLock(procDefStruct.label) != -1)
      bExists = true;  
    // get the process definition version struct from the server
    procDefVerStruct = dbServiceSR.getProcessDefinitionVersionStruct(procDefStruct.label);
    procDefVerStruct.label = procDefStruct.label;
    // set creation time
    Date dt = new Date();
    // The creation time and the version numbers are written into the caller's struct itself, which
    // is then passed whole to the new definition.
    procDefStruct.creationTime = dt.getTime();
    // set the latest version fields
    procDefStruct.minorVersion = 0;
    // Example: with latest major version 3 the new definition becomes version 4.0; with 0, as for
    // a label never created, it becomes 1.0. The minor number is always reset to 0 here.
    if (procDefVerStruct.latestMajorVersion > 0)
      procDefStruct.majorVersion = procDefVerStruct.latestMajorVersion + 1;
    else
      procDefStruct.majorVersion = 1;
    // create process definition
    procDefER = LookupService.createProcessDefinition(
                  procDefStruct,
                  ProcessDefinitionStatesEnum.Draft.value(), 
                  this.userName, this.localClientContext); 
    // Only a label without a version row gets one, recording this definition as the latest version
    // and -1 as published id; for an existing label this method leaves the version row as it was.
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
    // The events reported by the new definition were queued just above and are sent by
    // afterCompletion only if the transaction commits.
    bPost = true;
    return pdId;
  }
  catch (Exception e) {
    // Any failure, including the publisher checks, marks the transaction for rollback before it is
    // wrapped in 10422, so neither the definition nor its queued events survive.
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
      // The private getDBIterator maps the filter's field ids straight to column names of the
      // ProcessDefinition object, with no table prefix, and turns grouped batching off.
      iter = getDBIterator("ProcessDefinition",filter,
                           TWFElementTypeEnum.ProcessDefinitionElement,false);
      // The iterator is kept under a fresh id in iteratorTable; the client passes that id to the
      // ei* methods to read rows and to closeList to release the iterator.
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
      // Same flow as the definition list but on the ProcessInstance object and element type; any
      // failure, including the context check, is wrapped in 18808.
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
      // Same flow again for the WorkItem object; the stored iterator is read and closed through
      // its id like the other lists, and failures become 10439.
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
    // The definition object is resolved with this session's context; the notUsed argument plays no
    // part, and the returned struct is whatever getAllDetails reports.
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
        // Loading the instance is the first check: a lookup that fails for this id and context
        // throws, and the error is wrapped in 10409 with the id as parameter.
        procInst =  getProcInstFromCache(processInstanceId, this.localClientContext);
    String name = this.userName;
    // With the security switch off any authenticated user passes; with it on the user must be an
    // owner or assignee of the instance, otherwise 10118 names the user and the instance id.
    if (SystemEnvironment.vSecuritySwitch) {
      // check if the user is an owner or assignee of the process instance
      if(!procInst.isOwnerOrAssignee(name)) {
        ServerOperationFailed sof = new ServerOperationFailed(10118, name);
        sof.setParam(1, Long.toString(processInstanceId));
        throw sof;
      }
    }
        // The id comes back unchanged; openProcessInstance and openProcessInstanceWithNotification
        // return it to their callers after these checks.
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
      // The work item is read by its activity instance id together with the responsible name,
      // which may be a user name or a role.
      wiStruct = dbServiceSR.getWorkItem(activityInstanceId, responsible);
      long piId = wiStruct.processInstanceId;
      // The process instance is looked up but the reference is not kept; a failed lookup still
      // fails the call with 18301. getProcInstFromCache ignores the _context argument and uses
      // this session's context.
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
      // Same as getWorkItem, but keyed by the work item's own id, with no responsible name needed.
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
    // Two criteria on ProcessInstance.closedTime, one >= start and one <= end, so instances closed
    // exactly at either end of the range are included.
    CriteriaStruct[] dbSelect = new CriteriaStruct[2];
    String dbObjects = "";
    String starttime = "";
    String endtime = "";
     dbService = LookupService.getDbService();
      // Both dates are turned into database literals by the db service from their millisecond
      // values, before the connection is released in finally.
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
    // Five columns are projected; archiveClosedProcInstsByDateRange reads column 0, the process
    // instance id, from each row.
    dbProject[0] = "ProcessInstance.processInstanceId";
    dbProject[1] = "ProcessInstance.label";
    dbProject[2] = "ProcessInstance.initiator";
    dbProject[3] = "ProcessInstance.state";
    dbProject[4] = "ProcessInstance.priority";
    // The order by criteria
    OrderByStruct[] dbOrderBy = new OrderByStruct[1];
    dbOrderBy[0] = new OrderByStruct("processInstanceId", true);
    // All conditions go in the criteria array; the TWFFilter passed along is new and empty, and
    // the rows come ordered by instance id ascending.
    iter = LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, twfFilter);
    return iter;
  }
  catch (Exception e) {
    ServerOperationFailed sof =  new ServerOperationFailed(10428, e);
    dLog.prnEx(sof,"openList");
    throw sof;
  }
  finally {
    // The connection is released when this method returns, while the iterator it opened stays
    // alive until its caller removes it.
    LookupService.releaseConnectionLogErrors(dbService);
    dbService = null;
  }    
	}

	/**
	 * Builds a list query for one of the numbered filters: the filter number picks fixed
	 * conditions, the view or table, the projected fields and a default order, the caller's
	 * list-field filters, UDA filters and sort orders are added on top, and the resulting iterator
	 * is stored in iteratorTable under a new id. Filters 13 and 22 go to getCompletedWorkItems
	 * instead.
	 */
	public long openListCompositeFilter(FilterEnum filterId, SelectElement[] listFieldFilters, 
			UdaSelectElement[] udaFilters, OrderByElement[] listFieldSortOrder, UdaOrderByElement[] udaSortOrder, String _context) throws ServerOperationFailed {

		if (DebugLog.TRACE_INF) dLog.prn("openListCompositeFilter filterid="+filterId);

		try {
			// Collects OrderByStruct entries keyed by their Integer sort sequence; UDA sort orders
			// and list sort orders both land here, and the composite getDBIterator reads them back
			// by sequence to form the final order.
			Hashtable orderSequences = new Hashtable();
			UdaFilterUtil udaFilterUtil = new UdaFilterUtil();
			// filter may be changed below for admins, while filterId keeps the caller's number;
			// the projection switch, the table name and the UDA helpers all use filterId.
			int filter = filterId.value();

			AssertContextExists(localClientContext);

			// Admin users are switched to the admin variants of filters 8 and 9.
			if (adminUser && filterId.value() == 8)
				filter = 19;
			// For an admin asking for 8 the condition switch runs case 19, which has no
			// conditions, while the projection switch still runs case 8, so admins see every
			// definition in the definition view, narrowed only by their own filters; 9 becomes 20,
			// which keeps only the owner condition.
			if (adminUser && filterId.value() == 9)
				filter = 20;

			TWFFilter twfFilter = new TWFFilter();
			TWFElementTypeEnum elementType = null;
			String dbObjects = "";
			Vector selectElementVector = new Vector();
			SelectElement selectElem = null;

			SelectElement[] selectList = null;

			int selectElementIndex = 0;
			int projectListCount = 0;
			int projectListIndex = 0;
			// The quoted user name goes straight into SQL condition values below, after passing
			// through DbUtilities.checkForIsolatedQuote.
			String quotedUserName = "'" + userName + "'";
			StringBuffer sbOwner = null;

			quotedUserName = DbUtilities.checkForIsolatedQuote (quotedUserName);
			// Conditions are SelectElements whose value may carry extra SQL: several cases append
			// an OR clause to the value, so with field F and values a and b the generated
			// condition reads F = a OR ( F = b ).
			switch (filter) {
			//////////////////////////////////////////////////////////////////////////////////
			// ProcessInstances
			//////////////////////////////////////////////////////////////////////////////////
			case 1:
				{
					// Example: the state condition's value becomes the running state followed by "
					// OR ( <state field>=<error state> )", so instances that are running or in
					// error both match.
					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisRunning.value() + sb.toString()));
				}
				break;
			case 2:
				{
					// Closed, suspended and error instances match: the value is the closed state
					// followed by two OR clauses on the state field.
					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisSuspend.value()));
					sb.append(" ) ");

					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisClosed.value() + sb.toString()));
				}
				break;

			case 3:
				{
					// The initiator condition's value carries an OR on the owner field, so an
					// instance matches when the user initiated it or owns it.
					sbOwner = new StringBuffer();
					sbOwner.append(quotedUserName);
					sbOwner.append(" OR ");

					sbOwner.append(" ( ");
					sbOwner.append(ListFieldsEnum.LfProcessInstanceOwner.toString());
					sbOwner.append("=");
					sbOwner.append(quotedUserName);
					sbOwner.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceInitiator.value(), "=", sbOwner.toString()));
				}
				break;

			case 4:
				{
					// The initiator-or-owner condition of filter 3 combined with the
					// running-or-error state condition of filter 1, as two separate select
					// elements.
					sbOwner = new StringBuffer();
					sbOwner.append(quotedUserName);
					sbOwner.append(" OR ");

					sbOwner.append(" ( ");
					sbOwner.append(ListFieldsEnum.LfProcessInstanceOwner.toString());
					sbOwner.append("=");
					sbOwner.append(quotedUserName);
					sbOwner.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceInitiator.value(), "=", sbOwner.toString()));

					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisRunning.value() + sb.toString()));
				}
				break;

			case 5:
				{
					// The initiator-or-owner condition combined with the closed, suspended or
					// error states of filter 2.
					sbOwner = new StringBuffer();
					sbOwner.append(quotedUserName);
					sbOwner.append(" OR ");

					sbOwner.append(" ( ");
					sbOwner.append(ListFieldsEnum.LfProcessInstanceOwner.toString());
					sbOwner.append("=");
					sbOwner.append(quotedUserName);
					sbOwner.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceInitiator.value(), "=", sbOwner.toString()));

					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisSuspend.value()));
					sb.append(" ) ");

					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisClosed.value() + sb.toString()));

				}
				break;

			//////////////////////////////////////////////////////////////////////////////////
			// WorkItems
			//////////////////////////////////////////////////////////////////////////////////
			case 6:
				// Every work item of any responsible except those in the Voted state.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "!=", Integer.toString(WorkItemStatesEnum.Voted.value())));
				break;
			case 7:
				// The caller's own work items, compared with the quoted user name, that are not in
				// the Voted state.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "!=", Integer.toString(WorkItemStatesEnum.Voted.value())));
				break;
			case 10:
				// The caller's work items in the Accepted state.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Accepted.value())));
				break;
			case 11:
				// The caller's work items in the Active state.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Active.value())));
				break;
			case 12:
				// The caller's work items in the Declined state.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Declined.value())));
				break;
			case 14:
				// Inactive work items of any responsible.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Inactive.value())));
				break;

			//////////////////////////////////////////////////////////////////////////////////
			// ProcessDefinitions
			//////////////////////////////////////////////////////////////////////////////////
			case 8:
			{
				// Published definitions OR drafts owned by the user: the draft clause compares
				// upper() of the owner field with upper() of the quoted name, so the owner match
				// ignores case.
				String stateFieldName = ListFieldsEnum.LfProcessDefinitionState.toString();
				String ownerFieldName = ListFieldsEnum.LfProcessDefinitionOwner.toString();

				StringBuffer sb = new StringBuffer();
				sb.append(" OR ");

				sb.append(" ( ");
				sb.append(" ( ");
				sb.append(stateFieldName);
				sb.append("=");
				sb.append(Integer.toString(ProcessDefinitionStatesEnum.Draft.value()));
				sb.append(" ) ");

				sb.append(" AND ");

				sb.append(" ( ");
				sb.append("upper");
				sb.append("(");
				sb.append(ownerFieldName);
				sb.append(")");
				sb.append("=");
				sb.append("upper");
				sb.append("(");
				sb.append(quotedUserName);
				sb.append(" ) ");
				sb.append(" ) ");



				sb.append(" ) ");
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "=", ProcessDefinitionStatesEnum.Published.value() + sb.toString()));
				break;
			}
			case 9:
				// Definitions owned by the user that are in none of the Private, Obsoleted or
				// Deleted states, each exclusion being its own condition.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionOwner.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Private.value())));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Obsoleted.value())));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Deleted.value())));
				break;
			case 17:
				// Definitions owned by the user whose state is neither Draft nor Published.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionOwner.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Draft.value())));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Published.value())));
				break;
			case 20:
				// Reached for admins through the remap of filter 9, or when a caller passes 20:
				// only the owner condition.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionOwner.value(), "=", quotedUserName));
				break;
			case 21:
				// Process instances in the error state only; they are projected through the
				// process instance list view below.
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", Integer.toString(ProcessInstanceStatesEnum.PisError.value())));
				break;
			//////////////////////////////////////////////////////////////////////////////////
			// Archived process definitions and instances
			//////////////////////////////////////////////////////////////////////////////////
			case 15:
			{
				// Archived definitions accept only two list fields, renumbered in place in the
				// caller's array to the archived numbering that getDBIterator reads: 0 stays 0 and
				// 2 becomes 1. Any other field throws 18084 naming it.
				if (listFieldFilters != null && listFieldFilters.length > 0) {
					for (int i = 0; i < listFieldFilters.length; i++) {
						if (listFieldFilters[i].fieldId == 0) {
							listFieldFilters[i].fieldId = 0;
						}
						else if (listFieldFilters[i].fieldId == 2) {
							listFieldFilters[i].fieldId = 1;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldFilters[i].fieldId).toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}
				// The sort fields are checked and renumbered the same way; the order actually used
				// for this filter is set to the archived id further down.
				if (listFieldSortOrder != null && listFieldSortOrder.length > 0) {
					for (int i = 0; i < listFieldSortOrder.length; i++) {
						if (listFieldSortOrder[i].fieldId == 0) {
							listFieldSortOrder[i].fieldId = 0;
						}
						else if (listFieldSortOrder[i].fieldId == 2) {
							listFieldSortOrder[i].fieldId = 1;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldSortOrder[i].fieldId).toString());
							sof.setParam(1, filterId.toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}				
			}
				break;
			case 16:
			{
				// Archived instances accept five list fields, renumbered in place: 5 to 0, 11 to
				// 1, 0 to 2, 9 to 3 and 10 to 4; any other field throws 18084 naming the field and
				// the filter.
				if (listFieldFilters != null && listFieldFilters.length > 0) {
					for (int i = 0; i < listFieldFilters.length; i++) {
						if (listFieldFilters[i].fieldId == 5) {
							listFieldFilters[i].fieldId = 0;
						}
						else if (listFieldFilters[i].fieldId == 11) {
							listFieldFilters[i].fieldId = 1;
						}
						else if (listFieldFilters[i].fieldId == 0) {
							listFieldFilters[i].fieldId = 2;
						}
						else if (listFieldFilters[i].fieldId == 9) {
							listFieldFilters[i].fieldId = 3;
						}
						else if (listFieldFilters[i].fieldId == 10) {
							listFieldFilters[i].fieldId = 4;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldFilters[i].fieldId).toString());
							sof.setParam(1, filterId.toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}
				// Sort fields get the same renumbering; the order used for this filter is still
				// set to the archived instance id further down.
				if (listFieldSortOrder != null && listFieldSortOrder.length > 0) {
					for (int i = 0; i < listFieldSortOrder.length; i++) {
						if (listFieldSortOrder[i].fieldId == 5) {
							listFieldSortOrder[i].fieldId = 0;
						}
						else if (listFieldSortOrder[i].fieldId == 11) {
							listFieldSortOrder[i].fieldId = 1;
						}
						else if (listFieldSortOrder[i].fieldId == 0) {
							listFieldSortOrder[i].fieldId = 2;
						}
						else if (listFieldSortOrder[i].fieldId == 9) {
							listFieldSortOrder[i].fieldId = 3;
						}
						else if (listFieldSortOrder[i].fieldId == 10) {
							listFieldSortOrder[i].fieldId = 4;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldSortOrder[i].fieldId).toString());
							sof.setParam(1, filterId.toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}
				
			}
			}


			// useGroupsWithBatching turns true when a sort needs bounded groups, either from the
			// primary list sort field or from a UDA sort with sequence 0, and it is passed on to
			// the iterator's useGroups.
			boolean useUdaView = false;
			boolean useGroupsWithBatching = false;

			// Add listFieldFilters to SelectElementVector.
			if (listFieldFilters != null && listFieldFilters.length > 0) {
				// The caller's filters are appended after the fixed conditions; for filters 15 and
				// 16 they now carry the renumbered field ids.
				for (int i = 0; i < listFieldFilters.length; i++)
					selectElementVector.addElement(listFieldFilters[i]);
			}

			int udaTypeValueColumn = -1;

			String udaDBObjects = "";
			Vector udaDBSelects = new Vector();

			// UDA filters first try one query on ProcessDataSet built from the db service's UDA
			// name mapping; any error there is only logged at level 1, and the connection is
			// released before the fallback runs.
			if (udaFilters != null && udaFilters.length > 0) {
				boolean success = false;
				
				DbServiceSR dbServiceSR = null;
				try {
					dbServiceSR = LookupService.getDbService();
		  			// Try to construct the optimized UDA filtering query on the process data set
            		NameValueStruct[] udaColMapping = dbServiceSR.getAllUdaNameMapping();
            		
					// A null or empty mapping leaves success false, which sends the filters to the
					// fallback below.
					if (udaColMapping != null && udaColMapping.length > 0) {
						udaDBObjects = "ProcessDataSet";
	            		success = udaFilterUtil.getOptmizedUdaDBSelects(filterId, udaDBObjects, udaFilters, udaDBSelects, udaColMapping);
	            	}
				}
				catch (Exception e) {
					dLog.prn(1, "Unable to construct the optimized UDA filtering query due to : "+e.getMessage());
				}
				finally {
					LookupService.releaseConnection(dbServiceSR);
					dbServiceSR = null;
				}
				
				// Otherwise join one UdaValues alias per UDA filter
				if (!success) {
		            // Fallback joins one UdaValues alias per filter; with two filters udaDBObjects
		            // becomes "UdaValues UdaValues0,UdaValues UdaValues1" and each filter adds its
		            // criteria against its own alias.
		            for (int i = 0; i < udaFilters.length; i++) {
						String udaDBObject = "UdaValues" + i ;
						if (i == 0)
							udaDBObjects = "UdaValues " + udaDBObject;
						else
							udaDBObjects = udaDBObjects + "," + "UdaValues " + udaDBObject;
						udaDBSelects = udaFilterUtil.getUdaDBSelects(filterId, udaDBObject, udaFilters[i], udaDBSelects);
					}
		         }
			}

			boolean udaSort = false; 
			OrderByElement[] orderByList = null;
			// The caller's sort order becomes the order list for every filter except the archived
			// 15 and 16, which get a fixed order by id below.
			if (listFieldSortOrder != null && listFieldSortOrder.length > 0 && filterId.value() != 15 && filterId.value() != 16) {
				orderByList = listFieldSortOrder;
				
				// first is the index of the element with sequence 0, the primary sort field, or -1
				// when no element has sequence 0, in which case no bounds are added.
				int first = -1;
				for(int k = 0; k < orderByList.length; k++){
					if(orderByList[k].getSequence() == 0){
					    first = k;
						break;	
					}
				}
				// Bound the first sort field so that the result can be batched in groups
				if(first >= 0){
					// Bounds are added unless the primary sort field is a primary key sorted
					// ascending: ascending gives >= then <=, descending gives <= then >=, both
					// with the literal value temporaryValue.
					if ( !ListFieldsEnum.isPrimaryKey(listFieldSortOrder[first].fieldId) || (ListFieldsEnum.isPrimaryKey(listFieldSortOrder[first].fieldId) && (listFieldSortOrder[first].ascending == false))){				
						selectElementVector.addElement(new SelectElement(listFieldSortOrder[first].fieldId,
								(listFieldSortOrder[first].ascending == true)? ">=" : "<=" , "temporaryValue")) ;
						selectElementVector.addElement(new SelectElement(listFieldSortOrder[first].fieldId,
								(listFieldSortOrder[first].ascending == true)? "<=" : ">=" , "temporaryValue")) ;
						
						useGroupsWithBatching = true;
					}
				}				
			}
			

			//Set Uda OrderBy.
			OrderByStruct[] dbOrderByUda = null;
			// UDA sort orders can add tables to udaDBObjects through the buffer and put their
			// OrderByStructs into orderSequences; the buffer is copied back so those tables join
			// the query.
			if(udaSortOrder != null && udaSortOrder.length > 0){
				udaSort = true;
				StringBuffer udaDBObjectBuf = new StringBuffer();
				if(udaDBObjects != null && !udaDBObjects.trim().equals("")){
					udaDBObjectBuf.append(udaDBObjects);
				}
				
				dbOrderByUda = udaFilterUtil.getUdaOrderBys(filterId, udaDBObjectBuf, udaSortOrder, orderSequences, udaDBSelects);
				
				udaDBObjects = udaDBObjectBuf.toString();

				// A UDA sort element with sequence 0 is the primary sort, so it turns on grouped
				// batching just as a primary list sort field does.
				for(int k = 0; k < udaSortOrder.length; k++){
					if(udaSortOrder[k].getSequence() == 0){
					    useGroupsWithBatching = true;
						break;	
					}						
				}
			}

			// Project list
			int[] projectList = null;

			// This switch uses the caller's filter number, not the remapped one, and picks the
			// view, the projected fields and the default order.
			switch (filterId.value()) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 21 :

				// Thirteen fields from the process instance list view, ending with the UDA string
				// value; filters 0 to 5 and 21 share them.
				elementType = TWFElementTypeEnum.ListFieldsEnum;
				projectListCount = 13;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceInitiator.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceState.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstancePriority.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceCreatedTime.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceParentId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceClosedTime.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceTitle.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceDescription.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionIdentifier.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfUdaStringValue.value();
				
				dbObjects = "ProcessInstanceListView";

				// Set default Order By if none Order By specified
				if ((listFieldSortOrder != null && listFieldSortOrder.length > 0) || (udaSortOrder != null && udaSortOrder.length > 0)) {
					break;
				} else {
					// Used only when neither a list sort nor a UDA sort was given: list field id 5
					// ascending.
					orderByList = new OrderByElement[1];
					orderByList[0] = new OrderByElement (5, true);
				}
				break;
			case 7 :
			case 11 :
			case 10 :
			case 12 :
			case 14 :
			case 6 :

				// Work item filters project thirteen fields from the work item list view,
				// including the process instance and definition each item belongs to.
				elementType = TWFElementTypeEnum.ListFieldsEnum;
				projectListCount = 13;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemActivityInstanceId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemResponsible.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemState.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemCreatedTime.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemPriority.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceTitle.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionIdentifier.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfUdaStringValue.value();
				
				dbObjects = "WorkItemListView";

				// Set default Order By if none Order By specified
				if ((listFieldSortOrder != null && listFieldSortOrder.length > 0) || (udaSortOrder != null && udaSortOrder.length > 0)) {
					break;
				} else {
					// Default order for work items when no sort was given: list field id 14
					// ascending.
					orderByList = new OrderByElement[1];
					orderByList[0] = new OrderByElement (14, true);
				}
				break;
			case 8 :
			case 9 :
			case 17 :
			case 19 :
			case 20 :
				// Six definition fields from the definition list view; 19 and 20 arrive here only
				// when a caller passes them directly, since a remapped admin keeps 8 or 9 in
				// filterId.
				projectListCount = 6 ;
				projectListIndex = 0;
				projectList = new int[projectListCount];

				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionOwner.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionState.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionMajorVersion.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionMinorVersion.value();

				elementType = TWFElementTypeEnum.ListFieldsEnum;
				dbObjects = "ProcessDefinitionListView";

				if ((listFieldSortOrder != null && listFieldSortOrder.length > 0) || (udaSortOrder != null && udaSortOrder.length > 0)) {
					break;
				} else {
					// Default order for definitions when no sort was given: list field id 0
					// ascending.
					orderByList = new OrderByElement[1];
					orderByList[0] = new OrderByElement (0, true);
				}
				break;
			case 15:
				// Archived definitions: id and label only, always ordered by id ascending and read
				// through the archived field numbering.
				projectListCount = 2;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ArchivedProcessDefinitionFieldsEnum.ApdfId.value();
				projectList[projectListIndex++] = ArchivedProcessDefinitionFieldsEnum.ApdfLabel.value();
				elementType = TWFElementTypeEnum.ArchivedProcessDefinitionElement;
				dbObjects = "ArchivedProcessDefinition";
				orderByList = new OrderByElement[1];
				orderByList[0] = new OrderByElement (ArchivedProcessDefinitionFieldsEnum.ApdfId.value(), true);				
				break;
			case 16:
				// Archived instances: id, label, definition id and the created and completed
				// times, always ordered by id ascending.
				projectListCount = 5;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.ApifId.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.ApifLabel.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.ProcessDefinitionId.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.TimeCreated.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.TimeCompleted.value();
				elementType = TWFElementTypeEnum.ArchivedProcessInstanceElement;
				dbObjects = "ArchivedProcessInstance";
				orderByList = new OrderByElement[1];
				orderByList[0] = new OrderByElement (ArchivedProcessInstanceFieldsEnum.ApifId.value(), true);				
				break;
			default :
				break;
			}

			// Populate Filter Struct

			// Fill the Select Element Array
			selectList = new SelectElement[selectElementVector.size()];
			// The vector is copied into the array in insertion order: fixed conditions first, then
			// the caller's filters, then any temporaryValue bounds.
			for (int i = 0; i < selectElementVector.size(); i++)
				selectList[i] = (SelectElement)selectElementVector.elementAt(i);

			// Filters 13 and 22 leave here before any iterator is built; the select list just made
			// is not used for them.
			if(filterId.value() == 22 || filterId.value() == 13){
				// completed work items are listed by getCompletedWorkItems
				return getCompletedWorkItems(filterId, listFieldFilters, listFieldSortOrder);
			}

			// filter is in object form now.
			twfFilter.select = selectList;
			twfFilter.project = projectList;
			twfFilter.orderBy = orderByList;

			ElementIteratorSR itera;
			try {
				// An iterator failure is wrapped in 10543 here, and the outer catch wraps that
				// again in 10428.
				itera = getDBIterator(filterId, dbObjects, twfFilter, elementType, useGroupsWithBatching, udaDBObjects, udaDBSelects, orderSequences);
			} catch (Exception e) {
				throw new ServerOperationFailed(10543, e);
			}
			// The id is taken only after the iterator exists, so a failed query does not consume
			// an id.
			long eiId = getIteratorObjectId();
			iteratorTable.put(new Long(eiId), itera);

			return eiId;

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10428, e);
			dLog.prnEx(sof, "openListCompositeFilter");
			throw sof;
		}
	}

    /**
     * completed activities
     */
    public long getCompletedWorkItems(FilterEnum filterId, SelectElement[] listFieldFilters, OrderByElement[] listFieldSortOrder)
    throws RemoteException, ServerOperationFailed
    {
        // Completed activities are History rows of the process producer type with the MakeChoice
        // event code, joined to their activity instance, its definition and its process instance;
        // each join is a criterion whose value is another column name.
        Vector dbSelectVector = new Vector();
        // Select all the history entries for the completed activites
        String dbObjects = "";
        TWFFilter twfFilter = new TWFFilter();

        // Field id 31 among the caller's filters needs the ProcessInstanceOwner table, so the
        // table list is chosen before the criteria are built.
        boolean ownerCriteria = false;
        if (listFieldFilters != null && listFieldFilters.length > 0) {
            for (int i = 0; i < listFieldFilters.length; i++) 
                if (listFieldFilters[i].fieldId == 31)
                    ownerCriteria = true;
        }
            
        if (ownerCriteria)
            dbObjects = "History, ActivityInstance, ActivityDefinition, ProcessInstance, ProcessInstanceOwner";
        else
            dbObjects = "History, ActivityInstance, ActivityDefinition, ProcessInstance";
            
        dbSelectVector .addElement(new CriteriaStruct("History.producerType", "=", new Integer(DbObjectTypeEnum.ProcessType.value()).toString()));
        dbSelectVector .addElement(new CriteriaStruct("History.eventCode", "=", new Integer(HistoryEventCodeEnum.MakeChoice.value()).toString()));
        dbSelectVector .addElement(new CriteriaStruct("History.consumerId", "=", "ActivityInstance.activityInstanceId"));
        dbSelectVector .addElement(new CriteriaStruct("ActivityInstance.activityDefinitionId", "=", "ActivityDefinition.activityDefinitionId"));
        
        // The activity type condition is split across field and value: the opening bracket sits in
        // the field name and the OR and closing bracket in the value, so the SQL reads
        // (activityTypeId = ActivityNode OR activityTypeId = VotingActivityNode).
        String leftBrace = "(";
        String rightBrace = ")";
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(ActivityTypeEnum.ActivityNode.value()));
        sb.append(" OR ");
        sb.append("ActivityDefinition.activityTypeId");
        sb.append("=");
        sb.append(Integer.toString(ActivityTypeEnum.VotingActivityNode.value()));
        sb.append(rightBrace);
        
        dbSelectVector.addElement(new CriteriaStruct(
            new StringBuffer().append(leftBrace).append("ActivityDefinition.activityTypeId").toString(), "=", sb.toString()));
    
        dbSelectVector .addElement(new CriteriaStruct("ActivityInstance.processInstanceId", "=", "ProcessInstance.processInstanceId"));
            
        String quotedUserName = new StringBuffer().append("'").append(userName).append("'").toString();
        quotedUserName = DbUtilities.checkForIsolatedQuote(quotedUserName);
        
        // Filter 13 keeps only entries whose History.responsible is the caller; filter 22 adds no
        // condition here and lists them for everyone.
        switch(filterId.value())
        {
            case 13:
                dbSelectVector .addElement(new CriteriaStruct("History.responsible", "=", quotedUserName));
            break;
        default:
            break;
        }
        
        // Only two of the caller's fields are used: 31 adds a join on instance id plus a condition
        // on ProcessInstanceOwner.owner, and 6 adds a state condition; other field ids are not
        // turned into criteria.
        if (listFieldFilters != null && listFieldFilters.length > 0) {
            for (int i = 0; i < listFieldFilters.length; i++) {
                // check for process owner field
                if (listFieldFilters[i].fieldId == 31)
                {
                    dbSelectVector .addElement(new CriteriaStruct("ProcessInstance.processInstanceId", "=", "ProcessInstanceOwner.processInstanceId"));
                    dbSelectVector .addElement(new CriteriaStruct("ProcessInstanceOwner.owner" , listFieldFilters[i].operation,listFieldFilters[i].value));
                }
                else if (listFieldFilters[i].fieldId == 6) {
                    // the state value comes quoted; strip the surrounding quotes
                    dbSelectVector.addElement(new CriteriaStruct("ProcessInstance.state", listFieldFilters[i].operation,listFieldFilters[i].value.substring (1,listFieldFilters[i].value.length()-1)));
                } 
            } // for(i)
        } // if

        // Ten columns from the joined tables, with the history id first and the process instance
        // label and title last.
        String dbProject[] = new String[10];
        dbProject[0] = "History.historyId";
        dbProject[1] = "History.eventType";
        dbProject[2] = "ActivityInstance.processInstanceId";
        dbProject[3] = "ActivityInstance.activityInstanceId";
        dbProject[4] = "ActivityDefinition.label";
        dbProject[5] = "History.responsible";
        dbProject[6] = "History.createdTime";
        dbProject[7] = "ProcessInstance.priority";
        dbProject[8] = "ProcessInstance.label";
        dbProject[9] = "ProcessInstance.title";
        
        OrderByStruct[] dbOrderBy;
        String firstField = "";
        boolean firstAscendingOrder = true;
        boolean useGroupsWithBatching  = false;
        // Each sort element's list field id is mapped to a column of the joined tables, for
        // example 15 to History.responsible and 20 to the activity instance id, and grouped
        // batching is turned on.
        if(listFieldSortOrder != null && listFieldSortOrder.length > 0) {
            // have to compute the sensible orderby fields
            useGroupsWithBatching = true;
          
            // march through the array of order by criteria.
            dbOrderBy = new OrderByStruct[listFieldSortOrder.length];
            for(int i=0; i<listFieldSortOrder.length; i++) {
                String thisField = "";
                switch (listFieldSortOrder[i].fieldId) {
	                case 5:
	                    thisField = "ActivityInstance.processInstanceId";
	                    break;
	                case 6:
	                    thisField = "ProcessInstance.state";
	                    break;
	                case 7:
	                    thisField = "ProcessInstance.initiator";
	                    break;
	                case 8:
	                    thisField = "ProcessInstance.priority";
	                    break;
	                case 9:
	                    thisField = "ProcessInstance.createdTime";
	                    break;
	                case 11:
	                    thisField = "ProcessInstance.label";
	                    break;
	                case 12:
	                    thisField = "ProcessInstance.title";
	                    break;
	                case 15:
	                    thisField = "History.responsible";     
	                    break;
	                case 19:
	                    thisField = "ActivityDefinition.label";
	                    break;
	                case 20:
	                    thisField = "ActivityInstance.activityInstanceId";
	                    break;
                    default:
                        break;
                } // switch(..)
                dbOrderBy[i] = new OrderByStruct(thisField, listFieldSortOrder[i].ascending);
                
                if(i==0) {
                    // make a note of the first orderby field and its direction as
                    // needed for the list construction logic
                    firstField = thisField;
                    firstAscendingOrder = listFieldSortOrder[i].ascending;
                }
            } // for(i... march through sort elements
            // As in openListCompositeFilter, the primary sort field gets a temporaryValue pair, >=
            // then <= for ascending or the reverse for descending; here the primary field is the
            // element at index 0, not the one with sequence 0.
            dbSelectVector.addElement(new CriteriaStruct(firstField, ((firstAscendingOrder)?">=":"<="), "temporaryValue"));
            dbSelectVector.addElement(new CriteriaStruct(firstField, ((firstAscendingOrder)?"<=":">="), "temporaryValue"));
        } else {
            // Without sort elements the order is History.historyId ascending and grouped batching
            // stays off.
            dbOrderBy = new OrderByStruct[1];
            dbOrderBy[0] = new OrderByStruct("History.historyId", true);
		        useGroupsWithBatching  = false;
        }

        CriteriaStruct[] dbSelect = new CriteriaStruct[dbSelectVector.size()];
        for(int i=0; i<dbSelectVector.size(); i++)
        dbSelect[i] = (CriteriaStruct)dbSelectVector.elementAt(i);	

        
        // Set up the iterator using generic form as to be able to break up if it is too long. 
        ElementIteratorSR iter =
            LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, twfFilter);
        // Grouped mode is set on the iterator before its id is handed out, so the first read
        // already uses it.
        iter.useGroups(useGroupsWithBatching);
        
        long eiId = getIteratorObjectId();
        iteratorTable.put(new Long (eiId), iter);
        return eiId;
    }

    
    /**
     * Delegates to openListCompositeFilter with this session's context and returns the same
     * iterator id; no notification is set up here.
     */
    public long openListCompositeFilterWithNtfx(FilterEnum filterId, SelectElement[] listFieldFilters,
        UdaSelectElement[] udaFilters, OrderByElement[] listFieldSortOrder, UdaOrderByElement[] udaSortOrder,
        String notUsed)
    throws ServerOperationFailed {
        if(DebugLog.TRACE_INF) dLog.prn("openListCompositeFilterWithNtfx()");
        // The current implementation ignores 'notUsed'.
        return openListCompositeFilter(filterId, listFieldFilters, udaFilters, listFieldSortOrder, udaSortOrder, localClientContext);
    }
    
    /**
     * Goes through openProcessInstance to getProcessInstance, so the context and owner-or-assignee
     * checks run and the same id comes back.
     */
    public long openProcessInstanceWithNotification(long procInstId, String notUsed)
    throws ServerOperationFailed
    {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("openProcessInstanceWithNotification piid="+procInstId);
        ProcessInstanceER procInst = null;
        
        // Pass on the local client context as the second parameter
        return openProcessInstance(procInstId,localClientContext);
    }

    /**
     * Drops the id from iteratorTable and removes the iterator bean, at once when the server type
     * is EE-WL and otherwise in afterCompletion through iteratorTobeRemoved; failures are only
     * logged with code 18204 and are not thrown.
     */
    public void closeList(long observerId, String notUsed)
    throws ServerOperationFailed {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("closeList observerid="+observerId);
        try
        {
            ElementIteratorSR elItr = (ElementIteratorSR)iteratorTable.remove(new Long (observerId));
            if(SystemEnvironment.vServerType.equalsIgnoreCase("EE-WL"))
                elItr.remove();
            else
                iteratorTobeRemoved = elItr; 
        } catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed (18204, e);
            sof.setParam(1, observerId);
            dLog.prn (0, "closeList: "+sof);
        }
    
    }

    public long openProcessInstance(long procInstId,String notUsed)
        throws ServerOperationFailed {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("openProcessInstance piid="+procInstId);
        return getProcessInstance(procInstId,localClientContext);
    }
    
    /**
     * Checks the struct against a new Twf30 process type and returns its message;
     * pdStartNewProcessWithData, pdCreateProcess and piCommit treat any non-empty result as
     * invalid.
     */
    public String validateProcessDefinition(ProcessDefinitionStruct procDefStruct,String notUsed) 
        throws ServerOperationFailed {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("validateProcessDefinition");
        try
        {
            AssertContextExists(localClientContext);
            ProcessType pt = new Twf30("TWF30", 0,"TWF30", true,true,true,null);
            return pt.validateDefinition(procDefStruct);
        } catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed (18828, e);
            dLog.prnEx(sof,"validateProcessDefinition");
            throw sof;
        }
    }
    
    /**
     * Maps an option name, matched ignoring case and often also under a TWF-prefixed alias, to the
     * matching svcs.sysEnv value as text; the two password options need an admin session, names
     * starting with client. go to getClientProperty, and an unknown name throws 11005.
     */
    public String getServerOption(String parmName)
    throws ServerOperationFailed  {
        if(DebugLog.TRACE_INF) dLog.prn("getServerOption parmName = "+parmName);
        if(parmName.equalsIgnoreCase("ServerAcceptRequired") ||               
            parmName.equalsIgnoreCase("TWFServerAcceptRequired")) {
            return String.valueOf(svcs.sysEnv.vServerAcceptRequired);
        } else if(parmName.equalsIgnoreCase("ServerReassignMode") ||               
            parmName.equalsIgnoreCase("TWFServerReassignMode")) {             
            return svcs.sysEnv.vServerReassignMode;
        } else if(parmName.equalsIgnoreCase("SecuritySwitch") ) {               
            return String.valueOf(svcs.sysEnv.vSecuritySwitch);
        } else if(parmName.equalsIgnoreCase("DMSRoot") ) {               
            return svcs.sysEnv.vDMSRoot;
        } else if(parmName.equalsIgnoreCase("LDAPServer") ) {               
            return svcs.sysEnv.vLDAPProviderUrl;
        } else if(parmName.equalsIgnoreCase("LDAPAccessUserID") ) {               
            return svcs.sysEnv.vLDAPAccessUserID;
        } else if(parmName.equalsIgnoreCase("LDAPAccessUserPassword") ) {               
            // AssertAdminUser throws for non-admin sessions before the value is read.
            AssertAdminUser("getServerOption " + parmName);
            return svcs.sysEnv.vLDAPAccessUserPassword;
        } else if(parmName.equalsIgnoreCase("ServerRoot") ||               
            parmName.equalsIgnoreCase("TWFServerRoot")) {             
            return svcs.sysEnv.vServerRoot;
        } else if(parmName.equalsIgnoreCase("ServerBaseURL") ||               
            parmName.equalsIgnoreCase("TWFServerBaseURL")) {             
            return svcs.sysEnv.vServerBaseURL;
        } else if(parmName.equalsIgnoreCase("ProactiveNotificationEnabled") ||               
            parmName.equalsIgnoreCase("TWFServerProactiveNotification")) {         
            return String.valueOf(svcs.sysEnv.vProactiveNotificationEnabled);
        } else if(parmName.equalsIgnoreCase("AnalyticsServerName")) {             
            return svcs.sysEnv.vAnalyticsServerName;
        } else if(parmName.equalsIgnoreCase("AnalyticsCubeNames")) {             
            return svcs.sysEnv.vAnalyticsCubeNames;
        } else if(parmName.equalsIgnoreCase("ValidateProcessNameLength")) {             
            return String.valueOf(svcs.sysEnv.vValidateProcessNameLength);
        } else if(parmName.equalsIgnoreCase("ValidateFormPathLength")) {             
            return String.valueOf(svcs.sysEnv.vValidateFormPathLength);
        } else if(parmName.equalsIgnoreCase("ServerName") ||
            parmName.equalsIgnoreCase("TWFServerName")) {
            return svcs.sysEnv.vServerName;
        } else if(parmName.equalsIgnoreCase("AdminRole") ||
            parmName.equalsIgnoreCase("TWFAdminRole")) {
            return svcs.sysEnv.vAdminRole;
        } else if(parmName.equalsIgnoreCase("DMSFileTransferProtocol")) {             
            return svcs.sysEnv.vDMSFileTransferProtocol;
        }else if(parmName.equalsIgnoreCase("ServerEmailAddress") ||
            parmName.equalsIgnoreCase("TWFServerEmailAddress")) {
            return svcs.sysEnv.vServerEmailAddress;
        }else if (parmName.equalsIgnoreCase("ServerEMailBaseURL") ||
            parmName.equalsIgnoreCase("TWFServerEMailBaseURL")) {
            return svcs.sysEnv.vServerEMailBaseURL;
        }else if (parmName.toLowerCase().startsWith("client.")){
            // pick-up client properties
            return svcs.sysEnv.getClientProperty(parmName);
        }else if (parmName.equalsIgnoreCase("SwapLinkageUserName")){
        	return svcs.sysEnv.vSwapLinkageUserName;
        }else if (parmName.equalsIgnoreCase("SwapLinkagePassword")){
        	AssertAdminUser("getServerOption " + parmName);
        	return svcs.sysEnv.vSwapLinkagePassword;
        }else if (parmName.equalsIgnoreCase("DMSFileSeparator")){
        	return svcs.sysEnv.vDMSFileSeparator;
        }else if (parmName.equalsIgnoreCase("ServerType")) {          
            return svcs.sysEnv.vServerType;
        }else if (parmName.equalsIgnoreCase("UDDIInquiryURL")) {          
            return svcs.sysEnv.vUddiInquiryURL;
        }else if (parmName.equalsIgnoreCase("WIResponsible")) {          
            return svcs.sysEnv.vWIResponsible;
        }else if (parmName.equalsIgnoreCase("SupportGroupWorkItem")) {          
            return String.valueOf(svcs.sysEnv.vSupportGroupWorkItem);
        }else if (parmName.equalsIgnoreCase("ServerInGlobalTxn")) {          
            return String.valueOf(svcs.sysEnv.vServerInGlobalTxn);
        }else if (parmName.equalsIgnoreCase(SystemEnvironment.kWSHttpProxyHost)) {          
            return String.valueOf(svcs.sysEnv.vWSHttpProxyHost);
        }else if (parmName.equalsIgnoreCase(SystemEnvironment.kWSHttpProxyPort)) {          
            return String.valueOf(svcs.sysEnv.vWSHttpProxyPort);
        } else {
            dLog.prn(0, "Trying to get an invalid server option = "+parmName);
            ServerOperationFailed sof = new ServerOperationFailed (11005, parmName);
            dLog.prn (0, "getServerOption: "+sof);
            throw sof;
        }
    }
    

	
	/**
	 * DBIterator vector adjusted to take into the account the UDA filters
	 * @param udaDBObjects - comma separated list of dbobjects on which the UDA filters are needed
	 * @param udaDBSelects - CriteriaStruct containing select criteria of UDA filters
	 * @param orderSequences - external order sequencing
	 * @param filter TWFFilter containing the search criteria
	 * @throws ServerOperationFailed
	 */
	public ElementIteratorSR getDBIterator(FilterEnum filterId, String dbObjects, TWFFilter filter, 
			TWFElementTypeEnum twfElemType, boolean useGroupsWithBatching, String udaDBObjects, 
			Vector udaDBSelects, Hashtable orderSequences) throws ServerOperationFailed {
		// Turns the TWFFilter into criteria, projections and orders whose column names carry the
		// table chosen by UdaFilterUtil for the filter number, joins the UDA tables and criteria,
		// and opens the iterator with the given grouping mode.
		try
		{
			if (DebugLog.TRACE_INF) dLog.prn("getDBIterator()");
			UdaFilterUtil udaFilterUtil = new UdaFilterUtil();
			CriteriaStruct[] dbSelect;
			ElementIteratorSR iter = null;
			int i;

			if (filter.select != null) {
				dbSelect = new CriteriaStruct[filter.select.length];
				for (i = 0; i < dbSelect.length; i++) {
					dbSelect[i] = new CriteriaStruct();
					// Select fields use IdlEnumToDBFieldName for the element type; for table T and
					// field F the criterion field becomes "T.F", with operation and value copied
					// from the SelectElement.
					dbSelect[i].field = (udaFilterUtil.getTableNamefromFilter(filterId)) +"."+ (IdlEnumToDBFieldName.getFieldName(twfElemType, filter.select[i].fieldId));
					dbSelect[i].sqlOperator = filter.select[i].operation;
					dbSelect[i].value = filter.select[i].value;
				}
			} else
				dbSelect = new CriteriaStruct[0];
			
			String[] dbProject;
			if (filter.project != null) {
				dbProject = new String[filter.project.length];
				for (i = 0; i < filter.project.length; i++) {
					// List views are projected by the ListFieldsEnum name and archived tables by
					// the IdlEnumToDBFieldName name, each as "T.name AS name" so the result column
					// keeps the plain name.
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)){
						dbProject[i] = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (ListFieldsEnum.from_int(filter.project[i 
						       ]).toString())+" AS "+ (ListFieldsEnum.from_int(filter.project[i]).toString());
					} else {
						dbProject[i] = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (IdlEnumToDBFieldName.getFieldName(twfElemType, filter.project[i])) + " AS "+(IdlEnumToDBFieldName.getFieldName(twfElemType, filter.project[i]));
					}
				}
			} else
				dbProject = new String[0];
			
			OrderByStruct[] dbOrderBy;
			if (filter.orderBy != null) {
				dbOrderBy = new OrderByStruct[filter.orderBy.length];
				for (i = 0; i < filter.orderBy.length; i++) {
					dbOrderBy[i] = new OrderByStruct();
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
						dbOrderBy[i].field = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (ListFieldsEnum.from_int(filter.orderBy[i].fieldId).toString());
					} else {
						dbOrderBy[i].field = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (IdlEnumToDBFieldName.getFieldName(twfElemType, filter.orderBy[i].fieldId));
					}
					// Each list order is filed under its sequence number next to any UDA orders
					// already there; an entry with the same sequence replaces the earlier one in
					// the Hashtable.
					orderSequences.put(new Integer(filter.orderBy[i].getSequence()),dbOrderBy[i]);
					dbOrderBy[i].ascending = filter.orderBy[i].ascending;
				}
			} else
				dbOrderBy = new OrderByStruct[0];
			
			// Iterator code to support UDA filters
			if ((udaDBObjects != null) && !udaDBObjects.equals("")){
				// The UDA tables are appended to the comma-separated object list, after the view
				// or table chosen by the filter.
				dbObjects = (dbObjects)+","+ (udaDBObjects);
			}
			int dbObjectCnt = 0;
			
			if (dbSelect != null)
				dbObjectCnt = dbObjectCnt + dbSelect.length;
			
			if(udaDBSelects != null)
				dbObjectCnt = dbObjectCnt + udaDBSelects.size();
			// The criteria array holds the list criteria first and the UDA criteria after them,
			// sized from both counts.
			CriteriaStruct[] dbTotalSelect = new CriteriaStruct[dbObjectCnt];
			dbObjectCnt = 0;

			if ( dbSelect != null) {
				for (int k = 0; k < dbSelect.length; k++, dbObjectCnt++) {
					dbTotalSelect[dbObjectCnt] = dbSelect[k];
				}
			}

			if (udaDBSelects != null) {
				for (int k = 0; k < udaDBSelects.size(); k++, dbObjectCnt++) {
					dbTotalSelect[dbObjectCnt] = (CriteriaStruct)udaDBSelects.elementAt(k);
				}
			}
			// The final order array is read from orderSequences by keys 0 up to its size minus
			// one, so the sequence numbers decide sort precedence; the array built above only fed
			// the table.
			dbOrderBy = new OrderByStruct[orderSequences.size()];
			for (int k=0;k<orderSequences.size();k++){
				dbOrderBy[k] = (OrderByStruct)(orderSequences.get(new Integer(k)));
			}
			iter = LookupService.getElementIterator(dbObjects, dbTotalSelect, dbProject, dbOrderBy, filter);
			iter.useGroups(useGroupsWithBatching);

			return iter;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10001, e);
			dLog.prnEx(sof, "getDBIterator");
			throw sof;
		}
	}
	
	/**
	 * Creates an iterator for a database search.
	 *
	 * @param dbObjects List of database objects needed to answer the query in a comma-separated list
	 * @param filter TWFFilter containing the search criteria
	 * @param twfElemType type of the result objects of the search
	 * @exception ServerOperationFailed
	 * @return a reference to the iterator just created
	 */
	private ElementIteratorSR getDBIterator(String dbObjects, TWFFilter filter, TWFElementTypeEnum twfElemType, boolean useGroupsWithBatching) throws ServerOperationFailed
	{
		// Plain variant: column names come without table prefix or alias, no UDA tables are
		// joined, the order is taken from the filter in its array order, and the given grouping
		// flag is applied.
		if (DebugLog.TRACE_INF) dLog.prn("getDBIterator");

		try
		{
			CriteriaStruct[] dbSelect;
			ElementIteratorSR iter = null;
			int i;

			if (filter.select != null) {
				dbSelect = new CriteriaStruct[filter.select.length];
				for (i = 0; i < dbSelect.length; i++) {
					dbSelect[i] = new CriteriaStruct();
					dbSelect[i].field = IdlEnumToDBFieldName.getFieldName(twfElemType, filter.select[i].fieldId);
					dbSelect[i].sqlOperator = filter.select[i].operation;
					dbSelect[i].value = filter.select[i].value;
				}
			} else
				dbSelect = new CriteriaStruct[0];
			
			String[] dbProject;
			if (filter.project != null) {
				dbProject = new String[filter.project.length];
				for (i = 0; i < filter.project.length; i++) {
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
						dbProject[i] = ListFieldsEnum.from_int(filter.project[i]).toString();
					} else {
						dbProject[i] = IdlEnumToDBFieldName.getFieldName(twfElemType, filter.project[i]);
					}
				}
			} else
				dbProject = new String[0];
			
			OrderByStruct[] dbOrderBy;
			if (filter.orderBy != null) {
				dbOrderBy = new OrderByStruct[filter.orderBy.length];
				for (i = 0; i < filter.orderBy.length; i++) {
					dbOrderBy[i] = new OrderByStruct();
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
						dbOrderBy[i].field = ListFieldsEnum.from_int(filter.orderBy[i].fieldId).toString();
					} else {
						dbOrderBy[i].field = IdlEnumToDBFieldName.getFieldName(twfElemType, filter.orderBy[i].fieldId);
					}
					dbOrderBy[i].ascending = filter.orderBy[i].ascending;
				}
			} else
				dbOrderBy = new OrderByStruct[0];

			iter = LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
			iter.useGroups(useGroupsWithBatching);

			return iter;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10001, e);
			dLog.prnEx(sof, "getDBIterator");
			throw sof;
		}
	}

	/**
	 * This returns the current client Id
	 * @exception ServerOperationFailed
	 * @return a unique identifier associated with the client
	 */
	public long getClientId() throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getClientId");

		// A client id of 0 counts as unset and throws 10109 without logging.
		if (clientId == 0) {
			ServerOperationFailed sof = new ServerOperationFailed(10109);
			throw sof;
		}

		return clientId;
	}

	/**
	 * This gets the identifiers of all the process instances created for this process definition.
	 * 
	 * @param procDefId the process definition ID
	 * @param notUsed not used
	 * @return process instance IDs for the given process definition
	 * @exception ServerOperationFailed if operation fails
	 */
	public long[] getProcInstsIdsForProcDef(long procDefId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getProcInstsIdsForProcDef( " +procDefId+" )");
		
		DbServiceSR dbServiceSR = null;
		try {
			// check that context is still valid and let user carry on
			AssertContextExists(localClientContext);

			dbServiceSR = LookupService.getDbService();
			return dbServiceSR.getProcInstIdsForProcDef(procDefId);

		} catch (DbOperationFailed e) {
			// Only DbOperationFailed is caught and turned into 10448; a failed context check
			// passes its own ServerOperationFailed through unchanged.
			ServerOperationFailed sof = new ServerOperationFailed(10448, " procDefId : " + procDefId);
			dLog.prn(0, "getProcInstsIdsForProcDef: " + sof);
			throw sof;
		} finally {
			LookupService.releaseConnectionLogErrors(dbServiceSR);
			dbServiceSR = null;
		}
	}

	/**
	 * Mark a process as an 'error'
	 * @param procInstId process instance ID of the process to mark
	 * @param notUsed not used
	 * @return the process instance as a {@link ProcessInstanceStruct}
	 * @exception ServerOperationFailed
	 */
	public ProcessInstanceStruct markProcessAsError(long procInstId, String reason, String notUsed) throws ServerOperationFailed
	{
		// Terminates an instance through its process type: after the owner-or-admin check it
		// writes a __Terminate history entry, asks the process type to terminate with that event,
		// queues the resulting events and returns the instance read back from ObjectCache.
		if (DebugLog.TRACE_INF) dLog.prn("markProcessAsError( " +procInstId+" )");
		
		DbServiceSR dbServiceSR = null;
		try {
                	// check that context is still valid and let user carry on
        		AssertContextExists(localClientContext);
			//check user owns this process instance
			ProcessInstanceER pi =  getProcInstFromCache(procInstId, localClientContext);
			// Admins and owners of the instance pass; everyone else gets 10077 with the instance
			// id.
			if (!isAdminUserOrProcessOwner (pi, userName)) {
				throw new ServerOperationFailed(10077, Long.toString(procInstId)+" Mot a owner or admin user");
			}
			
			// Extract the work item which caused this error
			long consumerId = -1;
			try
			{
				// The consumer id is read from the reason between index 6 and the first ')'; a
				// reason such as "Error(42) timed out" gives 42, and text that does not fit this
				// shape, or a null reason, yields -1.
				consumerId = Long.parseLong(reason.substring(6, reason.indexOf(")")));
			}
			catch (Exception any) 
			{                   
				consumerId = -1;
			} 

			// produce the 'history'
			dbServiceSR = LookupService.getDbService();
			// The history row gets a fresh History id and names this process as producer and the
			// parsed id as consumer; updateDBObj runs before getDBObj so the row written carries
			// the fields just set.
			TWFEvent evt = new TWFEvent();
			evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbServiceSR);
			evt.eventType = "__Terminate";
			evt.eventCode = 0;
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = System.currentTimeMillis();
			evt.responsible = svcs.au.getClientLoginNameFromContext(localClientContext);
			evt.isHandled = 4;
			evt.producerType = (WFElement.METATYPE_PROCESS);
			evt.producerId = procInstId;
			evt.consumerType = WFElement.METATYPE_PROCESS;
			evt.consumerId = consumerId;
			evt.processInstanceId = procInstId;
			evt.updateDBObj();
			dbServiceSR.createHistory(evt.getDBObj());
		
			// get process type
			FlowEngine fe = svcs.fe;
			// The process type object is fetched from the flow engine with id 0, whatever
			// definition the instance belongs to.
			com.belnonex.iflow.serveree.impl.metamodel.ProcessType procType = fe.getProcessTypeObject(0L);
					
			// terminate process
			EventSet enactmet = (procType.terminate(evt, dbServiceSR, reason));
			// Notifications, enactments, VM events and sequence notifications of the termination
			// are queued; no timer instances are passed here.
			updateEventVector(enactmet.getNotificationEvents(),
					enactmet.getEnactmentEvents(), 
					enactmet.getVmEvents(),
					enactmet.getSQNotificationEvents(), null);
			bPost = true;
			return ObjectCache.getProcessInstance(procInstId, dbServiceSR);

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10077, e, Long.toString(procInstId));
			dLog.prn(0, "markProcessAsError: " + sof);
			throw sof;
		} finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
			dbServiceSR = null;
		}
	}

	/** returns the number of active process instances for specified process definition
	 * @param procDefId process definition ID 
	 */
	protected int getActiveProcessesCount(long procDefId, DbServiceSR dbService) throws DbOperationFailed
	{
		int piCount;
		piCount = dbService.getActiveProcessCount(procDefId); 
		return piCount;
	}

	/** gets all closed processe instance IDs for a given PD
	 * @param procDefId process definition ID
	 */
	protected long[] getClosedProcessIds(long procDefId, String owner, DbServiceSR dbService) throws DbOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getClosedProcessIds pdid="+procDefId);
		long[] piIds = null;
	
		try {
			// The owner argument is not used in the query; a failure is logged and rethrown as a
			// new DbOperationFailed with the same code.
			piIds = dbService.getClosedProcessInstanceIds(procDefId);
		} catch (DbOperationFailed db) {
			DbOperationFailed sof = new DbOperationFailed(db.getErrorCode(), db);
			dLog.prn(0, "getClosedProcessIds: " + sof);
			throw sof;
		}
		return piIds;
	}

	/**
	 * Delete a process definition
	 * @param procDefId definition ID of the process to delete
	 * @exception ServerOperationFailed
	 */
	public void deleteProcessDefinition(long procDefId , String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("deleteProcessDefinition pdid="+procDefId);

		String wsdlUrl = null;
		MetaDataPublisher mdp = null;
		UDDIPublisher uddip = null;	
		try {
			String user = userName;
	
			// The definition and its details are loaded before anything changes, because the
			// label, owner and sequence id are needed for unpublishing and for the notifications
			// sent after removal.
			ProcessDefinitionER procDef = getProcDefFromCache(procDefId, localClientContext);
			ProcessDefinitionStruct pds = procDef.getAllDetails();
			
			boolean isAdmin = adminUser;

			// A session that was not created as admin still counts as admin when the directory
			// lists the user in the admin role, compared ignoring case.
			if (!isAdmin) 
			{
				String [] adminUserlist = dirGetUserList(SystemEnvironment.vAdminRole);
				if (adminUserlist != null)
				{
					for (int i=0; i< adminUserlist.length; i++ ) 
					{
						if (adminUserlist[i].equalsIgnoreCase(user)) {
							isAdmin = true;
						}
					}
				}
			}
			
			if (isAdmin) 
			{
				// With UDDI publishing on, the WSDL URL is built from the e-mail base URL, label,
				// id and version "major.minor" such as "2.0" and unpublished before removal; with
				// WebDAV publishing on, the metadata is unpublished by label.
				if (SrvrUtils.isUDDIPublishingEnabled()){
					uddip = new UDDIPublisher(pds,userName,password);			
					wsdlUrl = uddip.getPdWsdlURL(SystemEnvironment.vServerEMailBaseURL, pds.label, pds.processDefinitionId, "" + pds.majorVersion + "." + pds.minorVersion);
	
					uddip.unPublishWSDL(wsdlUrl);
				}
				if (SrvrUtils.isWebDAVPublishingEnabled()){
					mdp = new MetaDataPublisher(this,userName,password);		
					mdp.unPublishMetaData(pds.label);
				}
				procDef.remove();
	        }
	        else 
	        {
				// a definition in state 1 can only be deleted by the administrator
				if ((pds.state == 1) && !isAdmin) 
				{
					throw new ServerOperationFailed(10213, user);
				}

				// In this branch isAdmin is false, so the state check above refuses every
				// definition in state 1 with 10213, and a user who is not the owner, compared
				// ignoring case, gets 10419.
				String owner = procDef.getAllDetails().owner;
				if (!user.equalsIgnoreCase(owner)) 
				{
					throw new ServerOperationFailed(10419, user);
				}
				if (SrvrUtils.isUDDIPublishingEnabled()){
					uddip = new UDDIPublisher(pds,userName,password);
					wsdlUrl = uddip.getPdWsdlURL(SystemEnvironment.vServerEMailBaseURL, pds.label, pds.processDefinitionId, "" + pds.majorVersion + "." + pds.minorVersion);
					// Un Publish Deleted Process Definition
					uddip.unPublishWSDL(wsdlUrl);
				}
				if (SrvrUtils.isWebDAVPublishingEnabled()){
					mdp = new MetaDataPublisher(this,userName,password);		
					mdp.unPublishMetaData(pds.label);
				}
				procDef.remove();
			}

			// Two notifications are queued after removal: a Delete for the definition with its id,
			// label and owner, and a sequence-id Delete with its sequence id.
			NotificationInfo ni = null;
			PDNotificationData nd = null;
			ni = new NotificationInfo();
			nd = new PDNotificationData();
			nd.eventType = NotificationTypeEnum.Delete.value();
			nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
			nd.procDefId = procDefId;
			nd.procDefLabel = pds.label;
			nd.procDefOwner = pds.owner;
			ni.data = nd;
			returnNotifs.add(ni);

			SQNotificationData sqnd = new SQNotificationData();
			sqnd.eventType = NotificationTypeEnum.Delete.value();
			sqnd.eventClass = NotificationClassEnum.SequenceId.value();
			sqnd.procDefId = procDefId;
			sqnd.sequenceId = pds.sequenceId;
			sqnd.objectType = NotificationClassEnum.ProcessDefinition.value();
			returnSQNotifs.add(sqnd);
			bPost = true;
			// The access entry for this definition id is dropped from ObjectCache after removal.
			ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcDefAccess, procDefId);

		} catch (Exception e) {
			// Any failure, including the owner checks, marks the rollback, so the notifications
			// already queued are discarded in afterCompletion.
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10406, e, Long.toString(procDefId));
			dLog.prn( 0, "deleteProcessDefinition: " + sof );
			throw sof;
		}
	}

	/**
	 * Logs off the client with the given id; if that client is the caller,
	 * this agent itself is logged out.
	 * @exception ServerOperationFailed
	 */
	public void forceLogout(long _clientId, String notUsed) throws ServerOperationFailed {
		
		// Set only once the admin check has passed, so the cleanup in finally never runs for a
		// non-admin caller.
		boolean adminAsserted = false;
		try {
			AssertAdminUser("ADMIN:forceLogout");
			adminAsserted = true;
			// When the admin names its own client id this agent logs itself out; otherwise the
			// target agent, if it is a UserAgentSR, is told to log out, and an error there is only
			// traced as an agent that is no longer valid.
			long thisClientId = svcs.au.getClientIdFromContext(localClientContext);
			if (thisClientId == _clientId) {
				logout();
			} else {
				UserAgentSR ua = null;
				try {
					Object obj = svcs.au.getClient(_clientId);
				
					if (obj instanceof UserAgentSR) {
						ua = (UserAgentSR)obj;
						ua.logout();
					}
				} catch (Exception d) {
					if (DebugLog.TRACE_INF) dLog.prn("User "+_clientId+" is not valid. Bean already removed");
				}
			}
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10408, e);
			dLog.prnEx(sof, "forceLogout");
			throw sof;
		} finally {
			if (adminAsserted) {
				try {
					// Runs even when the logout above failed: the target's element locks and
					// active-user entry are removed, and any error here is ignored.
					deleteUserElementLocks(_clientId);
					svcs.au.deleteClient(_clientId);
				}catch(Exception exp){
					// cleanup failures are ignored
				};
			}
		}

	}

	
	public UserAgentInfo[] getAllUserAgents(String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:getAllUserAgents");

			int i = 0;
			UserAgentSR uAgent = null;
			// Keys of the active-user table are client context strings of the form
			// "userName,clientId"; for example "user1,42" gives userName user1 and clientId 42.
			Hashtable agents = svcs.au.getAllUserAgents();
			Enumeration sElements = agents.keys();
			UserAgentInfo[] uaInfo = new UserAgentInfo[agents.size()];

			while (sElements.hasMoreElements())
			{
				Object obj = sElements.nextElement();

				if (!obj.equals(null))
				{
					String str = obj.toString();
					UserAgentInfo ua = new UserAgentInfo();

					StringTokenizer st = new StringTokenizer(str, ",");

					// A key with no tokens leaves an empty UserAgentInfo in its slot of the array.
					if (st.hasMoreTokens())
					{
						ua.userName = st.nextToken();
						ua.clientId = Long.parseLong(st.nextToken());
					}

					uaInfo[i] = ua;
					i++;
				}
			}
			
			// An empty table ends in 19012 rather than an empty array; that throw is caught below
			// and wrapped in a second 19012.
			if(agents.size()==0)
			{
				throw new ServerOperationFailed(19012,"No user agents found.");
			}

			return uaInfo;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(19012, e);
			dLog.prnEx(sof, "getAllUserAgents");
			throw sof;
		}
	}

	/**
	 * Logs out and removes every user agent except the one of the calling admin.
	 */
	public void deleteAllUserAgents(String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:deleteAllUserAgents");

			Hashtable agents = svcs.au.getAllUserAgents();

			Enumeration clientIds = agents.keys();
			
			// The caller's own client id is read first so the admin's session is skipped in the
			// loop and stays logged in.
			long adminId = svcs.au.getClientIdFromContext(localClientContext);

			while (clientIds.hasMoreElements())
			{
				Object cContext = clientIds.nextElement();
				if (cContext.equals(null))
				{
					continue;
				}
				else
				{
					long cid = -1;
					UserAgentInfo ua = new UserAgentInfo();
	
					String str = cContext.toString();
					// Each key is a client context; its client id is compared with the admin's
					// before anything is done.
					cid = svcs.au.getClientIdFromContext(str);
					ua.clientId = cid;
					
					if(cid != adminId)
					{
						try
						{	
							Object uasrObj = agents.get(str);
						
							if (DebugLog.TRACE_INF)
								dLog.prn("User " + cid + " being logged out");
						
							// Values that are not UserAgentSR objects are skipped without logout,
							// removal or deleting their active-user entry.
							if(!(uasrObj instanceof UserAgentSR))
							{
								continue;
							}

							UserAgentSR tmpUser = (UserAgentSR)uasrObj;
							
							// Logout user and remove bean from server.
							tmpUser.logout();
							// The bean is removed after its logout, so the agent no longer exists
							// on the server.
							tmpUser.remove();
						}
						catch (Exception e)
						{
							if (DebugLog.TRACE_INF)
								dLog.prn("User " + cid + " is not valid. Bean already removed");
							
							// When logout or removal fails, only the agent's active-user entry is
							// deleted and the loop moves on to the next key.
							svcs.au.deleteClient(cid);
						}
			
						if (DebugLog.TRACE_INF)
							dLog.prn("User " + cid + " logged out");
					}
				}
			}

		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10408, e);
			dLog.prnEx(sof, "deleteAllUserAgents");
			throw sof;
		}
	}	
	
	/**
	 * Remove ProcessDefinition Lock.
	 * 
	 * @param long procDefId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void unlockProcessDefinition(long procDefId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			// Admin only; the definition object performs the unlock, and any failure marks the
			// rollback and is wrapped in 10443 with the id.
			AssertAdminUser("ADMIN:unlockProcessDefinition pdid=" + procDefId);

			ProcessDefinitionER procDef = getProcDefFromCache(procDefId, localClientContext);

			procDef.unlockForEnactment();
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10443, e, Long.toString(procDefId));
			dLog.prnEx(sof, "unlockProcessDefinition");
			throw sof;
		}
	}

	/**
	 * Remove ProcessInstance Lock.
	 * 
	 * @param long procInstId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void unlockProcessInstance(long procInstId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			// Admin only; the instance object performs the unlock, and any failure marks the
			// rollback and is wrapped in 10444 with the id.
			AssertAdminUser("ADMIN:unlockProcessInstance piid=" + procInstId);

			ProcessInstanceER procInst = null;
			procInst = getProcInstFromCache(procInstId, localClientContext);
			procInst.unlockForEnactment();
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10444, e, Long.toString(procInstId));
			dLog.prnEx(sof, "unlockProcessInstance");
			throw sof;
		}
	}
	
	/**
	 * Delete a process instance.<br>
	 * Only an admin user or the process instance owner is allowed to delete a process instance.<br>
	 * 
	 * @param long procInstId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void deleteProcessInstance(long procInstId, String notUsed) throws ServerOperationFailed
	{
		// The instance is loaded first so the owner-or-admin check can read its owners; 10216
		// names the id when the check fails, and on success the work is done by
		// deleteProcessInstanceNoSecurityCheck.
		ProcessInstanceER procInst = getProcInstFromCache(procInstId, localClientContext);

		if (!isAdminUserOrProcessOwner(procInst, userName))
		{
			throw new ServerOperationFailed(10216, Long.toString(procInstId));
		}

		deleteProcessInstanceNoSecurityCheck(procInstId, localClientContext);
	}

	/**
	 * Deletes a process instance without checking the caller's rights and
	 * removes it from the cache.
	 * 
	 * @param long procInstId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	private void deleteProcessInstanceNoSecurityCheck(long procInstId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			// Called directly by pdCommit to purge closed instances, so no access check happens
			// here; the instance is loaded with this session's context.
			ProcessInstanceER procInst = getProcInstFromCache(procInstId, localClientContext);
			ProcessDefinitionER pdER = procInst.getProcessDefinition();

			// The details are read before removal because the notifications built below need the
			// label, state, initiator, priority and sequence id.
			ProcessInstanceStruct procInstStruct = procInst.getAllDetails(notUsed);

			// Work items go first, and the events their removal produced are collected before the
			// instance itself is removed.
			procInst.deleteProcessWorkItems();

			updateEventVector(procInst.getNotificationsToPost(), procInst.getEnactmentsToPost(), procInst.getVmsToPost(), procInst.getSQNotificationsToPost(), procInst.getTimerInstanceToPost());

			// Create notification on Delete ProcInst.
			NotificationInfo ni = new NotificationInfo();
			PINotificationData nd = new PINotificationData();
			nd.eventType = NotificationTypeEnum.Delete.value();
			nd.eventClass = NotificationClassEnum.ProcessInstance.value();
			nd.procInstId = procInstId;
			nd.procInstLabel = procInstStruct.label;
			nd.procInstOwner = "";
			nd.procInstState = procInstStruct.state;
			nd.procInstInitiator = procInstStruct.initiator;
			nd.priority = procInstStruct.priority;

			ni.data = nd;

			// actually deleting
			procInst.remove();
			// After removal the access entry for the instance id is dropped from ObjectCache.
			ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcInstAccess, procInstId);

			// A definition whose state is 2 is removed together with this instance.
			if(pdER.getAllDetails().state == 2)
				pdER.remove();

			// The Delete notification is queued only after the remove calls succeeded; the
			// sequence-id notification follows it.
			returnNotifs.add(ni);

			// Sequence id notification on Delete ProcInst.
			SQNotificationData sqnd = new SQNotificationData();
			sqnd.eventType = NotificationTypeEnum.Delete.value();
			sqnd.eventClass = NotificationClassEnum.SequenceId.value();
			sqnd.procInstId = procInstStruct.processInstanceId;
			sqnd.sequenceId = procInstStruct.sequenceId;
			sqnd.objectType = NotificationClassEnum.ProcessInstance.value();

			returnSQNotifs.add(sqnd);

			
			bPost = true;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10407, e, Long.toString(procInstId));
			dLog.prnEx(sof, "deleteProcessInstance");
			throw sof;
		}
	}
	
	
	/**
	 * Archive a ProcessDefinition. Defining Archiving in this context means
	 * creating an XML representation of the ProcessDefinition and, if deleteFromDb
	 * is set, removing it from the iFlow database.<br>
	 * If the ProcessDefinition is locked or there are active process instances
	 * a ServerOperationFailed is thrown.<br>
	 * 
	 * @param long processDefinitionId, boolean deleteFromDb, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String archiveProcDef(long processDefinitionId, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
	    DbServiceSR dbService = null;
		try
		{
			AssertAdminUser("ADMIN:archiveProcDef pdid="+processDefinitionId+" deleteFromDb="+deleteFromDb);
			
			ArchivedProcessDefinitionStruct apds = null;

			/*
			 * First get the process definition as a structure.
			 */
			ProcessDefinitionER procDef = getProcDefFromCache(processDefinitionId, localClientContext);
			ProcessDefinitionStruct pds = procDef.getAllDetails(localClientContext);

			// Definitions in state 1 are refused with 19215 before any count is taken.
			if(pds.state == 1)
			{
				throw new ServerOperationFailed(19215, 
												Long.toString(processDefinitionId));
			}
			
			//Check for the the number of running process instances
			dbService = LookupService.getDbService();
			// Any active instance blocks archiving: 10420 carries the definition id and the active
			// count.
			int activeProcCount = getActiveProcessesCount(processDefinitionId,dbService);

			if (activeProcCount > 0)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10420);
				sof.setParam(0, Long.toString(processDefinitionId));
				sof.setParam(1, Integer.toString(activeProcCount));
				throw sof;
			}			
			
			//There are no running process instances. Archive the process definition
			apds = new ArchivedProcessDefinitionStruct();
			apds.id = pds.processDefinitionId;
			apds.label = pds.label;
			// The XML comes from ProcessDefinition.convertToXML and is stored as an archived row
			// keyed by the definition id, with its label.
			apds.xmlString = ProcessDefinition.convertToXML(pds);
			dbService.createArchivedProcessDefinition(apds);
			
			if (deleteFromDb)
			{
			    // Deletion goes through deleteProcessDefinition with its admin and owner checks,
			    // inside the same transaction, so a failed delete also rolls back the archive row
			    // just written.
			    deleteProcessDefinition(processDefinitionId, localClientContext);
			}
			
			bPost = true;
			return apds.xmlString;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10530, e, Long.toString(processDefinitionId));

			dLog.prn(0, "archiveProcDef: " + sof);
			throw sof;
		}
		finally
		{
			LookupService.releaseConnectionLogErrors(dbService);
			dbService = null;
		}
	}

	/**
	 * Archive multiple ProcessDefinitions.<br>
	 * If archiving any of the definitions fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long[] procDefIdArray, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveMultipleProcDefs(long[] procDefIdArray, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveMultipleProcDefs");
			
			// All ids are archived in one transaction; the first failure marks the rollback,
			// undoing every archive done so far, and is wrapped in 19200.
			for(int i=0;i<procDefIdArray.length;i++)
			{
				archiveProcDef(procDefIdArray[i], deleteFromDb, localClientContext);
			}
			
			return procDefIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19200, e);

			dLog.prn(0, "archiveMultipleProcDefs: " + sof);
			throw sof;
		}
	}
	
	/**
	 * Archive a ProcessInstance. Defining Archiving in this context means
	 * creating an XML representation of the ProcessInstance and, if deleteFromDb
	 * is set, removing it from the iFlow database.<br>
	 * 
	 * @param long processInstanceId, boolean deleteFromDb, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String archiveProcInst(long processInstanceId, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveProcInst piid="+processInstanceId);
			
			// Calls the private variant with requireCompleted false, so an instance is archived
			// whatever its state.
			String xmlString = archiveProcInst(processInstanceId, deleteFromDb, false, localClientContext);
			
			return xmlString;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19200, e);

			dLog.prnEx(sof, "archiveProcInst");
			throw sof;
		}
	}

	/**
	 * Archive a closed ProcessInstance. Defining Archiving in this context means
	 * creating an XML representation of the ProcessInstance and, if deleteFromDb
	 * is set, removing it from the iFlow database.<br>
	 * 
	 * @param long processInstanceId, boolean deleteFromDb, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String archiveClosedProcInst(long processInstanceId, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveClosedProcInst piid="+processInstanceId);
			
			// requireCompleted true makes the private variant refuse instances outside the three
			// states it accepts as complete.
			return(archiveProcInst(processInstanceId, deleteFromDb, true, localClientContext));
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19201, e);

			dLog.prnEx(sof, "archiveProcInst");
			throw sof;
		}
	}
	
	/**
	 * Archive multiple ProcessInstances.<br>
	 * If archiving any of the instances fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long[] procInstIdArray, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveMultipleProcInsts(long[] procInstIdArray, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveMultipleProcInsts");
			
			// Each instance is archived in turn without the state check; the first failure rolls
			// back the whole list and is wrapped in 19201.
			for(int i=0;i<procInstIdArray.length;i++)
			{
				archiveProcInst(procInstIdArray[i], deleteFromDb, false, localClientContext);
			}
			
			return procInstIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19201, e);

			dLog.prnEx(sof, "archiveMultipleProcInsts");
			throw sof;
		}
	}
	
	/**
	 * Archive multiple closed ProcessInstances.<br>
	 * If archiving any of the instances fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long[] procInstIdArray, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveMultipleClosedProcInsts(long[] procInstIdArray, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveMultipleClosedProcInsts");
			
			// Same as archiveMultipleProcInsts but each instance must be in one of the accepted
			// complete states.
			for(int i=0;i<procInstIdArray.length;i++)
			{
				archiveProcInst(procInstIdArray[i], deleteFromDb, true, localClientContext);
			}
			
			return procInstIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19201, e);

			dLog.prnEx(sof, "archiveMultipleClosedProcInsts");
			throw sof;
		}
	}
	
	/**
	 * Archive the ProcessInstances closed within a date range.<br>
	 * If archiving any of the instances fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long startDate, long endDate, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveClosedProcInstsByDateRange(long startDate, long endDate, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		ElementIteratorSR iter = null;
		try
		{
			AssertAdminUser("ADMIN:archiveClosedProcInstsByDateRange startDate="+new Date(startDate).toString()+" endDate="+new Date(endDate).toString()+" deleteFromDb="+deleteFromDb);
			
			Vector procInstIdVect = new Vector();
			// Rows are read from the iterator in batches of at most 1000 until an empty batch
			// comes back.
			final long MAX_COUNT = 1000L;
			
			/*
			 * retrieve the closed processes
			 */
			iter = openList(FilterEnum.AllClosedProcessesForDateRange, new Date(startDate), new Date(endDate));

			for (IteratorElement[] elems = iter.getNextN(MAX_COUNT); elems.length > 0; elems = iter.getNextN(MAX_COUNT))
			{
				for (int i = 0; i < elems.length; i++)
				{
					// Column 0 of each row is the process instance id that openList projects
					// first.
					Long procInstId = new Long(elems[i].values[0].value);
					procInstIdVect.addElement(procInstId);
					// Each id goes through the public archiveProcInst, which checks admin again
					// and does not require a completed state; openList already limited the rows to
					// instances closed within the range.
					archiveProcInst(procInstId.longValue(), deleteFromDb, localClientContext);
				}
			}
			
			long[] procInstIdArray = new long[procInstIdVect.size()];	
			for (int j=0; j<procInstIdArray.length; j++)
				procInstIdArray[j] = ((Long) procInstIdVect.elementAt(j)).longValue();
			
			return procInstIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10445, e);

			dLog.prnEx(sof, "archiveClosedProcInstsByDateRange");
			throw sof;
		}
		finally
		{
			// the iterator bean that openList created
			if (iter != null)
			{
				try { iter.remove(); }
				catch (Exception e) { dLog.prn(0, "archiveClosedProcInstsByDateRange: iterator not removed: " + e); }
			}
		}
	}
	
	/**
	 * Get an archived ProcessDefinition as XML from the iFlow database.<br>
	 * 
	 * @param long processDefinitionId, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String getArchivedProcDef(long processDefinitionId, String notUsed) throws ServerOperationFailed
	{
	    DbServiceSR dbService = null;
		try
		{
			AssertAdminUser("ADMIN:getArchivedProcDef pdid="+processDefinitionId);
			
			ArchivedProcessDefinitionStruct apds = null;
	
			dbService = LookupService.getDbService();
			// The archived definition is read by id and only its XML string is returned to the
			// caller.
			apds = dbService.getArchivedProcessDefinition(processDefinitionId);
			
			return apds.xmlString;

		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10533, e, Long.toString(processDefinitionId));
			dLog.prnEx(sof, "getArchivedProcDef");
			throw sof;
		}
		finally
		{
			LookupService.releaseConnectionLogErrors(dbService);
			dbService = null;
		}
	}

	/**
	 * Get an archived ProcessInstance as XML from the iFlow database.<br>
	 * 
	 * @param long processInstanceId, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String getArchivedProcInst(long processInstanceId, String notUsed) throws ServerOperationFailed
	{
	    DbServiceSR dbService = null;
		try
		{
			AssertAdminUser("ADMIN:getArchivedProcInst piid="+processInstanceId);
			
			ArchivedProcessInstanceStruct apis = null;
		      
			dbService = LookupService.getDbService();
			// The archived instance is read by id and only its XML string is returned to the
			// caller.
			apis = dbService.getArchivedProcessInstance(processInstanceId);

			return apis.xmlString;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10534, e, Long.toString(processInstanceId));

			dLog.prnEx(sof, "getArchivedProcInst");
			throw sof;
		}
		finally
		{
			LookupService.releaseConnectionLogErrors(dbService);
			dbService = null;
		}
	}
	
	/**
	 * Create a ProcessDefinition from an XML String. The created
	 * definition will get a new id!<br>
	 * 
	 * @param String XMLString, String notUsed
	 * @return long processDefinitionId
	 * @throws ServerOperationFailed
	 */
	public long createProcDefFromXML(String XMLString, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:createProcDefFromXML");
			
			ProcessDefinitionStruct pds = null;
	
			// The definition parsed from XML gets fresh ids from changeIds before
			// createProcessDefinition runs its publisher check and version numbering, so the
			// archived id is never reused.
			pds = ProcessDefinition.convertFromXML(XMLString);
			pds = changeIds(pds);
			
			return createProcessDefinition(pds, localClientContext);
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10535, e);

			dLog.prnEx(sof, "createProcDefFromXML");
			throw sof;
		}
	}
	
	/**
	 * Convert an XML String into a ProcessInstanceStruct.<br>
	 * 
	 * @param String XMLString, String notUsed
	 * @return ProcessInstanceStruct
	 * @throws ServerOperationFailed
	 */
	public ProcessInstanceStruct createProcInstFromXML(String XMLString, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:createProcInstFromXML");
			
			// Only parses the XML and returns the instance struct; nothing is written to the
			// database.
			ArchivedProcInstStruct apis = ProcessInstance.convertFromXML(XMLString);
			ProcessInstanceStruct pis = null;
			pis = apis.getProcessInstanceStruct();
			
			return pis;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10535, e);

			dLog.prnEx(sof, "createProcInstFromXML");
			throw sof;
		}
	}	
	
	/**
	 * This method sets the state of a ProcessDefinition to Published.
	 * 
	 * @param long procDefId, String notUsed
	 * @throws ServerOperationFailed
	 */
	public void publishProcessDefinition(long procDefId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:publishProcessDefinition pdid="+procDefId);
			
			int pdState = ProcessDefinitionStatesEnum.Published.value();
			
			// SrvrUtils.setProcDefState receives this bean's notification and sequence queues, the
			// credentials and the bean itself, so the events it adds are posted after commit.
			SrvrUtils.setProcDefState(procDefId, pdState, localClientContext, returnNotifs, returnSQNotifs, userName, password, this);	
			
			bPost = true;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10417, e);
			
			dLog.prnEx(sof, "publishProcessDefinition");
			throw sof;
		}
	}

	/**
	 * This method sets the state of a ProcessDefinition to Obsoleted.
	 * 
	 * @param long processDefinitionId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void obsoleteProcessDefinition(long processDefinitionId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:publishProcessDefinition pdid="+processDefinitionId);
			
			int pdState = ProcessDefinitionStatesEnum.Obsoleted.value();
			
			// Same path as publishProcessDefinition with the Obsoleted state and the same queues
			// and credentials.
			SrvrUtils.setProcDefState(processDefinitionId, pdState, localClientContext, returnNotifs, returnSQNotifs,  userName, password, this);
			
			bPost = true;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10417, e);
			dLog.prnEx(sof, "obsoleteProcessDefinition");
			throw sof;
		}
	}
	

  /**
   * Creates a new major version of the named process definition, based on
   * its latest version.
   *
   * @param procDefName
   * @param versionComment
   * @param clientcontext
   * @throws ServerOperationFailed
   * @return id of the new process definition
   */
  public long createProcDefVersionForName(String procDefName,
                                          String versionComment,
                                          String clientcontext)
      throws ServerOperationFailed {
    DbServiceSR dbService = null;
    try {
      AssertAdminUser("ADMIN:createProcDefVersionForName pd="+procDefName);
      String message = new String("");
      long processDefinitionId = -1;
      int majorVersion = 0;
      int minorVersion = 0;
      long baseProcDefId = -1;
      String parentVersion = null;
      ProcessDefinitionStruct procDefStruct = null;
      ProcessDefinitionVersionStruct procDefVerStruct = null;
      boolean bExist = false;

      // Whether the label has a version row is recorded before the new definition is created; only
      // a label without one gets a row at the end.
      dbService = LookupService.getDbService();

      // does the version object exist?
      if (dbService.getPDMajorVersionWithLock(procDefName) != -1) {
        bExist = true;
      }
      // Get the version struct from the db
      procDefVerStruct = dbService.getProcessDefinitionVersionStruct(procDefName);
      procDefVerStruct.label = procDefName;

      // The base is the latest definition named in the version row, loaded through the cache with
      // its full details.
      baseProcDefId = procDefVerStruct.latestProcessDefinitionId;

      // Get the PD which is the base for our new PD
      ProcessDefinitionER basePD = getProcDefFromCache(baseProcDefId, localClientContext);
      procDefStruct = basePD.getAllDetails(localClientContext);

      majorVersion = procDefVerStruct.latestMajorVersion;
      minorVersion = procDefVerStruct.latestMinorVersion;
      // Example: latest version 2.3 gives parentVersion "2.3" and a new definition 3.3, since only
      // the major number is raised and the minor number is kept.
      parentVersion = "" + majorVersion + "." + minorVersion;

      majorVersion++;
      // The id is reset, and changeIds then assigns fresh ids to the definition and everything in
      // it, rewriting the copied struct in place.
      procDefStruct.processDefinitionId = -1;
      procDefStruct.majorVersion = majorVersion;
      procDefStruct.minorVersion = minorVersion;
      procDefStruct.parentVersion = parentVersion;
      procDefStruct.versionComment = versionComment;
      procDefStruct.creationTime = new Date().getTime();
      changeIds(procDefStruct);

      // Create the new PD from procDefStruct
      ProcessDefinitionER newProcDef = LookupService.createProcessDefinition(
          procDefStruct, 0, procDefStruct.owner, localClientContext);
      long newPdId = newProcDef.getTWFElementId();

      // First ever version of this procDefName
      if (!bExist) {
        // create a new version struct object
        ProcessDefinitionVersionStruct tmpVersion = new ProcessDefinitionVersionStruct();
        tmpVersion.label = procDefStruct.label;
        tmpVersion.publishedProcessDefinitionId = -1;
        tmpVersion.latestMajorVersion = procDefStruct.majorVersion;
        tmpVersion.latestMinorVersion = procDefStruct.minorVersion;
        tmpVersion.latestProcessDefinitionId = newPdId;
        // store it
        dbService.createProcessDefinitionVersion(tmpVersion, procDefStruct.label);
      }

      processDefinitionId = newPdId;

      return processDefinitionId;
    }
    catch (Exception e) {
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(10400, e, procDefName);
      dLog.prnEx(sof, "createProcDefVersionForName");
      throw sof;
    }
    finally {
      LookupService.releaseConnectionLogErrors(dbService);
      dbService = null;
    }

  }

  /**
   * Creates a new major version of a process definition from the given
   * parent version.
   *
   * @param procDefName - process definition name
   * @param versionComment - version comment, usually for procdef
   * @param parentVersion - 'originator' version of plan - as major.minor
   * @param clientcontext
   * @throws ServerOperationFailed
   * @return id of the new process definition
   */
  public long createProcDefVersion(String procDefName,
                                   String versionComment,
                                   String parentVersion,
                                   String clientcontext)
      throws ServerOperationFailed {
    DbServiceSR dbService = null;
    try {
      AssertAdminUser("ADMIN:createProcDefVersion");
      String message = new String("");
      long processDefinitionId = -1;
      int majorVersion = 0;
      int minorVersion = 0;
      long baseProcDefId = -1;
      long newProcDefId = -1;
      ProcessDefinitionStruct procDefStruct = null;
      ProcessDefinitionVersionStruct procDefVerStruct = null;
      boolean bExist = false;

      // parentVersion must read "major.minor": "1.2" gives major 1 and minor 2, while text without
      // a dot or with non-digits fails and is wrapped in 10400.
      int idot = parentVersion.indexOf(".");
      int parentMajorVersion = new Integer(parentVersion.substring(0, idot)).intValue();
      int parentMinorVersion = new Integer(parentVersion.substring(idot + 1)).intValue();

      dbService = LookupService.getDbService();

      // does the version object exist?
      if (dbService.getPDMajorVersionWithLock(procDefName) != -1) {
        bExist = true;
      }
      // Get the version struct from the db
      procDefVerStruct = dbService.getProcessDefinitionVersionStruct(procDefName);
      procDefVerStruct.label = procDefName;

      // Get the PD which is the base for our new PD
      procDefStruct = dbService.getProcessDefinitionForVersion(procDefName,
          parentMajorVersion, parentMinorVersion);

      //ProcessDefinitionStruct obtained from database doesn't include sub-process id details
      //which we will need later, in order to pass on to the DSV table:
      ObjectCache.loadDSV(procDefStruct.processDefinitionId, procDefStruct, dbService);

      // The new number follows the latest version, not the parent: latest 4.0 with parent 1.2
      // gives 5.0, while the content comes from the parent.
      majorVersion = procDefVerStruct.latestMajorVersion + 1;
      minorVersion = procDefVerStruct.latestMinorVersion;
      baseProcDefId = procDefStruct.processDefinitionId;

      // Reset the identifying fields of the PDS
      procDefStruct.processDefinitionId = -1;
      procDefStruct.majorVersion = majorVersion;
      procDefStruct.minorVersion = minorVersion;
      procDefStruct.versionComment = versionComment;
      procDefStruct.parentVersion = parentVersion;
      procDefStruct.creationTime = new Date().getTime();
      changeIds(procDefStruct);

      // Create the new PD from procDefStruct
      ProcessDefinitionER newProcDef = LookupService.createProcessDefinition(procDefStruct,
          0, procDefStruct.owner, localClientContext);
      long newPdId = newProcDef.getTWFElementId();

      // First ever version of this procDefName
      if (!bExist) {
        // create a new version struct object
        ProcessDefinitionVersionStruct tmpVersion = new ProcessDefinitionVersionStruct();
        tmpVersion.label = procDefStruct.label;
        tmpVersion.publishedProcessDefinitionId = -1;
        tmpVersion.latestMajorVersion = procDefStruct.majorVersion;
        tmpVersion.latestMinorVersion = procDefStruct.minorVersion;
        tmpVersion.latestProcessDefinitionId = newPdId;
        // store it
        dbService.createProcessDefinitionVersion(tmpVersion, procDefStruct.label);
      }

      processDefinitionId = newPdId;

      return processDefinitionId;
    }
    catch (Exception e) {
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      dLog.prnEx(sof, "createProcDefVersion");
      throw sof;
    }
    finally {
      LookupService.releaseConnectionLogErrors(dbService);
      dbService = null;
    }
  }

  /**
   * Create new version on the server from the given process definition.
   *
   * @param procDefName - process definition name of the new version.
   * @param versionComment - user specified comment for the new version.
   * @param parentProcDef - content of the new version
   * @param clientcontext
   * @throws ServerOperationFailed
   * @return id of the new process definition
   */
  public long createProcDefVersionFromProcDef(String procDefName,
                                              String versionComment,
                                              ProcessDefinitionStruct parentProcDef,
                                              String clientcontext)
      throws ServerOperationFailed {
    DbServiceSR dbService = null;
    try {
      AssertAdminUser("ADMIN:createProcDefVersionFromProcDef");

      // check the latest version object
      long processDefinitionId = -1;
      int majorVersion = 0;
      int minorVersion = 0;
      long newProcDefId = -1;
      String parentVersion = null;
      ProcessDefinitionVersionStruct procDefVerStruct = null;
      boolean bExists = false;

      dbService = LookupService.getDbService();

      // does the version object exist?
      if (dbService.getPDMajorVersionWithLock(procDefName) != -1) {
        bExists = true;
      }
      // Get the version struct from the db
      procDefVerStruct = dbService.getProcessDefinitionVersionStruct(procDefName);
      procDefVerStruct.label = procDefName;

      // Example: latest 2.1 makes the supplied struct version 3.1; label, version, comment and
      // time are written into the caller's struct, and its parentVersion becomes an empty string.
      majorVersion = procDefVerStruct.latestMajorVersion + 1;
      minorVersion = procDefVerStruct.latestMinorVersion;

      parentProcDef.label = procDefName;
      parentProcDef.processDefinitionId = -1;
      parentProcDef.majorVersion = majorVersion;
      parentProcDef.minorVersion = minorVersion;
      parentProcDef.parentVersion = "";
      parentProcDef.versionComment = versionComment;
      parentProcDef.creationTime = new Date().getTime();
      changeIds(parentProcDef);

      // Create the new PD from procDefStruct
      ProcessDefinitionER newProcDef = LookupService.createProcessDefinition(parentProcDef,
          0, parentProcDef.owner, localClientContext);
      // The stored details, not the caller's struct, supply the label, version and id for a new
      // version row.
      ProcessDefinitionStruct newPds = newProcDef.getAllDetails();

      // First ever version of this procDefName
      if (!bExists) {
        // create a new version struct object
        ProcessDefinitionVersionStruct tmpVersion = new ProcessDefinitionVersionStruct();
        tmpVersion.label = newPds.label;
        tmpVersion.publishedProcessDefinitionId = -1;
        tmpVersion.latestMajorVersion = newPds.majorVersion;
        tmpVersion.latestMinorVersion = newPds.minorVersion;
        tmpVersion.latestProcessDefinitionId = newPds.processDefinitionId;
        // store it
        dbService.createProcessDefinitionVersion(tmpVersion, newPds.label);
      }
      processDefinitionId = newPds.processDefinitionId;

      return processDefinitionId;
    }
    catch (Exception e) {
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(10422, e);
      dLog.prnEx(sof, "createProcDefVersion");
      throw sof;
    }
    finally {
      LookupService.releaseConnectionLogErrors(dbService);
      dbService = null;
    }
  }

  /**
   * Returns the version history in an array of version history structs
   *
   * @param procDefName
   * @param clientcontext
   * @throws ServerOperationFailed
   * @return version history structs
   */
  public ProcDefVersionHistoryStruct[] getPlanVersionHistory(String procDefName,
      String clientcontext)
      throws ServerOperationFailed {
    DbServiceSR dbService = null;
    try {
      ProcDefVersionHistoryStruct[] pdvhsArray = null;
      dbService = LookupService.getDbService();

      pdvhsArray = dbService.getProcDefVersionHistory(procDefName);
      return pdvhsArray;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10422, e);
      dLog.prnEx(sof, "createProcDefVersion");
      throw sof;
    }
    finally {
      LookupService.releaseConnectionLogErrors(dbService);
      dbService = null;
    }
  }

  /**
   * Stores an XML archive of the process instance and optionally deletes it.
   *
   * @return the archived XML
   */
  private String archiveProcInst(long processInstanceId,
                          boolean deleteFromDatabase,
                          boolean requireCompleted,
                          String clientcontext)
      throws ServerOperationFailed {

    if (DebugLog.TRACE_INF)
      dLog.prn("archiveProcInst piid=" + processInstanceId + " closed=" +
               requireCompleted + " deleteFromDb=" + deleteFromDatabase);
    DbServiceSR dbService = null;
    try {
      // Returns from cache if activityInst in cache
      ProcessInstanceER procInst = this.getProcInstFromCache(processInstanceId, localClientContext);
      // check to see if the PI is complete if required.
      if (requireCompleted) {
        // With requireCompleted only states 8, 10 and 11 pass; any other state throws 10539 with
        // the state in the message.
        long procInstState = -1;
        procInstState = procInst.getState();
        if ( (procInstState != 8L) &&
            (procInstState != 11L)
            && (procInstState != 10L)) {
          throw new ServerOperationFailed(10539,
                                          new StringBuffer().
                                          append("state : ").
                                          append(procInstState).
                                          toString());
        } // else - OK to archive
      }
      ProcessInstanceStruct pis = null;
      pis = procInst.getAllDetails(localClientContext);
      // create archivedProcessInstanceStruct
      ArchivedProcessInstanceStruct apis = new ArchivedProcessInstanceStruct();
      // The archive row keys on the instance id and keeps the definition id, creation time and
      // label; the completion time comes from history below.
      apis.id = pis.processInstanceId;
      apis.processDefinitionId = pis.processDefinitionId;
      apis.timeCreated = pis.createdTime;
      apis.label = pis.label;
      HistoryStruct[] historySet = null;
      // Get the history for the process instance
      dbService = LookupService.getDbService();
        historySet = dbService.getProcessHistory(processInstanceId);
      // Only entries with isHandled 1 count, and each overwrites timeCompleted with its timestamp
      // if it carries the Exit code and with 0 otherwise, so the result is the Exit time only when
      // the last handled entry is the Exit.
      for (int i = 0; i < historySet.length; i++){
        if (historySet[i].isHandled == 1) {
          if (historySet[i].eventCode == HistoryEventCodeEnum.Exit.value()) {
            // get timestamp
            apis.timeCompleted = historySet[i].timestamp;
          } else {
            // set timestamp to 0
            apis.timeCompleted = 0;
          }
        }
      }
      TimedEvent[] unHandledTimerEventsArray = null;
      Vector unHandledTimerEventsVect = new Vector();
      Enumeration processTimers = null;
      TimerEngine te = this.svcs.te;
      // The timer engine lists the instance's timers; only those with isHandled 0 are kept for the
      // archive.
      processTimers = te.getProcessTimers(processInstanceId, dbService);
      // get all UNHANDLED timer events for the process instance
      if (processTimers != null) {
        while (processTimers.hasMoreElements()) {
          TimedEvent tEvt = (TimedEvent)processTimers.nextElement();
          if (tEvt.isHandled == 0) {
              unHandledTimerEventsVect.addElement(tEvt);
          }
        }
      }
      // now create an array of the unhandled timer events.
      unHandledTimerEventsArray = new TimedEvent[unHandledTimerEventsVect.size()];
      unHandledTimerEventsVect.copyInto(unHandledTimerEventsArray);
      ProcessDefinitionER procDef = null;
      ProcessDefinitionStruct pds = null;
      procDef = procInst.getProcessDefinition(localClientContext);
      pds = procDef.getAllDetails(localClientContext);
      // create a ArchivedProcInstStruct object
      ArchivedProcInstStruct api = new ArchivedProcInstStruct(pis, pds, historySet,
          unHandledTimerEventsArray);
      // The XML holds the instance, its definition, the full history and the unhandled timers.
      apis.xmlString = ProcessInstance.convertToXML(api);
      // now write the new object to the db
      dbService.createArchivedProcessInstance(apis);
      // now remove from active/working storage
      if (deleteFromDatabase) {
        // Deletion goes through deleteProcessInstance, so the owner-or-admin check applies on top
        // of the admin check made by the callers.
        this.deleteProcessInstance(processInstanceId, localClientContext);
      }
      return apis.xmlString;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10532, e);
      dLog.prnEx(sof, "archiveProcInst");
      throw sof;
    }
    finally{
      if(dbService!=null)
       {
         LookupService.releaseConnectionLogErrors(dbService);
         dbService = null;
       }
    }
  }

  // Escapes quotes and backslashes and appends a line continuation to each line.
  private String insertESC(String scriptString) {
    // Each double quote and each backslash gets a backslash inserted before it, and the index then
    // skips the inserted character: a"b becomes a\"b and a\b becomes a\\b.
    StringBuffer strBuffer = new StringBuffer(scriptString);
    String script = "";
    int i,len;
    len = strBuffer.length();
    for (i=0; i < len ;i++)
    {
           if (strBuffer.charAt(i) == '"' )
           {
                   strBuffer.insert(i,'\\');
                   len++;
                   i++;
           }
           if (strBuffer.charAt(i) == '\\' )
           {
                   strBuffer.insert(i,'\\');
                   len++;
                   i++;
           }
    }
    // Each line then ends with a backslash and a newline, so x newline y becomes x\ newline y\
    // newline; text with no tokens, such as an empty string, is returned as it is.
    StringTokenizer st=new StringTokenizer(strBuffer.toString(),"\n");
    if(st.countTokens() > 0)
    {
      while(st.hasMoreTokens())
      {
        script += st.nextToken() + "\\\n";
      }
    }
    else
    {
      script = strBuffer.toString();
    }
    return script;
  }


  /***************************************************************************/
  /* UserAgent Business methods and security related methods                 */
  /***************************************************************************/

  /**
   * @param clientContext -- not used
   * @param currentAssignee
   * @param newAssignee
   * @param procInstId  ProcessInstanceId
   * @param activityInstanceId  ActivityInstanceId
   * @param changeOwner
   */
  public void reassign(String clientContext,
                       String currentAssignee,
                       String newAssignee,
                       long procInstId,
                       long activityInstanceId,
                       boolean changeOwner)
      throws ServerOperationFailed {
    try {
      // Admin only; the clientContext argument is ignored, and the instance moves the activity
      // from currentAssignee to newAssignee under this session's context, optionally changing the
      // owner.
      AssertAdminUser("reassign");

      ProcessInstanceER procInst = this.getProcInstFromCache(procInstId, localClientContext);
      procInst.reassign(localClientContext, activityInstanceId, newAssignee, currentAssignee, changeOwner);
      this.updateEventVector(procInst.getNotificationsToPost(),
                             procInst.getEnactmentsToPost(),
                             null,
                             procInst.getSQNotificationsToPost(),
                             procInst.getTimerInstanceToPost());
      this.bPost = true;
    }
    catch (Exception e) {
      setTxOutcome(0);
      // Both assignee names become parameters of the error, in the order current, new.
      ServerOperationFailed sof = new ServerOperationFailed(10510, e);
      sof.setParam(0, currentAssignee);
      sof.setParam(1, newAssignee);
      dLog.prnEx(sof, "reassign");
      throw sof;
    }
  }

  /**
   * Returns a range of IDs for pre-generating database object IDs.
   *
   * @param dbObjectType Eg DbObjectTypeEnum.ProcessInstance
   * @param numberOfId Number of IDs required
   * @throws ServerOperationFailed
   */
  public ObjectIDRange getObjectIDRange(DbObjectTypeEnum dbObjectType,
                                               int numberOfId) throws
      ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn("ObjectIDRange");
    }
    try {
      // The range comes from ObjectIDFactory; a failure marks the rollback and is wrapped in
      // 14711.
      return ObjectIDFactory.getIDRange(dbObjectType, numberOfId);
    }
    catch (Exception e) {
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(14711, e);
      dLog.prnEx(sof, "getObjectIDRange");
      throw sof;
    }
  }

  /**
   * @see javax.ejb.SessionSynchronization#afterBegin()
   */
  public void afterBegin() throws RemoteException {
    if (DebugLog.TRACE_INF) {
      dLog.prn("afterBegin()");
    }
  }

  /**
   * @see javax.ejb.SessionSynchronization#beforeCompletion()
   */
  public void beforeCompletion() throws RemoteException {
    if (DebugLog.TRACE_INF) {
      dLog.prn("beforeCompletion()");
    }
  }

  /**
   * @see javax.ejb.SessionSynchronization#afterCompletion(boolean)
   */
  public void afterCompletion(boolean committed) throws RemoteException {

    // After postDeleteMessage has run, every later completion returns here at once, without
    // posting, removing iterators or clearing queues.
    if (deleteMessagePosted)
      return;

    if (DebugLog.TRACE_INF) {
      dLog.prn("afterCompletion(commited: " + committed + ")");
    }
    try {
      // Events go out only when the transaction committed and some operation set bPost; after a
      // rollback they are dropped by the clearing below.
      if (committed && bPost) {
        this.checkAndPost();
        bPost = false;
      }
    }
    finally {
      try {
	// The iterator left by a deferred closeList is removed once the transaction is over, and the
	// field is reset whether or not the removal worked.
	if (iteratorTobeRemoved != null) {

	    //remove the pending iterator; it may already have been removed
	  iteratorTobeRemoved.remove(); 

	  iteratorTobeRemoved = null;

	}
      }	catch (Exception e) {

	  iteratorTobeRemoved = null;

	  if (DebugLog.TRACE_INF) {

	    ServerOperationFailed sof = new ServerOperationFailed(18204, e);

	    dLog.prn(0, "afterCompletion: " +  sof);

	  }

	}
      // The six queues cleared here start empty for the next transaction, whether this one
      // committed, rolled back or failed while posting.
      returnEnacts.clear();
      returnNotifs.clear();
      returnSQNotifs.clear();
      returnVms.clear();
      returnPropVect.clear();
      returnTimer.clear();

      // A logged-out session inside a global transaction posts a message carrying its own handle;
      // the guard at the top then stops later completions.
      if (this.markForDeletion && svcs.sysEnv.vServerInGlobalTxn) {

	postDeleteMessage();
      }

    }
  }

  public String getUserName() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn("getUserName()");
    }
    return userName;
  }

  public long getProcessInstanceObserverId(long procInstId) throws
      ServerOperationFailed {
    if (DebugLog.TRACE_INF)
      dLog.prn("getIteratorObserverId");

    // Always -1; this bean keeps no observer ids for process instances.
    return -1;
  }

  public void startup(String clientContext) throws ServerOperationFailed {
    // Not supported on this bean: startup and shutdown always throw 10066 naming the method.
    throw new ServerOperationFailed(10066,
                                    "startup");

  }

  // Nothing to close.
  public void closeProcessInstance(long observerId, String clientContext) throws ServerOperationFailed {
  }
  
   public void  shutdown(String clientContext) throws ServerOperationFailed {
     throw new ServerOperationFailed(10066,
         "shutdown");
  }

	
	/**
	 * Gives a definition struct fresh database ids in place: the definition, each activity,
	 * trigger, timer and arrow get new ids from LookupService, arrows are re-pointed from the
	 * client's activity ids to the new ones, and the same struct is returned.
	 */
	private ProcessDefinitionStruct changeIds(ProcessDefinitionStruct procDefStruct) throws ServerOperationFailed {
		DbServiceSR dbService = null;
		try {
			dbService = LookupService.getDbService();
			procDefStruct.processDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ProcessDefinition, dbService);
			if (procDefStruct.dataset != null) {
				procDefStruct.dataset.definitionId = procDefStruct.processDefinitionId;
			}
			// negate all client assigned activityDefinitionId
			for (int j = 0; j < procDefStruct.arrowDefinitions.length; j++) {
				// Negating first keeps the client's ids apart from the new ones: if a new id
				// equalled another activity's client id, a later match would otherwise re-point
				// the wrong arrow end. This holds as long as client ids are positive.
				procDefStruct.arrowDefinitions[j].srcActivityDefinitionId = - procDefStruct.arrowDefinitions[j].srcActivityDefinitionId;
				procDefStruct.arrowDefinitions[j].targetActivityDefinitionId = - procDefStruct.arrowDefinitions[j].targetActivityDefinitionId;
			}
			
			// activity definitions
			for (int i   = 0; i < procDefStruct.activityDefinitions.length; i++) {
				// Example: an activity with client id 5 that gets new id 1007 rewrites every arrow
				// end still holding -5 to 1007, and its triggers and data set take 1007 too.
				long clientAssignedId = procDefStruct.activityDefinitions[i].activityDefinitionId;

				procDefStruct.activityDefinitions[i].activityDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ActivityDefinition, dbService);
				procDefStruct.activityDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
				if (procDefStruct.activityDefinitions[i].dataset != null) {
					procDefStruct.activityDefinitions[i].dataset.definitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
				}

				// correct arrow
				for (int j = 0; j < procDefStruct.arrowDefinitions.length; j++) {
					if (procDefStruct.arrowDefinitions[j].srcActivityDefinitionId == - clientAssignedId)
						procDefStruct.arrowDefinitions[j].srcActivityDefinitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
					if (procDefStruct.arrowDefinitions[j].targetActivityDefinitionId == - clientAssignedId)
						procDefStruct.arrowDefinitions[j].targetActivityDefinitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
				}

				// activity triggers
				for (int k = 0; k < procDefStruct.activityDefinitions[i].triggerDefinitions.length; k++) {
					procDefStruct.activityDefinitions[i].triggerDefinitions[k].id = LookupService.getDbObjectId(DbObjectTypeEnum.ActivityTimer, dbService);
					procDefStruct.activityDefinitions[i].triggerDefinitions[k].processDefinitionId = procDefStruct.processDefinitionId;
					procDefStruct.activityDefinitions[i].triggerDefinitions[k].activityDefinitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
				}
			}

			// activity timers
			for (int j = 0; j < procDefStruct.activityDefinitions.length; j++) {
				for (int k = 0; k < procDefStruct.activityDefinitions[j].timerDefinitions.length; k++) {
					procDefStruct.activityDefinitions[j].timerDefinitions[k].timerDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ActivityTimer, dbService);
					procDefStruct.activityDefinitions[j].timerDefinitions[k].activityDefinitionId = procDefStruct.activityDefinitions[j].activityDefinitionId;
				}
			}

			// arrows
			for (int i = 0; i < procDefStruct.arrowDefinitions.length; i++) {
				procDefStruct.arrowDefinitions[i].arrowDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ArrowDefinition, dbService);
				procDefStruct.arrowDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
			}

			// process timers
			for (int i = 0; i < procDefStruct.timerDefinitions.length; i++) {
				procDefStruct.timerDefinitions[i].timerDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ProcessTimer, dbService);
				procDefStruct.timerDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
			}

			// process triggers
			for (int i = 0; i < procDefStruct.triggerDefinitions.length; i++) {
				procDefStruct.triggerDefinitions[i].id = LookupService.getDbObjectId(DbObjectTypeEnum.ProcessTimer, dbService);
				procDefStruct.triggerDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
			}

		} catch(Exception ex) {
			ServerOperationFailed sof = new ServerOperationFailed(10417,ex);
			dLog.prn(0,"changeIds: "+sof);
			throw sof;
		} finally {
			if (dbService != null) {
				LookupService.releaseConnectionLogErrors(dbService);
				dbService = null;
			}
		}
		return procDefStruct;
	}
		
	
	/*
	 * The following methods operate on ProcessDefinition type of objects
	 */
	
	public long pdStartNewProcessWithData(long pdId, ProcessInstanceAVLElement[] avl, NameValueStruct[] dataSetAvl, NameValueStruct[] attachments, String notUsed)
	throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdStartNewProcessWithData pdid=" + pdId);
		}
		
		try
		{   
			this.checkMaxEvents("pdStartNewProcessWithData");
			ProcessDefinitionER pd = null;
			pd = getProcDefFromCache(pdId,localClientContext);
			
			{
				// The stored definition is validated before starting; a non-empty message throws
				// 18828, which is wrapped in 10208 and rolls the start back.
				String errMsg = validateProcessDefinition(pd.getAllDetails(),null);
				if(errMsg.length() > 0)
				{
					ServerOperationFailed sof = new ServerOperationFailed(18828,errMsg);
					dLog.prn(0,"UserAgentImpl.pdStartNewProcessWithData: "+sof);
					throw sof;
				}
			}
			
			ProcessInstanceER pi = (ProcessInstanceER) pd.startNewProcessWithData(avl,dataSetAvl,attachments,localClientContext);
			long piId = pi.getTWFElementId();
			
			// The definition's own events are queued first, then the instance's events.
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),null);

			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(), pi.getVmsToPost(),pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			bPost = true;
	    	return piId;
		}
		catch (Exception e)
		{   
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10208, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdStartNewProcessWithData");
	    	throw sof;
		}
    }
	
	public long pdCreateProcess(long pdId, String notUsed)
		throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdCreateProcess pdid=" + pdId);
		}
		
		try
		{	
			this.checkMaxEvents("pdCreateProcess");
			ProcessDefinitionER pd = null;
			pd = getProcDefFromCache(pdId,localClientContext);
			{
				String errMsg = validateProcessDefinition(pd.getAllDetails(),null);
				if(errMsg.length() > 0)
				{
					ServerOperationFailed sof = new ServerOperationFailed(18828,errMsg);
					dLog.prn(0,"UserAgentImpl.pdCreateProcess: "+sof);
					throw sof;
				}
			}
			ProcessInstanceER piEr = pd.createProcess(localClientContext);
			long piId = piEr.getTWFElementId();
			
			// Only the definition's event lists are queued here, including its timer instances;
			// the new instance's own lists are not read.
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;
	    	return piId;
		}
		catch (Exception e)
		{	
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10401, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdCreateProcess");
	    	throw sof;
		}
	}
	
	public ActivityTimerDefinitionStruct pdGetActivityTimerDefinition(long pdId, 
			long actDefId, 
			long actTimerDefId, String notUsed) throws ServerOperationFailed
	{
    	if (DebugLog.TRACE_INF) {
			dLog.prn("pdGetActivityTimerDefinition pdid=" + pdId);
		}
    	
    	try {
    		ProcessDefinitionER pd = getProcDefFromCache(pdId, localClientContext);
    		return pd.getActivityTimerDefinition(actDefId, actTimerDefId, localClientContext);
    	} catch (Exception e) {
    		ServerOperationFailed sof = new ServerOperationFailed
    		(10454, e, Long.toString(pdId));
    		dLog.prnEx(sof,"pdGetActivityTimerDefinition");
    		throw sof;
    	}
    }

	public ProcessDefinitionStruct pdGetAllDetails(long pdId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdGetAllDetails pdid=" + pdId);
		}
		
		try
		{	
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			return pd.getAllDetails(localClientContext);
		}
		catch (Exception e)
		{	
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10002, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdGetAllDetails");
	    	throw sof;
		}
	}
		
	public void pdSetProcessDataSetDefinition(long pdId, DataSetDefinitionStruct dataSetDefinition, String notUsed)
			throws ServerOperationFailed 
	{
    	if (DebugLog.TRACE_INF) {
			dLog.prn("pdSetProcessDataSetDefinition pdid=" + pdId);
		}
    	
    	try {
    		ProcessDefinitionER pd = getProcDefFromCache(pdId, localClientContext);
    		// The data set definition is set through the definition object; no events are queued,
    		// and a failure marks the rollback with 10064.
    		pd.setProcessDataSetDefinition(dataSetDefinition, localClientContext);
    	} catch (Exception e) {
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed
    		(10064, e, Long.toString(pdId));
    		dLog.prnEx(sof,"pdSetProcessDataSetDefinition");
    		throw sof;
    	}
    }
	
	public boolean pdIsLockedForEdit(long pdId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdIsLockedForEdit pdid=" + pdId);
		}
		
		try
		{
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			return pd.isLockedForEdit(localClientContext);
		}
		catch (Exception e)
		{
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10003, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdIsLockedForEdit");
	    	throw sof;
		}
	}
	
	public int pdEdit(long pdId, String notUsed) throws ServerOperationFailed
	{
		int seqId = -1;
		
		if (DebugLog.TRACE_INF) {
			dLog.prn("IflowFacadeImpl.pdEdit(): pdid=" + pdId);
		}
		
		try
		{
			ProcessDefinitionER pd = null;
			pd = getProcDefFromCache(pdId,localClientContext);
			
			// Returns the sequence id the definition object reports for the edit; no events are
			// queued, and failure rolls back with 10019.
			seqId = pd.edit(localClientContext);
			return seqId;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10019, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdEdit");
	    	throw sof;
		}
	}
	
	public ProcessDefinitionStruct pdCommit(long pdId, ProcessDefinitionStruct procDefStruct, String notUsed)
			throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdCommit pdid=" + pdId);
		}
		
		ProcessDefinitionStruct pds = null;
		DbServiceSR dbConn = null;
		try 
		{
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			// The commit result is returned only if the purge of closed instances below also
			// succeeds; otherwise everything rolls back with 10206.
			pds = pd.commit(procDefStruct, localClientContext);
			/* delete all closed processInstances of this process - from DB - after
			 * commit changes
			 */
			dbConn = LookupService.getDbService();
			// Every closed instance of the definition is deleted without an access check, each
			// queuing its own Delete notifications.
			long procInsts[] = getClosedProcessIds(pd.getTWFElementId(), null, dbConn);
			for (int i = 0; i < procInsts.length; i++) {
				deleteProcessInstanceNoSecurityCheck(procInsts[i], localClientContext);
			}
			// The definition's events are queued after those of the deleted instances.
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;		
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed
				(10206, e, Long.toString(pdId));
			dLog.prnEx(sof,"pdCommit");
			throw sof;
		} 
		finally {
			if (dbConn != null) 
			{
				LookupService.releaseConnectionLogErrors(dbConn);
				dbConn = null;
			}
		}
		return pds;
	}
	
	public void pdCancel(long pdId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdCancel pdid=" + pdId);
		}
		
		try
		{
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			pd.cancel(localClientContext);
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(), null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;
		}
		catch (Exception e)
		{ 
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10205, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdCancel");
	    	throw sof;
		}
	}
	
	public int pdSetTriggerState(TriggerDefinitionStruct trigger, int state) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("pdSetTriggerState()");
		
		try
		{
			// The definition is found from the trigger's own processDefinitionId, and the state
			// the definition object returns is passed back to the caller.
			ProcessDefinitionER pd = getProcDefFromCache(trigger.processDefinitionId,localClientContext);
			int newState = pd.setTriggerState(trigger,state,localClientContext);
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;
			return newState;
		}
		catch (Exception e)
		{   
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(21041, e);
	    	dLog.prnEx(sof,"pdSetTriggerState");
	    	throw sof;
		}
	}
	

	/*
	 * The following methods operate on a ProcessInstance type of objects
	 */
	
	// returns the id of the process definition from which this process was created
	public long piGetProcessDefinitionId(long piId, String notUsed) throws ServerOperationFailed
	{
    	if (DebugLog.TRACE_INF) {
			dLog.prn("piGetProcessDefinitionId piid=" + piId);
		}
    	
    	try
    	{
        	ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
            ProcessDefinitionER pdEr = pi.getProcessDefinition(localClientContext);
            long pdId = pdEr.getTWFElementId();
            return pdId;
    	}
    	catch (Exception e)
    	{   
        	ServerOperationFailed sof = new ServerOperationFailed 
        		(10003, e, Long.toString(piId));
        	dLog.prnEx(sof,"piGetProcessDefinitionId");
        	throw sof;
    	}
    }
	
	public int piEdit(long piId, String notUsed, boolean editProcess) throws ServerOperationFailed
	{
		int seqId = -1;
    	
    	if (DebugLog.TRACE_INF) {
			dLog.prn("piEdit piid=" + piId);
		}
		
    	try
    	{
    		ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
    		// editProcess is passed to the instance object, and the sequence id it returns goes
    		// back to the client after the instance's events are queued.
    		seqId = pi.edit(localClientContext, editProcess);
    		updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(),null,pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
    		bPost = true;
    		
    		return seqId;
    	}
    	catch (Exception e)
    	{  
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed 
    			(10072, e, Long.toString(piId));
    		dLog.prn(0,"piEdit: "+sof);
    		throw sof;	
    	}

	}
	
	public ProcessInstanceStruct piCommit(long piId,ProcessEditStruct pes, String notUsed) throws ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		
		if (DebugLog.TRACE_INF) {
			dLog.prn("piCommit piid=" + piId);
		}
		
		try
		{   
			// A definition change carried in the edit struct is validated first; an invalid one
			// throws 18828 before the instance is touched.
			if (pes.procDefStruct != null)
			{
				String errMsg = validateProcessDefinition(pes.procDefStruct,null);
				if(errMsg.length() > 0)
				{
					ServerOperationFailed sof = new ServerOperationFailed(18828,errMsg);
					dLog.prn(0,"UserAgentImpl.piCommit: "+sof);
					throw sof;
				}
			}
			
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			pis = pi.commit(pes,localClientContext);
			
			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(), pi.getVmsToPost(),pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			
			bPost = true;			
			return pis;
    	}
    	catch (Exception e)
    	{
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed 
    			(10007, e, Long.toString(piId));
    		dLog.prnEx(sof,"ProcessInstanceStruct");
    		throw sof;   
    	}
	}
	
	
	public ProcessInstanceStruct piCommitForMulipleEdit(long piId,ProcessEditStruct pes, String notUsed) throws ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		
		if (DebugLog.TRACE_INF) {
			dLog.prn("piCommitForMulipleEdit piid=" + piId);
		}
		
		try
		{   
			
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			pis = pi.commitForMulipleEdit(pes,localClientContext);
			
			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(), pi.getVmsToPost(),pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			
			bPost = true;			
			return pis;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed 
    			(10007, e, Long.toString(piId));
    		dLog.prnEx(sof,"ProcessInstanceStruct");
    		// A ServerOperationFailed from below is rethrown as it is, keeping its own code; only
    		// other exceptions are replaced by 10007. The rollback is marked in both cases.
    		if (e instanceof ServerOperationFailed) throw (ServerOperationFailed)e;
    		throw sof;   	
    	}
	}
	
	public void piCancel(long piId, String notUsed,boolean cancelProcessDefEdit) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("piCancel piid=" + piId);
		}
		
		try
		{
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			pi.cancel(localClientContext,cancelProcessDefEdit);
			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(),null,pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			bPost = true;
		}
		catch (Exception e)
		{  
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10006, e, Long.toString(piId));
	    	dLog.prnEx(sof,"piCancel");
	    	throw sof;   	
		}
	}
	
	public boolean piIsLockedForEdit(long piId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("piIsLockedForEdit piid=" + piId);
		}
		
		try
		{
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			return pi.isLockedForEdit(localClientContext);
		}
		catch (Exception e)
		{
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10032, e, Long.toString(piId));
	    	dLog.prnEx(sof,"piIsLockedForEdit");
	    	throw sof;      	
		}		
	}
	
	public int piEditForEnactment(long piId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("piEditForEnactment piid=" + piId);
		}
		
		try
		{
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			return pi.editForEnactment(localClientContext);
		}
		catch (Exception e)
		{  
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10072, e, Long.toString(piId));
	    	dLog.prn(0,"piEditForEnactment: "+sof);
	    	throw sof;   	
		}
	}
	

    // Process Instance operations
    public ProcessInstanceStruct piCommitEditForEnactment(long piId, String notUsed, ProcessEditStruct pes)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piCommitEditForEnactment piid=" + piId);
        ProcessInstanceStruct pis = null;
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pis = pi.commitEditForEnactment(localClientContext, pes);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
            return pis;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10038,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piCommitEditForEnactment");
            throw sof;
        }
    }

    public void piCancelEditForEnactment(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piCancelEditForEnactment piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.cancelEditForEnactment(localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10039,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piCancelEditForEnactment");
            throw sof;
        }
    }

    public void piActivateDeactivateNode(long piid, ActDeactStateStruct actDeactStruct)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piActivateDeactivateNode piid=" + piid);
        try {
            AssertContextExists(localClientContext);
            ProcessInstanceER pi = getProcInstFromCache(piid, localClientContext);
            pi.activateDeactivateNode(actDeactStruct, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    pi.getVmsToPost(),
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            // A ServerOperationFailed keeps its own code; other exceptions are wrapped without
            // one, and the rollback is marked first.
            if (E instanceof ServerOperationFailed)
                throw (ServerOperationFailed) E;
            else
                throw new ServerOperationFailed(E);
        }
    }

    public ProcessInstanceStruct piGetAllDetails(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetAllDetails piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // With the object cache on, attachments are cleared on the struct returned by
            // cloneStruct, not on the one from getAllDetails, and that struct is returned; with
            // the cache off the details come back whole.
            if (SystemEnvironment.vObjectCacheEnabled) {
                ProcessInstanceStruct pis = pi.getAllDetails(localClientContext);
                ProcessInstanceStruct tmpPis = pis.cloneStruct();
                tmpPis.attachments = null;
                return tmpPis;
            }
            return pi.getAllDetails(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10448,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetAllDetails");
            throw sof;
        }
    }

    public long piSubProcessWorkItem(long piId, long subProcDefId,
            long actInstId, MapElement[] dataMap, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSubProcessWorkItem piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            long id = pi.subProcessWorkItem(subProcDefId, actInstId, dataMap, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
            return id;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10517,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSubProcessWorkItem");
            throw sof;
        }
    }

    // History
    public long piGetHistory(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetHistory piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // The history comes back as an iterator, stored like the list iterators and read with
            // the ei* methods through the returned id.
            ElementIteratorSR eiSr = pi.getHistory(localClientContext);
            long iteratorId = getIteratorObjectId();
            iteratorTable.put(new Long(iteratorId), eiSr);
            return iteratorId;
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10435,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetHistory");
            throw sof;
        }
    }

    public HistoryStruct[] piGetOutStandingEvents(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetOutStandingEvents piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getOutStandingEvents(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10456,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetOutStandingEvents");
            throw sof;
        }
    }

    // Attachments
    public NameValueStruct[] piGetAttachments(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetAttachments piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getAttachments(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10025,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetAttachments");
            throw sof;
        }
    }

    public byte[] piGetFormsForActivityInstance(long piId, long activityInstId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetFormsForActivityInstance piid=" + piId +
                    " aiid=" + activityInstId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getFormsForActivityInstance(activityInstId, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10067,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetFormsForActivityInstance");
            throw sof;
        }
    }

    // Data set elements
    public AVLElement[] piGetAllProcessDataSetElements(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetAllProcessDataSetElements piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getAllProcessDataSetElements(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10075,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetAllProcessDataSetElements");
            throw sof;
        }
    }

    public NameValueStruct[] piGetProcessDataSetElements(long piId, String[] attributeNameList, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetProcessDataSetElements piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getProcessDataSetElements(attributeNameList, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10075,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetProcessDataSetElements");
            throw sof;
        }
    }

    public void piSetProcessDataSetElements(long piId, NameValueStruct[] avl, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSetProcessDataSetElements piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.setProcessDataSetElements(avl, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10064,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSetProcessDataSetElements");
            throw sof;
        }
    }

    // Arrows
    public ArrowInstanceStruct[] piGetChoiceArrowInstances(long piId, long activityId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetChoiceArrowInstances piid=" + piId +
                    " aiid=" + activityId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getChoiceArrowInstances(activityId, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10214,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetChoiceArrowInstances");
            throw sof;
        }
    }

    // ActivityInstance
    public ActivityInstanceStruct piGetActivity(long piId, long activityID, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetActivity piid=" + piId +
                    " aiid=" + activityID);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getActivity(activityID, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10073,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetActivity");
            throw sof;
        }
    }

    public void piActivateActivityInstance(long piId, long activityInstanceId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piActivateActivityInstance piid=" + piId +
                    " aiid=" + activityInstanceId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // Activating, deactivating and resetting an activity instance queue no events; only a
            // failure marks the rollback, with codes 10055, 10056 and 10058.
            pi.activateActivityInstance(activityInstanceId, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10055,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piActivateActivityInstance");
            throw sof;
        }
    }

    public void piDeactivateActivityInstance(long piId, long activityInstanceId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piDeactivateActivityInstance piid=" + piId +
                    " aiid=" + activityInstanceId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.deactivateActivityInstance(activityInstanceId, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10056,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piDeactivateActivityInstance");
            throw sof;
        }
    }

    public void piResetActivityInstance(long piId, long activityInstanceId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piResetActivityInstance piid=" + piId +
                    " aiid=" + activityInstanceId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.resetActivityInstance(activityInstanceId, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10058,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piResetActivityInstance");
            throw sof;
        }
    }

    public void piStart(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piStart piid=" + piId);
        try {
            checkMaxEvents("piStart");
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // The instance starts under this session's context; its VM events are queued too,
            // unlike suspend, resume and abort, which pass null for them.
            pi.start(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    pi.getVmsToPost(),
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10211,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piStart");
            throw sof;
        }
    }

    public void piAbort(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piAbort piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // Abort queues the instance's notifications, enactments, sequence notifications and
            // timer instances; a failure rolls back and is wrapped in 10077.
            pi.abort(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10077,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piAbort");
            throw sof;
        }
    }

    public void piSuspend(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSuspend piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.suspend(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10069,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSuspend");
            throw sof;
        }
    }

    public void piResume(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piResume piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.resume(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10036,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piResume");
            throw sof;
        }
    }

    public void piMakeChoice(long piId, long wid, long arrowId, String notUsed, long duration)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piMakeChoice piid=" + piId +
                    " wid=" + wid +
                    " arrow=" + arrowId);
        try {
            checkMaxEvents("piMakeChoice");
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.makeChoice(wid, arrowId, localClientContext, duration);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    pi.getVmsToPost(),
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            // A sub process also notifies its parent process instance of the change
            ProcessInstanceStruct pistr = pi.getAllDetails(localClientContext);
            // Only a parent id above 0 counts as a parent; the notification carries the parent's
            // current sequence id and goes into the sequence queue beside the child's own events.
            if (pistr.parentId > 0) {
                ProcessInstanceER piParent = getProcInstFromCache(pistr.parentId, localClientContext);
                ProcessInstanceStruct pistrparent = piParent.getAllDetails(localClientContext);
                SQNotificationData nd = new SQNotificationData();
                nd.eventType = NotificationTypeEnum.Modify.value();
                nd.eventClass = NotificationClassEnum.Any.value();
                nd.procInstId = pistr.parentId;
                nd.sequenceId = pistrparent.sequenceId;
                nd.objectType = NotificationClassEnum.ProcessInstance.value();
                this.returnSQNotifs.add(nd);
            }
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10022,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piMakeChoice");
            throw sof;
        }
    }

    public void piSuspendWorkItem(long piId, long workItemId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSuspendWorkItem piid=" + piId + " wiid=" + workItemId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.suspendWorkItem(workItemId, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10069,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSuspendWorkItem");
            throw sof;
        }
    }

    public void piResumeWorkItem(long piId, long workItemId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piResumeWorkItem piid=" + piId + " wiid=" + workItemId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.resumeWorkItem(workItemId, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10036,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piResumeWorkItem");
            throw sof;
        }
    }

    public void piMarkWorkItemRead(long piId, long workItemId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piMarkWorkItemRead piid=" + piId + " wiid=" + workItemId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.markWorkItemRead(workItemId, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10439,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piMarkWorkItemRead");
            throw sof;
        }
    }

  /**
   * piAcceptWorkItem - to accept the work item for given process instance
   * @param piid - containing process instance id
   * @param wiid - workItem instnace id
   * @param passwd - not used
   * @throws ServerOperationFailed
   */
  public void piAcceptWorkItem(long piid, long wiid, String passwd)throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("piAcceptWorkItem piid="+piid+" wiid="+wiid);

    try
    {
      ProcessInstanceER pBean = getProcInstFromCache(piid,localClientContext) ;
      // Accepting, declining and reassigning work items share one pattern: the instance does the
      // change, its events except VM events are queued, bPost is set, and a failure rolls back.
      pBean.acceptWorkItem(wiid, localClientContext) ;
      updateEventVector(pBean.getNotificationsToPost(),pBean.getEnactmentsToPost(),null,pBean.getSQNotificationsToPost(),pBean.getTimerInstanceToPost()) ;
      bPost = true;
    }
    catch(Exception ex)
    {
      setTxOutcome(0);
	  ServerOperationFailed sof = new ServerOperationFailed(10508,ex,Long.toString(piid));
	  dLog.prn(0,"piAcceptWorkItem: "+sof);
	  throw sof;
    }

    return;
  }

  /**
   * piDeclineWorkItem - to decline the work item for given process instance
   * @param piid - containing process instance id
   * @param wiid - workItem instnace id
   * @param passwd - not used
   * @throws ServerOperationFailed
   */

  public void piDeclineWorkItem(long piid, long wiid, String passwd)throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("piDeclineWorkItem piid="+piid+" wiid="+wiid);

    try
    {
      ProcessInstanceER pBean = getProcInstFromCache(piid,localClientContext) ;
      pBean.declineWorkItem(wiid, localClientContext) ;
      updateEventVector(pBean.getNotificationsToPost(),pBean.getEnactmentsToPost(),null,pBean.getSQNotificationsToPost(),pBean.getTimerInstanceToPost()) ;
      bPost = true;
    }
    catch(Exception ex)
    {
      setTxOutcome(0);
	  ServerOperationFailed sof = new ServerOperationFailed(10507,ex,Long.toString(piid));
	  dLog.prnEx(sof,"piDeclineWorkItem");
	  throw sof;
    }
    return;
  }

  /**
   * piReAssign - to reassign  the work item for given process instance
   * @param piid - containing process instance id
   * @param activityInstanceId  - containing activity instnace id of the activity to reassign
   * @param commaSepNewSetOfAssignees - string containing the new list of assignees in the comma separated format
   * @param passwd - not used
   * @throws ServerOperationFailed
   */

  public void piReassign(long piid, long activityInstanceId, String commaSepnewSetOfAssignees, String passwd)throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
      dLog.prn("piReassign piid="+piid+" aiid="+activityInstanceId);
    // The comma-separated list becomes an array through Util.convertToStringArray, and the array
    // overload does the work.
    String[] newSetOfAssignees = Util.convertToStringArray(commaSepnewSetOfAssignees);
    piReassign(piid,activityInstanceId,newSetOfAssignees,passwd);
  }

   /**
   * piReAssign - to reassign  the work item for given process instance
   * @param piid - containing process instance id
   * @param activityInstanceId  - containing activity instnace id of the activity to reassign
   * @param newSetOfAssignees - string array containing the new list of assignees
   * @param passwd - not used
   * @throws ServerOperationFailed
   */

  public void piReassign(long piid, long activityInstanceId, String[] newSetOfAssignees, String passwd)throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
      dLog.prn("piReassign piid="+piid+" aiid="+activityInstanceId);

    try
    {
      ProcessInstanceER pBean = getProcInstFromCache(piid,localClientContext) ;
      pBean.reassign(activityInstanceId, newSetOfAssignees, localClientContext) ;
      updateEventVector(pBean.getNotificationsToPost(),pBean.getEnactmentsToPost(),null,pBean.getSQNotificationsToPost(),pBean.getTimerInstanceToPost()) ;
      bPost = true;
    }
    catch(Exception ex)
    {
      setTxOutcome(0);
	  ServerOperationFailed sof = new ServerOperationFailed(10506,ex,Long.toString(piid));
	  dLog.prnEx(sof,"piReassign");
	  throw sof;
    }
    return;
  }

  public TimerStatusAtt[] piGetProcessTimers(long processInstanceId, String clientHandle) throws ServerOperationFailed{
    if(DebugLog.TRACE_INF)
      dLog.prn("piGetProcessTimers piid="+processInstanceId);
    try
    {
      ProcessInstanceER pBean = getProcInstFromCache(processInstanceId,localClientContext) ;
      return pBean.getProcessTimers(localClientContext) ;
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10432,ex,Long.toString(processInstanceId));
      dLog.prnEx(sof,"piGetProcessTimers");
      throw sof;
    }

  }

  public void piSubProcessCompleted(long subProcessPiId, long niid,String processingOption,Properties dataItemProperties, String passwd) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn(-1,"piSubProcessCompleted("+subProcessPiId+","+niid+","+processingOption+")");
    try
    {
      // The sub-process instance is looked up through LookupService with its id alone, not through
      // getProcInstFromCache, and processingOption and the data properties go to it unchanged.
      ProcessInstanceER pBean = LookupService.getProcessInstance(subProcessPiId);

      pBean.subProcessCompleted(niid,processingOption,dataItemProperties,localClientContext);

      updateEventVector(pBean.getNotificationsToPost(),pBean.getEnactmentsToPost(),null,pBean.getSQNotificationsToPost(),pBean.getTimerInstanceToPost()) ;
      bPost = true;

    }
    catch(Exception ex)
    {
	  ServerOperationFailed sof = new ServerOperationFailed(10022,ex);
	  dLog.prn(0,"subProcessCompleted: "+sof);
	  throw sof;
    }
    return ;
  }

  public TimerStatusAtt[] piGetActivityTimers(long piid, long aiid, String passwd) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("piGetActivityTimers piid="+piid+" aiid="+aiid);
    try
    {
      ProcessInstanceER pBean = getProcInstFromCache(piid,localClientContext) ;
      return pBean.getActivityTimers(aiid,localClientContext) ;
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10454,ex,Long.toString(piid));
      dLog.prnEx(sof,"piGetActivityTimers");
      throw sof;
    }
  }

  /**
   * piRecodWorkTime - to add the time taken by the user for completing the assigned task.
   * @param piId - Process Instance ID
   * @param activityInstanceId - Activity instance ID
   * @param assigneeUserName - not used
   * @param duration - duration spent on the activity
   * @throws ServerOperationFailed
   */

  public void piRecodWorkTime(long piId, long activityInstanceId, String assigneeUserName, long duration)  throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("piRecodWorkTime piId="+piId+" activityId="+activityInstanceId+"duration="+duration);

    try
    {
      ProcessInstanceER pBean = getProcInstFromCache(piId,localClientContext) ;
      // Only the instance's VM events are queued for this call, through updateEventVector with
      // null for every other kind.
      pBean.recordWorkTime(activityInstanceId,localClientContext,duration);
      // No setTxOutcome(0) is called on failure here.
      updateEventVector(null, null, pBean.getVmsToPost(), null, null);
      bPost = true ;
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21002,ex);
      dLog.prnEx(sof,"piRecodWorkTime");
      throw sof;
    }

      return ;
  }



   /**
   * piGetSeqId - Method returns the sequence Id for a PI . This is used by the audit process
   *               of audit subsystem
   * @param piId - Process Instance ID
   * @return sequenceId, or -1 if none was found
   * @throws ServerOperationFailed
   */

  public int piGetSeqId(long piId) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn(-1,"piGetSeqId("+piId+")") ;

    DbServiceSR db = null ;

    String[] attrs = new String[1];

    String tableName = "ProcessInstance";
    attrs[0]="sequenceId";
    CriteriaStruct[] criteriaStruct = new CriteriaStruct[1];
    criteriaStruct[0] = new CriteriaStruct("processInstanceId", "=", String.valueOf(piId));
    OrderByStruct [] orderByStruct = new OrderByStruct[0];

    IteratorSet iteratorSet;
    IteratorElement[] iterElement;
    // Stays -1 when no row matches the id, and that is what the method then returns.
    int sequenceId = -1 ;

    try
    {
      db = LookupService.getDbService();
      iteratorSet = db.getIteratorValues(tableName,attrs,-1L,-1,orderByStruct,criteriaStruct);

      iterElement = new IteratorElement[iteratorSet.rows.length];
      // only the first row is read
      for (int i=0; i<iterElement.length; i++)
      {
        iterElement[i] = new IteratorElement(iteratorSet.rows[i]);
        // Taken from column 0 of the first row; the break leaves the loop after one row.
        sequenceId = Integer.parseInt(iterElement[i].values[0].value);
        break ;
      }
    }
    catch (Exception ex)
    {
      dLog.prn(0,"piGetSeqId : Error while while getting the sequence id for process :"+piId+" : "+ex.getMessage()) ;
      ServerOperationFailed sof = new ServerOperationFailed(10546,ex);
      throw sof;
    }
    finally
    {
      LookupService.releaseConnectionLogErrors(db);
      db = null ;
    }
    return sequenceId ;
  }

  public int eiEstimateCount(long elementIteratorId) throws ServerOperationFailed{
    if(DebugLog.TRACE_INF)
    dLog.prn("eiEstimateCount elementIteratorId="+elementIteratorId);
    try
    {
       // The iterator is looked up by id; an id not in the table yields null, and the resulting
       // error is wrapped in 19513.
       ElementIteratorSR eiBean = (ElementIteratorSR)iteratorTable.get(new Long(elementIteratorId)) ;
       return eiBean.estimateCount() ;
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(19513,ex);
      dLog.prnEx(sof,"eiEstimateCount");
      throw sof;
    }
  }

  public IteratorElement[] eiGetNextN(long objectid, long n)
          throws ServerOperationFailed {
    if(DebugLog.TRACE_INF) {
      dLog.prn("eiGetNextN objectid="+objectid) ;
    }

    try {
      // The call goes to the iterator stored under objectid; lookup and iterator errors are both
      // wrapped in 10001.
      ElementIteratorSR eiBean = (ElementIteratorSR)iteratorTable.get(new Long(objectid));
      return eiBean.getNextN(n) ;
    }
    catch(Exception ex) {
      ServerOperationFailed sof = new ServerOperationFailed(10001, ex);
      dLog.prnEx(sof, "eiGetNextN");
      throw sof;
    }
  }

  /**
   * eiGetNextBatch
   * @param objectId - param1 long
   * @param batchStartId - param2 long
   * @param n - param3 int
   * @return IteratorElement[]
   */
  public IteratorElement[] eiGetNextBatch(long objectId, long batchStartId, int n) throws ServerOperationFailed{
    if(DebugLog.TRACE_INF)
    dLog.prn("eiGetNextBatch objectid="+objectId) ;

    try
    {
       // batchStartId and n go to the iterator unchanged; the iterator decides how the batch is
       // bounded.
       ElementIteratorSR eiBean = (ElementIteratorSR)iteratorTable.get(new Long(objectId)) ;
       return eiBean.getNextBatch(batchStartId,n) ;
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10001,ex,Long.toString(objectId));
      dLog.prnEx(sof,"eiGetNextBatch");
      throw sof;
    }
  }

  /**
   * eiGetPreviousBatch
   * @param objectId - param1 long
   * @param batchEndId - param2 long
   * @param n - param3 int
   * @return IteratorElement[]
   */
  public IteratorElement[] eiGetPreviousBatch(long objectId, long batchEndId, int n) throws ServerOperationFailed{
    if(DebugLog.TRACE_INF)
    dLog.prn("eiGetPreviousBatch objectid="+objectId) ;
    try
    {
       ElementIteratorSR eiBean = (ElementIteratorSR)iteratorTable.get(new Long(objectId)) ;
       return eiBean.getPreviousBatch(batchEndId, n) ;
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10001,ex,Long.toString(objectId));
      dLog.prnEx(sof,"eiGetPreviousBatch");
      throw sof;
    }
  }

  /**
   * dmsGetDocuments - to get the list of documents available in the path specified
   * @param path - containing the string path
   * @throws ServerOperationFailed
   * @return  - Entity[] containing the documents
   */

  public Entity[] dmsGetDocuments(String path) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsGetDocuments path="+path) ;
    try
    {
       // The DMS session is opened on first use with user and password and kept in the transient
       // dmsIntf field; every later dms* call reuses it.
       if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;

       return dmsIntf.getDocuments(path) ;

    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14604,ex,path);
      dLog.prnEx(sof,"dmsGetDocuments");
      throw sof;
    }

  }


  /**
   * dmsCheckOut - to check out  the file specified
   * @param file - containing the string path of the file
   * @param accessMode - String containing the access mode. Could be read / write; the copy goes
   *   to this user's folder whatever the mode
   * @throws ServerOperationFailed
   * @return  - String containing the local file path
   */

  public String dmsCheckOut(String file, String accessMode) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsCheckOut file="+file) ;
    try
    {
      if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;
      return dmsIntf.checkOut(file,user) ;
    }
    catch(Exception ex)
    {
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(14601,ex,file);
      dLog.prnEx(sof,"dmsCheckOut");
      throw sof;
    }

  }


  /**
   * dmsCheckIn - to check in  the file specified
   * @param fileName - containing the string path of the file
   * @param fileID  - int value of the file id
   * @throws ServerOperationFailed
   */

  public void dmsCheckIn(String fileName, int fileID) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsCheckIn path="+fileName) ;
    try
    {
      if ( dmsIntf == null )
          dmsIntf = LookupService.getDmsService(user,password) ;

      dmsIntf.checkIn(fileName, fileID) ;
    }
    catch(Exception ex)
    {
       setTxOutcome(0);
       ServerOperationFailed sof = new ServerOperationFailed(14601,ex,fileName);
       dLog.prnEx(sof,"dmsCheckIn");
       throw sof;
    }

    return ;
  }

  /**
  * dmsGetReadDirectory - to get the DMS value of read directory
  * @return - String containing the path of read directory
  * throws ServerOperationFailed
  */

  public String dmsGetReadDirectory() throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsGetReadDirectory") ;
    try
    {
      if ( dmsIntf == null )
        dmsIntf = LookupService.getDmsService(user,password) ;

      return dmsIntf.getReadDirectory();
     }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
      dLog.prnEx(sof,"dmsGetReadDirectory");
      throw sof;
    }

  }

  /**
  * dmsGetWriteDirectory - to get the DMS value of write directory
  * @return - String containing the path of write directory
  * throws ServerOperationFailed
  */
  public String dmsGetWriteDirectory() throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsGetWriteDirectory") ;
    try
    {
      if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;
      return dmsIntf.getWriteDirectory();
    }
    catch(Exception ex)
    {
        ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
       dLog.prnEx(sof,"dmsGetWriteDirectory");
       throw sof;
    }

  }

  /**
   * dmsCheckInNew - to check in new file specified. This would be a relative path
   * @param fileName - containing the string path of the file
   * @param filePath  - relative path of the file
   * @param overwrite - whether an existing file is overwritten
   * @throws ServerOperationFailed
   */

  public void dmsCheckInNew(String fileName, String filePath,boolean overwrite) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsCheckInNew path="+filePath+" file="+fileName) ;
    try
    {
      if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;
      // The DMS flag passed is the inverse of overwrite, so overwrite true sends false.
      dmsIntf.checkInNew(fileName,filePath,!overwrite) ;
    }
    catch(Exception ex)
    {
       setTxOutcome(0);
       ServerOperationFailed sof = new ServerOperationFailed(14601,ex,fileName) ;
       sof.setParam(1,filePath);
       dLog.prnEx(sof,"dmsCheckInNew");
       throw sof;
    }

    return ;
  }

  /**
  * dmsGetRootDirectories - to get the root directories
  * @return - String[] containing the root directories
  * throws ServerOperationFailed
  */

  public String[] dmsGetRootDirectories() throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsGetRootDirectories") ;
    try
    {

     if ( dmsIntf == null )
         dmsIntf = LookupService.getDmsService(user,password) ;

     return dmsIntf.getRootDirectories() ;

    }
    catch(Exception ex)
    {
       ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
       dLog.prnEx(sof,"dmsGetRootDirectories");
       throw sof;
    }
  }


   /**
   * dmsDeleteFile - to delete the specified file from the Dms
   * @param filePath - fileNamePath
   * throws ServerOperationFailed
   */

  public void dmsDeleteFile(String filePath) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsDeleteFile(filePath:"+filePath+")") ;
    try
    {
       if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;

       dmsIntf.deleteFile(filePath) ;
    }
    catch(Exception ex)
    {
	  ServerOperationFailed sof = new ServerOperationFailed(10024,ex);
	  dLog.prn(0,"dmsDeleteFile: "+sof);
	  throw sof;
    }
  }

  /**
  * dmsOpenForReading - to set the context openln for reading
  * @param file - name of hte file to be opened
  * prram sizeInK - size in Kb
  * @return fildId
  */

  public int dmsOpenForReading(String file, int sizeInK) throws ServerOperationFailed
  {

    if(DebugLog.TRACE_INF)
    dLog.prn("dmsOpenForReading") ;
    try
    {
      if ( dmsIntf == null )
          dmsIntf = LookupService.getDmsService(user,password) ;

      // 0 is passed in place of sizeInK, whatever the caller asked for.
      return dmsIntf.openForReading(file,0) ;

    }

    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
      dLog.prnEx(sof,"openForReading");
      throw sof;
    }
  }

  /**
  * dmsOpenForWritting - to set the context openln for writtng
  * @param file - name of hte file to be opened
  * param sizeInK - size in Kb (not used)
  * param true - over write (not used)
  * @return fileId; the file stays locked for this user until dmsCloseFile
  */
  public int dmsOpenForWritting(String file, int sizeInK, boolean overwrite) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsOpenForWritting") ;
    try
    {
      if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;

       return dmsIntf.openForWritting(file,1,false) ;
    }
    catch (Exception ex)
    {
	  ServerOperationFailed sof = null ;

	  // A DMS failure keeps the DMS error code; other failures get 14601 with the file name as
	  // both parameters.
	  if (ex instanceof DmsOperationFailed)
		   sof = new ServerOperationFailed(((DmsOperationFailed)ex).getErrorCode(),ex) ;
	  else
	  {
		   sof = new ServerOperationFailed(14601,ex,file);
		   sof.setParam(1, file);
      }

	  dLog.prnEx(sof,"dmsOpenForWritting");
	  throw sof;
    }
  }

  /**
  * dmsReadFile - to read the file from the specified context
  * @param fileId
  * @return byte[] - contain the file contents
  */

  public byte[] dmsReadFile(int fileId) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsReadFile") ;
    try
    {
     if ( dmsIntf == null )
         dmsIntf = LookupService.getDmsService(user,password) ;
     return dmsIntf.readFile(fileId);
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
      dLog.prnEx(sof,"dmsReadFile");
      throw sof;
    }

  }

    /**
    * dmsWriteToFile - to writ teh contents to the file in the specified context
    * param fileId
    */

    public void dmsWriteToFile(int fileId, byte[] content,int sizeInk) throws ServerOperationFailed
    {
      if(DebugLog.TRACE_INF)
      dLog.prn("dmsWriteToFile") ;
      try
      {
        if ( dmsIntf == null )
            dmsIntf = LookupService.getDmsService(user,password) ;
        // fileId must come from dmsOpenForWritting; the whole content is appended.
        dmsIntf.writeToFile(fileId,content,content.length) ;
     }
     catch(Exception ex)
     {
       ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
       dLog.prnEx(sof,"dmsWriteToFile");
       throw sof;
     }
    }


    /**
    * dmsCloseFile - to close teh specified context
    * param fileId
    */

    public void dmsCloseFile(int fileId, boolean save, boolean overWrite) throws ServerOperationFailed
    {
      if(DebugLog.TRACE_INF)
      dLog.prn("dmsCloseFile") ;

      try
      {
      if ( dmsIntf == null )
          dmsIntf = LookupService.getDmsService(user,password) ;
      // save decides whether the written content replaces the file; the lock taken on opening
      // is released. This is the last step of the open, write and close sequence.
      dmsIntf.closeFile(fileId, save, true) ;
     }
     catch(Exception ex)
     {
       ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
       dLog.prnEx(sof,"dmsCloseFile");
       throw sof;
     }
   }



  /**
  * dmsLock - to lock the file
  * param filePath
  */
  public void dmsLock(String filePath) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn(-1,"dmsLock");
    try
    {
      if ( dmsIntf == null )
         dmsIntf = LookupService.getDmsService(user,password) ;

      dmsIntf.lock(filePath);
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
      dLog.prn(0,"dmLock: "+sof);
      throw sof;
    }
  }

  /**
  * dmsUnLock - to unlock the file
  * param filePath
  */

  public void dmsUnLock(String filePath) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn(-1,"dmsUnLock") ;
    try
    {
      if ( dmsIntf == null )
         dmsIntf = LookupService.getDmsService(user,password) ;

      dmsIntf.unLock(filePath);
    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14601,ex);
     dLog.prn(0,"dmsUnLock: "+sof);
     throw sof;
    }

  }

    /**
     * dirGetUserList - to get the list of users belonging to the group specified
     * @param groupName - containing the string containing the group namel
     * @throws ServerOperationFailed
     * @return  - String[]  array of String containing the user names
     */

  public String[] dirGetUserList(String groupName) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dirGetUserList groupName="+groupName) ;
    try
    {
      // The directory session is looked up on first use and kept for the bean's later directory
      // calls.
      if ( dirServiceSR == null )
          dirServiceSR = LookupService.getDirectoryService();
      return dirServiceSR.getUserList(groupName) ;

    }
    catch(Exception ex)
    {
      ServerOperationFailed sof = new ServerOperationFailed(14300,ex,groupName);
      dLog.prnEx(sof,"dirGetUserList");
      throw sof;
    }
  }

  /**
  * dirGetGroups - to get the list of groups in the system
  * @return - String[] containing the group names
  * throws ServerOperationFailed
  */

  public String[] dirGetGroups() throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dirGetGroups") ;
    try
    {
      if ( dirServiceSR == null )
          dirServiceSR = LookupService.getDirectoryService();

      return dirServiceSR.getGroups() ;
    }
    catch(Exception ex)
    {
		ServerOperationFailed sof = new ServerOperationFailed(14300,ex);
		dLog.prnEx(sof,"dirGetGroups");
		throw sof;
    }

  }

	 /**
	   * Gets a user profile from the Directory 
	   * @exception ServerOperationFailed general exception condition
	   */
	  	public AttributeData[] dirGetUserProfile(String key) throws ServerOperationFailed {
	  		if (DebugLog.TRACE_INF) dLog.prn("dirGetUserProfile key="+key);
	  		try {
	  			if (dirServiceSR == null) dirServiceSR = LookupService.getDirectoryService();
	  			return dirServiceSR.getUserProfile(key);
	  		} catch (Exception e){
	  			ServerOperationFailed sof = new ServerOperationFailed(14301, e, key);
	  			dLog.prnEx(sof, "dirGetUserProfile");
	  			throw sof;
	  		}
	  	}
	  
	  /**
	   * Creates a user profile at the Directory
	   * @exception ServerOperationFailed general exception condition
	   */
	  public void dirCreateUserProfile(String key, AttributeData [] attributeList) throws ServerOperationFailed {
	  if (DebugLog.TRACE_INF) dLog.prn("dirCreateUserProfile key="+key);
	    try {
	      if (dirServiceSR == null) dirServiceSR = LookupService.getDirectoryService();
	     dirServiceSR.createUserProfile(key, attributeList);
	    }
	    catch (Exception e){
	      setTxOutcome(0);
	      ServerOperationFailed sof = new ServerOperationFailed(14306, e, key);
	      dLog.prnEx(sof, "dirCreateUserProfile");
	      throw sof;
	    }
	  }	
	  
	  /**
	   * Updates a user profile at the Directory 
	   * @exception ServerOperationFailed general exception condition
	   */
	  public void dirUpdateUserProfile(String key, AttributeData [] attributeList) throws ServerOperationFailed {
	  if (DebugLog.TRACE_INF) dLog.prn("dirUpdateUserProfile key="+key);
	    try {
	      if (dirServiceSR == null) dirServiceSR = LookupService.getDirectoryService();
	      dirServiceSR.updateUserProfile(key, attributeList);
	    }
	    catch (Exception e){
	      setTxOutcome(0);
	      ServerOperationFailed sof = new ServerOperationFailed(14305, e, key);
	      dLog.prnEx(sof, "dirUpdateUserProfile");
	      throw sof;
	    }
	  }
	  
	  /**
	   * Returns an array of user directory names
	   * @exception ServerOperationFailed general exception condition
	   */
	  public String [] dirGetUserDirectories(String key) throws ServerOperationFailed {
	  if (DebugLog.TRACE_INF) dLog.prn("dirGetUserDirectories key="+key);
	    try {
	      if (dirServiceSR == null) dirServiceSR = LookupService.getDirectoryService();
	      return dirServiceSR.getUserDirectories(key);
	    }
	    catch (Exception e){
	      ServerOperationFailed sof = new ServerOperationFailed(18403, e, key);
	      dLog.prnEx(sof, "dirGetUserDirectories");
	      throw sof;
	    }
	  }
	  
	  /**
	   * Deletes a user at the Directory
	   * @exception ServerOperationFailed general exception condition
	   */
	  public void dirDeleteUserProfile(String key) throws ServerOperationFailed {
	  if (DebugLog.TRACE_INF) dLog.prn("dirDeleteUserProfile key="+key);
	    try {
	      if (dirServiceSR == null) dirServiceSR = LookupService.getDirectoryService();
	     dirServiceSR.deleteUserProfile(key);
	    }
		catch (Exception e){
		  setTxOutcome(0);
		  ServerOperationFailed sof = new ServerOperationFailed(14307, e, key);
		  dLog.prnEx(sof, "dirDeleteUserProfile");
		  throw sof;
	    }
	  }

	  /**
	   * Resets user list cache
	   * @exception ServerOperationFailed general exception condition
	   */
	  public void resetUsersList() throws ServerOperationFailed {
	  if (DebugLog.TRACE_INF) dLog.prn("resetUsersList()");
	  // The admin check runs outside the try, so a non-admin gets 10111 directly, with no rollback
	  // mark.
	  AssertAdminUser("ADMIN:resetUsersList");
	    try {
	      if (authenticateService == null) authenticateService = LookupService.getAuthenticationService();
	     // The authentication service is looked up once and kept in authenticateService; its user
	     // list is reset with 0L.
	     authenticateService.resetUsersList(0L);
	    }
	    catch (Exception e){
	      setTxOutcome(0);
	      ServerOperationFailed sof = new ServerOperationFailed(e);
	      dLog.prnEx(sof, "resetUsersList");
	      throw sof;
	    }
	  }
	  
	  /**
	   * Resets group list cache
	   * @exception ServerOperationFailed general exception condition
	   */
	  public void resetGroupsList() throws ServerOperationFailed {
	  if (DebugLog.TRACE_INF) dLog.prn("resetGroupsList()");
	  AssertAdminUser("ADMIN:resetGroupsList");
	    try {
	      if (dirServiceSR == null) dirServiceSR = LookupService.getDirectoryService();
	      dirServiceSR.resetGroupsList();
	    } catch (Exception e){
	      setTxOutcome(0);
	      ServerOperationFailed sof = new ServerOperationFailed(e);
	      dLog.prnEx(sof, "resetGroupsList");
	      throw sof;
	    }
	  }
	  
 	  /**
 	   * The method will return the objectId of type long for Iterator object.
 	   * @return a number of type long as the objectId for Iterator objects.
 	   */
 	  public long getIteratorObjectId(){
 	  	return iteratorObjectId++;
 	  }
 	  
	    /**
	     * Sets the priority of a work item of a process instance.
	     *
	     * @param piId The piId
	     * @param workItemId workitem id to be changed
	     * @param priority priority value to be set on work item
	     * @exception ServerOperationFailed general exception condition
	     */
	    public void piSetWorkItemPriority(long piId, long workItemId, int priority, String clientContext) throws ServerOperationFailed {
	    if (DebugLog.TRACE_INF) dLog.prn(-1,"piSetWorkItemPriority("+piId+","+workItemId+","+priority+")");
		    try {
		      // The context is checked, then the instance sets the priority; no events are queued
		      // and a failure does not mark a rollback.
		      AssertContextExists(localClientContext);
		      ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
		      pi.setWorkItemPriority (workItemId, priority, localClientContext);
		    }
		    catch (Exception e) {
		    	ServerOperationFailed sof = new ServerOperationFailed(10499, e);
		    	dLog.prn(0, "setWorkItemPriority: "+sof);
		    	throw sof;
		    }
	    }
			
			
			/**
			 * Appends every element of each non-null, non-empty vector to the matching queue: ntfx
			 * to notifications, enact to enactments, vme to VM events, sqntfx to sequence
			 * notifications and tis to timers. Callers pass null for kinds they do not produce;
			 * the source vectors are left untouched.
			 */
			private void updateEventVector(Vector ntfx,Vector enact, Vector vme, Vector sqntfx,Vector tis){
		if(tis != null && !tis.isEmpty()){
			for(int i =0;i< tis.size();++i){
			returnTimer.add(tis.elementAt(i));
			}
			
		}
				if(ntfx != null && !ntfx.isEmpty()){
					for(int i =0;i< ntfx.size();++i){
						returnNotifs.add(ntfx.elementAt(i));
					}
				}
				if(sqntfx != null && !sqntfx.isEmpty()){
					
					for(int i =0;i< sqntfx.size();++i){
						returnSQNotifs.add(sqntfx.elementAt(i));
					}
				}
				if(enact != null && !enact.isEmpty()){
					for(int i =0;i< enact.size();++i){
						returnEnacts.add(enact.elementAt(i));
					}
					
				}
				if(vme != null && !vme.isEmpty()){
					for(int i =0;i< vme.size();++i){
						returnVms.add(vme.elementAt(i));
					}
				}
						
			}
			
			
			
			/**
			 * Sends the queued items in a fixed order: enactments, sequence notifications,
			 * notifications and timers, then VM events only when an analytics server name is set,
			 * e-mail only when enabled, and property changes only when some are queued. The first
			 * failure stops the rest and is rethrown as RemoteException.
			 */
			protected void checkAndPost() throws RemoteException{
				try{
					postEvents(returnEnacts);
					postSQNotifications(returnSQNotifs);
					postNotifications(returnNotifs);
				
					postTimerInstance(returnTimer);
						
					if(SystemEnvironment.vAnalyticsServerName != null && 
							(SystemEnvironment.vAnalyticsServerName.trim().length()>0 ))
						postVms(returnVms);
				
					if(SystemEnvironment.vEmailNotificationEnabled){
			        	postEmailNotifications(returnEmailNotifs);
			    	}
					
				
					/* Sending PropertyChangeMessage for OCLPropertyChanged event */
					if(!returnPropVect.isEmpty()){
						postPropChangeMessage();
					}
				
				}
				catch(Exception e){
					dLog.prnEx(e,"checkAndPost");
					throw new RemoteException( e.toString() );
				}
			}
			
			
			/**
			   * Post event vector using JMS
				* @param vEvents events to post; cleared afterwards
				* @throws ServerOperationFailed
			*/
			public void postEvents(Vector vEvents) throws ServerOperationFailed  {
				if (DebugLog.TRACE_INF)
						dLog.prn("postEvents");
				try {
				    // Only TWFEvent elements are sent; each has its procInst reference set to null
				    // first, and they go out together as one TWFEvent array message.
				    if(vEvents!= null && vEvents.size()>0){
				     	Vector tmpEvtVector = new Vector();
					    for (int i = 0; i < vEvents.size(); i++){
					    	Object tmpObj = vEvents.get(i);
					    	if(tmpObj instanceof TWFEvent) {
					    		TWFEvent tmpEvt = ( (TWFEvent)tmpObj );
					    		tmpEvt.procInst =null;
					    		tmpEvtVector.add(tmpEvt);
					    	}
					    }
					    TWFEvent[] events = null;
					    if(!tmpEvtVector.isEmpty()){
					    	events = new TWFEvent[tmpEvtVector.size()];
					    	tmpEvtVector.copyInto(events);
					    	SrvrUtils.sendObjectMessage(events);
					    }
				    }
				}catch(Exception e){
					e.printStackTrace();
					ServerOperationFailed sof = new ServerOperationFailed(10545,e);
					dLog.prnEx(sof,"postEvents");
					throw sof;
				}
				finally {
					// The caller's vector is cleared whether or not sending worked; setting the
					// parameter to null does not affect the field.
					if(vEvents!= null){
						vEvents.clear();
						vEvents = null;
					}
				}
			}
			
			
			/**
			   * Post notification vector using JMS
				* @param vNotifs notifications to post; cleared afterwards
				* @throws ServerOperationFailed
			*/
			public void postNotifications(Vector vNotifs) throws ServerOperationFailed  {
				if (DebugLog.TRACE_INF)
					dLog.prn("postNotifs");
				try {
					if(vNotifs != null && vNotifs.size() > 0)
					{
						int numNotifs = vNotifs.size();
						if (DebugLog.TRACE_INF) 
							dLog.prn("postNotifs:numNotifs = " + numNotifs);
						// The whole vector goes out as a single message.
						SrvrUtils.sendObjectMessage(vNotifs);
					}
				} catch(Exception e){
					ServerOperationFailed sof = new ServerOperationFailed(11011,e);
					dLog.prnEx(sof,"postNotifications");
					throw sof;
				}
				finally {
					if(vNotifs!= null){
						vNotifs.clear();
						vNotifs = null;
					}
				}
			}
			
			
			/**
			   * Post VM events one by one using JMS
				* @param vVms VM events to post; cleared afterwards
				* @throws ServerOperationFailed
			*/
			public void postVms(Vector vVms) throws ServerOperationFailed  {
				if (DebugLog.TRACE_INF)
					dLog.prn("postVms");
				try {
					if(vVms != null && vVms.size() >0)
					{
						int numVms = vVms.size();
						
						if (DebugLog.TRACE_INF) 
							dLog.prn("postVms: = " + numVms);
			             
			              // Each VM event is sent as a separate message, in vector order.
			              Enumeration e = vVms.elements();
			              while (e.hasMoreElements()){
			            	  SrvrUtils.sendObjectMessage((VMEvent) e.nextElement());
			              }
					}
				} catch(Exception e){
					ServerOperationFailed sof = new ServerOperationFailed(11011,e);
					dLog.prnEx(sof,"postVms");
					throw sof;
				}
				finally {
					if(vVms!= null){
						vVms.clear();
						vVms = null;
					}
				}
			}
			
			public void postEmailNotifications(Vector emailNotifications) throws ServerOperationFailed  {
				if (DebugLog.TRACE_INF){
					dLog.prn("postVms");
				}
				try {
					// ObjectCache adds pending e-mail messages to the vector before it is read,
					// and each one is then sent on its own.
					ObjectCache.getEmailNotifications(emailNotifications);
					
					if(emailNotifications != null && emailNotifications.size() >0){
						int numVms = emailNotifications.size();
						if (DebugLog.TRACE_INF){ 
							dLog.prn("postEmailNotifications: = " + numVms);
						}
			              
						Enumeration e = emailNotifications.elements();
						while (e.hasMoreElements()){
							SrvrUtils.sendObjectMessage((EmailMessage) e.nextElement());
						}
					}
				} catch(Exception e){
					ServerOperationFailed sof = new ServerOperationFailed(11011,e);
					dLog.prnEx(sof,"postVms");
					throw sof;
				}
				finally {
					if(emailNotifications!= null){
						emailNotifications.clear();
					}
				}
			}
			
			/**
			   * Post SQ notifications one by one using JMS
				* @param vSQNotifs SQ notifications to post; cleared afterwards
				* @throws ServerOperationFailed
			*/
			public void postSQNotifications(Vector vSQNotifs) throws ServerOperationFailed  {
				if (DebugLog.TRACE_INF)
					dLog.prn("postSQNotifs");
				try {
					if(vSQNotifs != null && vSQNotifs.size() > 0)
					{
						int numSQNotifs = vSQNotifs.size();
						if (DebugLog.TRACE_INF) 
							dLog.prn("postSQNotifs:numSQNotifs = " + numSQNotifs);
			              // One message per SQNotificationData element, in vector order.
			              Enumeration e = vSQNotifs.elements();
			              while (e.hasMoreElements()){
			            	  SrvrUtils.sendObjectMessage((SQNotificationData) e.nextElement());
			              }
						
					}
				} catch(Exception e){
					ServerOperationFailed sof = new ServerOperationFailed(11011,e);
					dLog.prnEx(sof,"postSQNotifications");
					throw sof;
				}
				finally {
					if(vSQNotifs!= null){
						vSQNotifs.clear();
						vSQNotifs = null;
					}
				}
		}
			
			
			/**
			   * Post timer instance vector
				* @param vTimer timer instances to post
				* @throws ServerOperationFailed
			*/
			public void postTimerInstance(Vector vTimer) throws ServerOperationFailed  {
				if (DebugLog.TRACE_INF)
					dLog.prn(" postTimerInstance");
				
				// SrvrUtils does the posting; the vector is not cleared here but by
				// afterCompletion.
				SrvrUtils.postTimerInstance(vTimer);
			}
			/**
			   * Sends notification for OCL attribute property change notification. 
				*/
			public void postPropChangeMessage() throws ServerOperationFailed {
				if (DebugLog.TRACE_INF) {
					dLog.prn("postPropChangeMessage");
				}
				
				try{
					// The whole property vector goes to the topic named by
					// SystemEnvironment.vJmsTriggerTopic; afterCompletion clears it later.
					SrvrUtils.sendObjectMessage(returnPropVect,SystemEnvironment.vJmsTriggerTopic);
				}
				catch (Exception ex) {
		            ServerOperationFailed sof = new ServerOperationFailed(11011, ex);
		            dLog.prnEx(sof,"postPropChangeMessage");
		            throw sof;
		        }
			}
			
		 
			/**
			   * Looks up the process definition object for the session's client context.
			* @param catId process definition id
				* @param notUsed ignored; the session's client context is used
				* @exception <code>ServerOperationFailed</code>
				*/
			protected ProcessDefinitionER getProcDefFromCache(long catId,String notUsed)
				throws ServerOperationFailed
			{
					// Both lookup helpers ignore their second argument and always resolve with
					// localClientContext.
					ProcessDefinitionER pd = LookupService.getProcessDefinition(catId, localClientContext);					
					return pd;
				} 
			
			/**
			   * Looks up the process instance object for the session's client context.
				* @param piId process instance id
				* @param notUsed ignored; the session's client context is used
				* @exception <code>ServerOperationFailed</code>
				*/
			
			protected ProcessInstanceER getProcInstFromCache(long piId, String notUsed) throws ServerOperationFailed {
					ProcessInstanceER pi = LookupService.getProcessInstance(piId, localClientContext);
					return pi;
				}
			
			/**
			 * Sets TX outcome for this EJB
			 * @param _status TX outcome; 0 marks the transaction for rollback
			 */
			protected void setTxOutcome( int _status ) {
				// Any status other than 0 leaves the transaction unchanged.
				if ( _status == 0 )
					context.setRollbackOnly();
			}
		 
			
			/**
			   * The method will check whether this client has access permission to the
			* specified process definition object. Throws ServerOperationFailed
			* otherwise.
			* @param procDefStruct the process definition
				* @param clientContext ignored; the session's client context is used
				* @exception <code>ServerOperationFailed</code>
				*/
			
			public boolean checkAccessPermission( ProcessDefinitionStruct procDefStruct, String clientContext) 
			throws ServerOperationFailed
			{
				if ( DebugLog.TRACE_INF ) dLog.prn("checkAccessPermission");
				
				try {
					// Any failure, including a rejected context, is replaced by 20017 carrying the
					// definition id, its state name, its owner and this session's context; the
					// original cause is not attached.
					AssertContextExists( localClientContext );
					
					ProcessDefinitionER pd = getProcDefFromCache(procDefStruct.processDefinitionId, localClientContext);
					return pd.checkAccessPermission(procDefStruct, localClientContext);
				} catch ( Exception e ) {
					ServerOperationFailed sof = new ServerOperationFailed( 20017 );
					sof.setParam(0, procDefStruct.processDefinitionId);
					sof.setParam(1, ProcessDefinitionStatesEnum.from_int(procDefStruct.state).toString());
					sof.setParam(2, procDefStruct.owner);
					sof.setParam(3, localClientContext);
					throw sof;
				}
			}
			/**
			 * Authenticates the user is still valid in the session
			 * @param callingMethod only used for generating the error message. This is set to the
			 * calling function performing authentication
			 */
			private void authenticate( String clientContext, String callingMethod ) throws RemoteException, ServerOperationFailed {
				
				// A session marked by logout fails first with 10101, before any context check.
				if ( markForDeletion ) {
					ServerOperationFailed sof = new ServerOperationFailed( 10101, "no user session found" );
					dLog.prn( 0, "Session Marked for Deletion, " + callingMethod + ": " + sof);
					throw sof;
				}

				// Otherwise the context must pass ActiveUsers.authenticate; the error is 10403
				// naming the login name found for the context, or 10101 when no name is found.
				if ( !ActiveUsers.authenticate( clientContext ) ) {
					String name = ActiveUsers.getClientLoginNameFromContext( clientContext );
					ServerOperationFailed sof = new ServerOperationFailed( 10403, name );
					if ( name == null || name.length() == 0 )
						sof = new ServerOperationFailed( 10101, "no user session found" );
					dLog.prn( 0, callingMethod + ": " + sof);
					throw sof;
				}
				
			}



public void recoverEvents(String serverName)throws ServerOperationFailed {
	
	// The current server's trimmed name becomes the new owner of the recovered events.
	String newServer = SystemEnvironment.vServerName.trim();
	DbServiceSR dbs = null;
	
	if (DebugLog.TRACE_INF) {
    dLog.prn("recoverEvents");
  }
	   try {
	     // A blank server name returns quietly and a server outside a cluster throws 21402; the
	     // admin check comes only after both.
	     if ( serverName == null || serverName.trim().equals("")) return;
	     if(!SystemEnvironment.vServerInCluster) {
	    	 ServerOperationFailed sof = new ServerOperationFailed( 21402,new Exception("Recover Events Error"));
			 dLog.prnEx( sof,"recoverEvents" );
			 throw sof;
	     }
	     AssertAdminUser("ADMIN: recoverEvents");
	     dbs = LookupService.getDbService();
	     String failedServer = serverName.trim();
	     String []flowEvtProject = {"historyId"};
	     String []timerEvtProject = {"timerInstanceId"};
	     long historyId;
	     IteratorSet flowEvtIter;
	     long timerInstanceId;
	     IteratorSet timerEvtIter;
	     CriteriaStruct condStruct [] = null;
	     OrderByStruct orderByHistoryID[] = {new OrderByStruct("historyId", true)};
	     OrderByStruct orderByTimerInstanceID[] = {new OrderByStruct("timerInstanceId", true)};
	 /*
	  * if the current server is the same as the failed server,
	  * control will return without throwing any exception.
	  */
	  if (failedServer.equals(SystemEnvironment.vServerName.trim())) {
	  return;
	  }
	     
	     // Criteria pick History rows whose isHandled is 6 or 0 and whose serverName is the failed
	     // server, the name quoted as an SQL literal.
	     condStruct = new CriteriaStruct[2];
		 condStruct[0] = new CriteriaStruct("isHandled", "IN", "(6,0)");
		 // quoted SQL literal; embedded single quotes are doubled
		 String failedServerName = "'"+failedServer.replace("'", "''")+"'";
		 condStruct[1] = new CriteriaStruct("serverName", "=",failedServerName);
		 // Rows are read 100 at a time ordered by historyId; each next page starts after the last
		 // id of the previous one, so a page ending at 340 is followed by one starting at 341,
		 // until a page comes back empty.
		 flowEvtIter = dbs.getIteratorValues( "History", flowEvtProject, 0, 100, orderByHistoryID, condStruct );
		while(flowEvtIter.rows.length > 0){
			historyId = recoverEnactmentEvents(flowEvtIter, dbs, newServer);
			flowEvtIter = dbs.getIteratorValues( "History", flowEvtProject, historyId + 1, 100, orderByHistoryID, condStruct );
		 }

		// call DB Service to set newServer
	     dbs.updateUnhandledEnactEvents(failedServer, newServer);

		// The paging above selects by the failed server's name, so it runs before the update call
		// that is given both names; timers follow the same pattern on TimerInstance by
		// timerInstanceId.
		CriteriaStruct timerCondStruct[] = new CriteriaStruct[2];
		timerCondStruct[0] = new CriteriaStruct("isHandled", "IN", "(6,0)");
		timerCondStruct[1] = new CriteriaStruct("serverName", "=",failedServerName);
		timerEvtIter = dbs.getIteratorValues( "TimerInstance", timerEvtProject, 0, 100, orderByTimerInstanceID, timerCondStruct );
		while(timerEvtIter.rows.length > 0){
			timerInstanceId = recoverTimerEvents(timerEvtIter, dbs, newServer);
			timerEvtIter = dbs.getIteratorValues( "TimerInstance", timerEvtProject, timerInstanceId + 1, 100, orderByTimerInstanceID, timerCondStruct );
		}
		
	 	// The events found above were queued on this bean with bPost set, so they are posted after
	 	// commit together with these updates.
	 	dbs.updateUnhandledTimerEvents(failedServer, newServer);
	 
	 } catch ( Exception e ) {
			ServerOperationFailed sof = new ServerOperationFailed( 21401,e);
			dLog.prnEx( sof,"recoverEvents" );
			throw sof;
		} finally{
			LookupService.releaseConnectionLogErrors( dbs );
            dbs = null;
		}	
	 }

	
	/**
	 * Reads the history entry of each row in a page, rebuilds a TWFEvent from it and queues them
	 * all as enactments; returns the last history id read, which is the paging cursor, or -1 for
	 * an empty page. The first failing row throws 10509.
	 */
	private long recoverEnactmentEvents(IteratorSet flowEvtIter, DbServiceSR dbs, String newServer)
			throws ServerOperationFailed
		{		
			
			IteratorElement[] flowEvtElems = null;		
			flowEvtElems = new IteratorElement[flowEvtIter.rows.length];
			for (int i = 0; i < flowEvtIter.rows.length; i++)
			{
				flowEvtElems[i] = new IteratorElement(flowEvtIter.rows[i]);
			}
			
			long historyId = -1;
			TWFEvent[] events = new TWFEvent[flowEvtElems.length];
			HistoryStruct historyStruct = null;
			
			Vector enactmentEvents = new Vector();
			for (int i =0; i < flowEvtElems.length; i++) 
			{		
				TWFEvent evnt = null;
				try
				{
					historyId = Long.parseLong(flowEvtElems[i].values[0].value);
					historyStruct = dbs.getHistory(historyId);
					evnt = new TWFEvent(historyStruct);
					events[i] = evnt;
					enactmentEvents.addElement(evnt);
				}
				catch(Exception e)
				{
					ServerOperationFailed sof = new ServerOperationFailed(10509, e);
					sof.setParam(0, "EventType = "+(evnt != null ? evnt.eventType : null));
					dLog.prn(0, "recoverEnactmentEvents: " + sof);
					throw sof;
				}
			}
			updateEventVector(null, enactmentEvents, null, null, null);
			if (enactmentEvents.size() > 0)
					bPost = true;
			
			return historyId;
		}
	
	/**
	 * Reads the timer instance of each row in a page and queues them for timer posting; returns
	 * the last timer instance id as the paging cursor, and the first failure throws 10509 with
	 * that id.
	 */
	private long recoverTimerEvents(IteratorSet timerEvtIter, DbServiceSR dbs, String newServer)
			throws ServerOperationFailed
		{
			
			IteratorElement[] timerEvtElems = null;		
			timerEvtElems = new IteratorElement[timerEvtIter.rows.length];
			for (int j = 0; j < timerEvtIter.rows.length; j++)
			{
				timerEvtElems[j] = new IteratorElement(timerEvtIter.rows[j]);
			}
			
			long timerInstanceId = -1;
			TimerInstanceStruct timerStruct = null;
			
			Vector timerEvents = new Vector();
			try
			{
				for (int i =0; i < timerEvtElems.length; i++) 
				{		
					timerInstanceId = Long.parseLong(timerEvtElems[i].values[0].value);
					timerStruct = dbs.getTimerInstance(timerInstanceId);
					timerEvents.add(timerStruct);
				}
			}
			catch(Exception e)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10509, e);
				sof.setParam(0, "TimerInstanceId = "+timerInstanceId);
				dLog.prn(0, "recoverTimerEvents: " + sof);
				throw sof;
			}
			updateEventVector(null, null, null, null, timerEvents);
			if (timerEvents.size() > 0)
					bPost = true;
			
			return timerInstanceId;
		}
	
	/** Passes a trigger event to the trigger handler */
	public TriggerResult processTriggerEvent(String eventXml)
			throws ServerOperationFailed 
	{

		TriggerHandlerSR trgSR = null;

		try 
		{
			// A trigger handler bean is fetched for each call and removed in finally whether or
			// not processing worked; a failed removal is only logged.
			trgSR = LookupService.getTriggerHandler();
			return trgSR.processEventXml(eventXml);
			
		} catch (Exception e) 
		{
			dLog.prn(0, "processTriggerEvent() Failed To get TriggerHandlerSR");

			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(21041, e);
			dLog.prnEx(sof, "processTriggerEvent");
			throw sof;
		} finally {
			try {
				if (trgSR != null)
					trgSR.remove();

			} catch (Exception re) {
				dLog.prn(0, "Failed to remove TriggerHandler bean. " + re);
			}
		}
	}

	/**
	 * Stores the handle of this user agent's own Ejb.
	 */
	public void setEjbHandle(Handle uaHandle) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF)
			dLog.prn("setEjbHandle()");
		this.uaHandle = uaHandle;
	}
	
	/**
	 * Queues the iFlow properties to be returned to the user
	 * and marks the agent to be posted
	 *
	 */
	public void updateIflowProperty (Properties iFlowProp) 
	throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("updateIflowProperty(" + iFlowProp + ")");
		
		AssertAdminUser("ADMIN:updateIflowProperty()");
		
		// The properties are posted on the trigger topic after commit by postPropChangeMessage,
		// only if the transaction commits.
		returnPropVect.add(iFlowProp);
		bPost = true;
	} // updateIflowProperty
	
	/**
	 * Releases the resources held by this session and deletes
	 * the element locks held by the user.
	 */
	protected void cleanUp() {
		if (DebugLog.TRACE_INF)
			dLog.prn("cleanUp()");
		//Make sure we release all the resources
		try {
			dmsIntf = null;
			dirServiceSR = null;
			//Remove all the held element iterators
			Enumeration e = iteratorTable.elements();
			ElementIteratorSR iter = null;
			if (e != null) {
				while (e.hasMoreElements()) {
					iter = (ElementIteratorSR) e.nextElement();
					iter.remove();
					iter = null;
				}
			}
			piTable.clear();
			pdTable.clear();
			iteratorTable.clear();

			piTable = null;
			pdTable = null;
			iteratorTable = null;
			dirServiceSR = null;

			// Element locks are deleted last, keyed by this client's id.
			deleteUserElementLocks(clientId);
		} catch (Exception e) {
			dLog
					.prn(0, "Exception in cleanUp on ejbRemove:"
							+ e);
		}
	}
	
	/**
	 * Deletes the users element locks.
	 * 
	 * @param _clientId  The client Id
         *
         * @return the number of rows deleted, 0 if the deletion failed
	 */

	protected int deleteUserElementLocks(long _clientId) {
		DbServiceSR dbServiceSR = null;
		int rowCount = 0;		
		try {			
			dbServiceSR = LookupService.getDbService();
			// Returns the row count from the db service; any failure is logged and leaves 0, and
			// logout, forceLogout and cleanUp call this without checking the count.
			rowCount = dbServiceSR.deleteUserElementLocks(_clientId);
		} catch (Exception e) {
			dLog.prn(0,
					"Exception in cleanUp for User held Element Lock:" + e);
		} finally {
			LookupService.releaseConnectionLogErrors(dbServiceSR);
			dbServiceSR = null;
		}
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteUserElementLocks(" + rowCount + ")");

		return rowCount;

	}
	
	private void postDeleteMessage() {
		if (DebugLog.TRACE_INF)
			dLog.prn("postDeleteMessage()");

		try {
			// The flag is set before sending, so afterCompletion returns early from now on even if
			// sending fails.
			deleteMessagePosted = true;
			Object[] objKey = new Object[1];
			objKey[0] = context.getEJBObject().getHandle();
			// The message carries this bean's own handle as its single key, with timer task type
			// 7.
			SrvrUtils.sendTimerTaskMessage(objKey, 7);
		} catch (Exception e) {
			dLog.prn(0, "Failed to post DeleteMessage for this session. " + "user: " + userName);
		}
	}

	/**
	 * Gets a manifest of a workflow application containing the specified plans
	 *
	 * @param planIDs the array of plan ids
	 * @param clientContext The Client context object
	 * @return the manifest of the workflow application
	 * @throws ServerOperationFailed If anything is wrong
	 */
	public WFAppManifest getWFAppManifest(long[] planIDs, String clientContext) throws ServerOperationFailed {
		try
		{
			WFAppHandler wfAppHandler = new WFAppHandler();
			WFAppManifest manifest = new WFAppManifest();
			Vector plans = new Vector();
			ProcessDefinitionStruct plan = null;
			// Example: plans labelled A and B give the package name I-BPM_A_B, which is used only
			// when the manifest has no name yet.
			String packageName = "I-BPM";
			if (DebugLog.TRACE_INF)
                dLog.prn("UserAgentImpl.getWFAppManifest");

			for (int i=0;i<planIDs.length;i++) {
				dLog.prn("UserAgentImpl.getWFAppManifest - plan id is " + planIDs[i]);
				manifest.addTemplateId(new Long(planIDs[i]));
				// Each plan is read through getProcessDefinition, so the session context check
				// runs for every id.
				plan = getProcessDefinition(planIDs[i], clientContext);
				packageName += "_"+plan.label;
				plans.addElement(plan);
			}

			if((manifest.getPackageName() == null) || (manifest.getPackageName().trim().equals("")))
				manifest.setPackageName(packageName);

			// Working directory: the server root without trailing separators, then the package
			// folder, then the package name.
			manifest.setWorkingDir(normalizePath(SystemEnvironment.vServerRoot) + File.separator + WFAppConstants.PACKAGE_FOLDER + File.separator + manifest.getPackageName());
			manifest = setWFAppEnvMappings(manifest);

			return wfAppHandler.getManifest(plans, manifest);
			
		}
        catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(22001, e);
            dLog.prn(0, "getWFAppManifest: " + sof);
            throw sof;
        }
	}

	/**
	 * Checks if the manifest is correct or not
	 *
	 * @param manifest the WFAppManifest
	 *
	 * @return the manifest after check
	 *
	 * @throws ServerOperationFailed - Operation Failed
	 */
	public WFAppManifest checkWFAppManifest(WFAppManifest manifest) throws ServerOperationFailed
	{
        try {
        	if (DebugLog.TRACE_INF)
        		dLog.prn("UserAgentImpl.checkWFAppManifest: package name is "+manifest.getPackageName());
            WFAppHandler wfAppHandler = new WFAppHandler();
            // Mappings and working directory are set for this server before the handler checks the
            // manifest.
            manifest = setWFAppEnvMappings(manifest);
            manifest.setWorkingDir(normalizePath(SystemEnvironment.vServerRoot) + File.separator + WFAppConstants.PACKAGE_FOLDER + File.separator + manifest.getPackageName());
            return wfAppHandler.checkManifest(manifest);
		}
        catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(22015,e);
        	dLog.prn(0, "checkWFAppManifest: " + sof);
			throw sof;
		}
	}

	public String packageWFApp(WFAppManifest manifest) throws ServerOperationFailed
	{
        try {
        	if (DebugLog.TRACE_INF)
                dLog.prn("UserAgentImpl.packageWFApp: package name is "+manifest.getPackageName());

        	WFAppHandler wfAppHandler = new WFAppHandler();
            // As in checkWFAppManifest, mappings and working directory are set for this server
            // before the export.
            manifest = setWFAppEnvMappings(manifest);
            manifest.setWorkingDir(normalizePath(SystemEnvironment.vServerRoot) + File.separator + WFAppConstants.PACKAGE_FOLDER + File.separator + manifest.getPackageName());
            return wfAppHandler.exportPackage(manifest);
		}
        catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(22016,e);
        	dLog.prn(0, "packageWFApp: " + sof);
			throw sof;
		}
	}

	public String installWFApp(String packageDMSPath) throws ServerOperationFailed
	{
        try {
        	if (DebugLog.TRACE_INF)
                dLog.prn("UserAgentImpl.installWFApp: package DMS path is "+packageDMSPath);

        	WFAppHandler wfAppHandler = new WFAppHandler();
        	WFAppManifest manifest = null;
            // The manifest is read from inside the package archive so its package name can fix the
            // working directory before the import.
            InputStream in = wfAppHandler.getArchiveStrategy().getInputStream(new File(packageDMSPath), WFAppConstants.ARCHIVED_MANIFEST_FILE);
            manifest = WFAppManifest.convertFromXML(in);
            in.close();
            manifest.setWorkingDir(normalizePath(SystemEnvironment.vServerRoot) + File.separator + WFAppConstants.PACKAGE_FOLDER + File.separator + manifest.getPackageName());
            String classPath = wfAppHandler.importPackage(packageDMSPath);

            // delete the package file once it has been imported
            File packageFile = new File(packageDMSPath);
            // After import the package file is deleted unless the path names a directory.
            if(!packageFile.isDirectory())
        	    packageFile.delete();

            return classPath;
		}
        catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(22017,e);
        	dLog.prn(0, "installWFApp: " + sof);
			throw sof;
		}
	}

    /**
     * Sets the environment mappings for the exported workflow application
     * @param manifest the workflow application manifest
     * @return the manifest with the mappings set
     * @throws ServerOperationFailed if there is an error
     */
    private WFAppManifest setWFAppEnvMappings(WFAppManifest manifest) throws ServerOperationFailed {
    	try
    	{
            if (DebugLog.TRACE_INF)
            	dLog.prn("UserAgentImpl.setWFAppEnvMappings");
	    	manifest.getRealToVirtualMapping();
	    	Hashtable virtualToReal = manifest.getVirtualToRealMapping();


        	// The root folder is the user's home with a trailing separator; without user.home it
        	// is the current path up to and including its first separator, so /opt/app/. gives /.
        	String currentFolderPath = (new File(".")).getAbsolutePath();
        	String rootFolderPath = null;
        	Properties sysprops = System.getProperties();
        	if(sysprops.getProperty("user.home") != null)
        	{
        		rootFolderPath = (new File(sysprops.getProperty("user.home"))).getAbsolutePath();
        		if(rootFolderPath.charAt(rootFolderPath.length() - 1) != File.separatorChar)
        		{
        			rootFolderPath += File.separatorChar;
        		}
        	}
        	else
        	{
	        	rootFolderPath =  currentFolderPath.substring(0,currentFolderPath.indexOf(File.separator)+1);
        	}

	    	// Map virtual patterns to real paths
	    	virtualToReal.put(WFAppConstants.IBPM_SERVER_ROOT_PATTERN, SystemEnvironment.vServerRoot);
        	virtualToReal.put(WFAppConstants.IBPM_WWW_URL_PATTERN, SystemEnvironment.vServerBaseURL);
        	virtualToReal.put(WFAppConstants.SERVER_ROOT_PATTERN, rootFolderPath);

        	// DMS root is a comma-separated list; each folder is trimmed and mapped under the DMS
        	// pattern up to its last % plus the folder's index and %, so the first folder takes
        	// index 0.
        	String dmsRoot = SystemEnvironment.vDMSRoot;        	
        	if (dmsRoot != null)
        	{
        		StringTokenizer st = new StringTokenizer(dmsRoot, ",");
        		String folderPath = null;
        		for(int i=0; st.hasMoreTokens();i++)
        		{
        			folderPath = st.nextToken().trim();
        			// A folder containing FormsRepository after its first character also sets the
        			// WWW root to the part before it, so /srv/dms/FormsRepository gives /srv/dms/;
        			// the last such folder wins.
        			if(folderPath.indexOf("FormsRepository") > 0)
	        			virtualToReal.put(WFAppConstants.IBPM_WWW_ROOT_PATTERN, folderPath.substring(0,folderPath.indexOf("FormsRepository")));
	        		int index = WFAppConstants.IBPM_DMS_ROOT_PATTERN.lastIndexOf("%");
	        		String pattern = WFAppConstants.IBPM_DMS_ROOT_PATTERN.substring(0,index);
	        		virtualToReal.put(pattern+i+"%", folderPath);
        		}
        	}

        	manifest.setVirtualToRealMapping(virtualToReal);
        	return manifest;
    	}
		catch (Exception e) {
	        ServerOperationFailed ex = new ServerOperationFailed(22022, e);
			throw ex;
		}
    }

    /**
    * Return a normalized path name
    * @param path the path to be normalized
    * @return String normalized path
    */
    private String normalizePath(String path)
    {
    	// Trims, then drops trailing separators unless the path is exactly one separator:
    	// /opt/srv// becomes /opt/srv, / stays /, and null stays null.
    	if (path == null) return null;
		String mPath = path.trim();
      	if (!mPath.equals(File.separator)){      	
    	while(mPath.charAt(mPath.length()-1) == File.separatorChar)
    		mPath = mPath.substring(0,mPath.length() - 1);
		}
    	return mPath;
    }

	private DashboardKPI getDashboardKPI(DbServiceSR dbServiceSR) throws ServerOperationFailed {
		try {
			// A new DashboardKPIImpl is built on the connection the caller just took; each KPI
			// method releases that connection in its finally block.
			return new DashboardKPIImpl(dbServiceSR);				
		} catch (Exception ex) {
			throw new ServerOperationFailed(ex);
		}
	}
    
	public long getActivityWaitTime(long actDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			// Each KPI read takes its own connection and helper, and every failure, whatever its
			// kind, is wrapped in a ServerOperationFailed without a code.
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getActivityWaitTime(actDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}

	public long getNoOfActivitiesWaiting(long actDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getNoOfActivitiesWaiting(actDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}
    
	public long getActivityCycleTime(long actDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getActivityCycleTime(actDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}
	
	public long getProcessWaitTime(long procDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getProcessWaitTime(procDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}
	
	public long getNoOfProcessesWaiting(long procDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getNoOfProcessesWaiting(procDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}
	
	public long getProcessCycleTime(long procDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getProcessCycleTime(procDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}

	public long getAvgTimeAllActivity() throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getAvgTimeAllActivity();
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}

	public long getAvgTimeAllProcesses() throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getAvgTimeAllProcesses();
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}
	
	public long getAllProcessesWaiting() throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getAllProcessesWaiting();
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}

	public Hashtable getAllTemplates() throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getAllTemplates();
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}
	
	public Hashtable getAllActivities(long procDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
			dbServiceSR = LookupService.getDbService();
			this.dashKPI = getDashboardKPI(dbServiceSR);
            return this.dashKPI.getAllActivities(procDefId);
        } catch (Exception ex) {
			throw new ServerOperationFailed(ex);
        } finally {
			if (dbServiceSR != null) 
				LookupService.releaseConnectionLogErrors(dbServiceSR);
        }
	}

    /**
     * Add a KPI definition to the system
     * @param kpiDefStruct
     * @throws ServerOperationFailed
     */
    public void addKPI(KPIDefinitionStruct kpiDefStruct)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);

            // One id for the KPI, one per threshold and one per response: two thresholds with 3
            // and 1 responses need 1 + 2 + 4 = 7 ids.
            int allocateIds = 1;

            int noOfthresholds = kpiDefStruct.thresholds.length;
            allocateIds += noOfthresholds;
            for (int i = 0; i < noOfthresholds; i++) {
                allocateIds += kpiDefStruct.thresholds[i].responses.length;
            }
            // The range is requested with a null object type and the computed count.
            ObjectIDRange kpiIdsRange = getObjectIDRange(null, allocateIds);

            // Ids are consumed in order: the KPI first, then for each threshold its id followed by
            // the ids of its responses, each child also taking its parent's id.
            synchronized (kpiIdsRange) {
                kpiDefStruct.kpiId = kpiIdsRange.consume(); //for kpi
                for (int j = 0; j < noOfthresholds; j++) {
                    kpiDefStruct.thresholds[j].thresholdId = kpiIdsRange.consume(); //for threshold
                    kpiDefStruct.thresholds[j].kpiId = kpiDefStruct.kpiId;
                    for (int k = 0; k < kpiDefStruct.thresholds[j].responses.length; k++) {
                        kpiDefStruct.thresholds[j].responses[k].responseId = kpiIdsRange.consume(); //for responses
                        kpiDefStruct.thresholds[j].responses[k].thresholdId = kpiDefStruct.thresholds[j].thresholdId;
                    }
                }
            }

            dashKPI.addKPI(kpiDefStruct);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Get all KPI definitions from the system
     * @return Array of KPIDefinitionStructs
     * @throws ServerOperationFailed
     */
    public KPIDefinitionStruct[] getKPIThresholdDefs()
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);

            return dashKPI.getKPIThresholdDefs();
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Update KPI definition
     * @param kpiDefStruct - KPI to update
     * @throws ServerOperationFailed
     */
    public void updateKPIDef(KPIDefinitionStruct kpiDefStruct)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);
            dashKPI.updateKPIDef(kpiDefStruct);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Delete KPI definition
     * @param kpiId - KPI to delete
     * @throws ServerOperationFailed
     */
    public void deleteKPIDef(long kpiId) throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);
            dashKPI.deleteKPIDef(kpiId);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Get KPI value
     * @param kpiId - KPI Id
     * @return value of KPI
     * @throws ServerOperationFailed
     */
    public long getKPIValue(long kpiId) throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);

            return dashKPI.getKPIValue(kpiId);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     *
     * @return boolean: True: User is a member of the admin role.
     * @throws ServerOperationFailed
     */
    public boolean isAdmin() throws ServerOperationFailed {
        try {
            // Asks only the directory admin role, compared with userName ignoring case; the
            // adminUser flag plays no part, and a null list gives false.
            String[] adminUsers = dirGetUserList(SystemEnvironment.vAdminRole);
            if (adminUsers != null) {
                for (int i = 0; i < adminUsers.length; i++) {
                    if (adminUsers[i].equalsIgnoreCase(userName))
                        return true;
                }
                return false;
            }

            return false;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10603, e);

            //Serious exception - log this.
            dLog.prn(0, "isProcessOwnerOrAdmin: " + sof);
            throw sof;
        }
    }

    /**
     * Publish WSDL.
     *
     * @param      wsdlURL
     * @throws      ServerOperationFailed
     */
    private void publishWSDL(String wsdlURL) throws ServerOperationFailed {
        // the URL may carry a password parameter, which is not to be logged
        String loggableURL = wsdlURL == null ? null : wsdlURL.replaceAll("([?&]p=)[^&]*", "$1****");
        // The URL is logged with its p parameter masked, so ?u=a&p=xyz becomes ?u=a&p=****.
        dLog.prn(2, "publishWSDL() : " + loggableURL);

        AssertAdminUser("publishWSDL");


        // Null or empty URLs and disabled UDDI publishing do nothing; a WSDL that is already
        // published is only logged.
        if ((wsdlURL != null) && (wsdlURL.length() > 0)) {
            if (UDDIPublisher.isUDDIPublishingEnabled()) {
                try {
                    UDDIPublisher up = new UDDIPublisher(userName, password);
                    if (!up.isWSDLPublished(wsdlURL)) {
                        up.publishWSDL(wsdlURL);
                    } else {
                        dLog.prn(2,
                                "WSDL '" + loggableURL + "' was already published so it can't be published again");
                    }
                } catch (Exception e) {
                    ServerOperationFailed sof = new ServerOperationFailed(22103, e);
                    sof.setParam(0, loggableURL);
                    sof.setParam(1, "");
                    sof.setParam(2, userName);
                    dLog.prn(0, "publishWSDL: " + sof.getMessage());
                    throw sof;
                }
            }
        }

    }

    /**
     * unPublish WSDL.
     *
     * @param      wsdlURL
     * @throws      ServerOperationFailed
     */
    private void unPublishWSDL(String wsdlURL) throws ServerOperationFailed {
        // the URL may carry a password parameter, which is not to be logged
        String loggableURL = wsdlURL == null ? null : wsdlURL.replaceAll("([?&]p=)[^&]*", "$1****");
        dLog.prn(2, "unPublishWSDL() : " + loggableURL);

        AssertAdminUser("unPublishWSDL ");

        // Unpublishes only when the UDDI repository reports the WSDL as published, and logs
        // otherwise.
        if ((wsdlURL != null) && (wsdlURL.length() > 0)) {
            if (UDDIPublisher.isUDDIPublishingEnabled()) {
                try {
                    UDDIPublisher up = new UDDIPublisher(userName, password);
                    if (up.isWSDLPublished(wsdlURL)) {
                        up.unPublishWSDL(wsdlURL);
                    } else {
                        dLog.prn(2,
                                "WSDL '" + loggableURL + "' is not published so it can't be unpublished");
                    }
                } catch (Exception e) {
                    ServerOperationFailed sof = new ServerOperationFailed(22104, e);
                    sof.setParam(0, loggableURL);
                    sof.setParam(1, "");
                    sof.setParam(2, userName);
                    dLog.prn(0, "unPublishWSDL: " + sof.getMessage());
                    throw sof;
                }
            }
        }
    }

    /**
     * Sync up MD Publishing repository and UDDI repository with latest process definitions
     *
     * @throws ServerOperationFailed
     */
    public void syncUpWithRepository() throws ServerOperationFailed {
        AssertAdminUser("syncUpWithRepository ");

        DbServiceSR dbServiceSR = null;
        ProcessDefinitionStruct[] pdsList = null;
        String[] mdPlans = null;
        String[] fieldList = {"processDefinitionId", "label",
                "state",
                "majorVersion", "minorVersion"};
                // Only definitions in state 1 are read, ordered by id, with five fields each.
                CriteriaStruct[] criteriaStruct = {new CriteriaStruct("state", "=", String.valueOf(1))};
        OrderByStruct[] order = {new OrderByStruct("processDefinitionId", true)};


        try {
            dbServiceSR = LookupService.getDbService();
            IteratorSet iteratorSet =
                    dbServiceSR.getIteratorValues("ProcessDefinition", fieldList, -1L, -1, order, criteriaStruct);
            // The connection is released right after the query and taken again only for the
            // metadata step.
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;

            // Iterate through all aggregates in iterator
            IteratorElement[] iteratorElements = new IteratorElement[iteratorSet.rows.length];

            pdsList = new ProcessDefinitionStruct[iteratorElements.length];
            for (int i = 0; i < iteratorElements.length; i++) {
                iteratorElements[i] = new IteratorElement(iteratorSet.rows[i]);
                ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
                // Values come in projection order: id, label, state, major and minor version.
                pds.processDefinitionId = Long.parseLong(iteratorElements[i].values[0].value);
                pds.label = iteratorElements[i].values[1].value;
                pds.state = Integer.parseInt(iteratorElements[i].values[2].value);
                pds.majorVersion = Integer.parseInt(iteratorElements[i].values[3].value);
                pds.minorVersion = Integer.parseInt(iteratorElements[i].values[4].value);
                pdsList[i] = pds;
            }

            //Try to sync up MD publishing repository
            String mdrPath = svcs.sysEnv.vMetaDataRepositoryURL;
            if (MetaDataPublisher.isMetaDataPublishingEnabled()) {
                MetaDataPublisher mdp = new MetaDataPublisher(this, userName, password);

                //We have our publisher - lets publish all the plans that not published
                // (for example after clean up of the repository)
                dbServiceSR = LookupService.getDbService();
                for (int i = 0; i < pdsList.length; i++) {
                    // Plans missing from the metadata repository are reloaded in full from the
                    // database before publishing, since the list holds only five fields.
                    if (!mdp.isMetaDataPublished(pdsList[i])) {
                        // Now we have to get here full definition of the plan
                        // pdsList[i] has only minimal data set
                        pdsList[i] = dbServiceSR.getProcessDefinition(pdsList[i].processDefinitionId);
                        mdp.publishMetaData(pdsList[i]);
                        dLog.prn(2,
                                "Performed MD repository Sync up for plan id :" + pdsList[i].processDefinitionId);
                    }
                }

                LookupService.releaseConnectionLogErrors(dbServiceSR);
                dbServiceSR = null;

                //Lets try to remove from repository NOT existing plans
                //first of all - lets get all published plans from MDR
                mdPlans = mdp.getAllPublishedPlanNames();
                // Repository plans whose name matches no listed label, ignoring case, are
                // unpublished.
                for (int i = 0; i < mdPlans.length; i++) {
                    boolean unPublishPlan = true;
                    for (int j = 0; j < pdsList.length; j++) {
                        // if latest version of a plan seems to exist in DB
                        // we are not going to unpublish it
                        if (mdPlans[i].equalsIgnoreCase(pdsList[j].label)) {
                            unPublishPlan = false;
                            break;
                        }
                    }

                    if (unPublishPlan) {
                        //unpublish
                        if (unPublishPlan) {
                            String planToUnpublish = mdPlans[i];
                            mdp.unPublishMetaData(planToUnpublish);
                        }
                    }
                }
            }

            // Process UDDI repository
            if (UDDIPublisher.isUDDIPublishingEnabled()) {
                // uddiUser only fills error parameters; the publishers themselves are built with
                // the session's user name and password.
                String uddiUser = userName;
                if (BaseSystemEnvironment.vUddiPublisherUserName.length() > 0) {
                    uddiUser = BaseSystemEnvironment.vUddiPublisherUserName;
                }

                // Publish BPM Services WSDL
                String bpmCLWsWsdlURL =
                        UDDIPublisher.getCLWebservicesWsdlURL(svcs.sysEnv.vServerEMailBaseURL);
                // The services WSDL and the service registration WSDL are published first; the
                // registration URL carries the user name as its u parameter.
                publishWSDL(bpmCLWsWsdlURL);

                // Publish service registration WSDL
                String wfXmlRegWsdlURL =
                        UDDIPublisher.getEmailBaseURL(svcs.sysEnv.vServerEMailBaseURL) + "ServReg.jsp?wsdl&u=" + userName;
                publishWSDL(wfXmlRegWsdlURL);

                for (int i = 0; i < pdsList.length; i++) {
                    UDDIPublisher uddip = new UDDIPublisher(pdsList[i], userName, password);
                    String wsdlURL =
                            uddip.getPdWsdlURL(svcs.sysEnv.vServerEMailBaseURL, pdsList[i].label, pdsList[i].processDefinitionId,
                            "" + pdsList[i].majorVersion + "." + pdsList[i].minorVersion);
                    try {
                        // A plan's WSDL is published when missing; the first failure throws 22103
                        // with URL, label and user.
                        if (!uddip.isWSDLPublished(wsdlURL)) {
                            uddip.publishWSDL(wsdlURL);
                            dLog.prn(2,
                                    "Performed UDDI Sync up for plan id :" + pdsList[i].processDefinitionId);
                        }
                    } catch (Exception e) {
                        dLog.prn(0,
                                "Error while Performing UDDI Sync up for plan id :" + pdsList[i].processDefinitionId + " : " +
                                e.getMessage());
                        ServerOperationFailed sof = new ServerOperationFailed(22103, e);
                        sof.setParam(0, wsdlURL);
                        sof.setParam(1, pdsList[i].label);
                        sof.setParam(2, uddiUser);
                        throw sof;
                    }
                }

                //Lets try to remove from repository NOT existing plans
                //first of all - lets get all published plans from UDDI
                UDDIPublisher uddip = new UDDIPublisher(userName, password);
                String[][] planDtls = uddip.getAllBPMServices();
                // Each UDDI entry is a name and version pair, unpublished unless some listed plan
                // has that label, ignoring case, and the version "major.minor".
                for (int i = 0; i < planDtls.length; i++) {
                    String pName = planDtls[i][0];
                    String pVersion = planDtls[i][1];

                    boolean unPublishPlan = true;
                    for (int j = 0; j < pdsList.length; j++) {
                        // if latest version of a plan seems to exist in DB
                        // we are not going to unpublish it
                        if (pName.equalsIgnoreCase(pdsList[j].label) &&
                                pVersion.equals(pdsList[j].majorVersion + "." + pdsList[j].minorVersion)) {
                            unPublishPlan = false;
                            break;
                        }
                    }

                    if (unPublishPlan) {
                        try {
                            uddip.unPublishPlanFromUDDI(pName, pVersion);
                        } catch (Exception e) {
                            ServerOperationFailed sof = new ServerOperationFailed(22104, e);
                            sof.setParam(0, "NON WSDL");
                            sof.setParam(1, pName);
                            sof.setParam(2, uddiUser);
                            dLog.prn(0, "unPublishWSDL: " + sof.getMessage());
                            throw sof;
                        }

                    }
                }
            }
        } catch (Exception e) {
            dLog.prnEx(e, "syncUpWithRepository");
            // Every failure is logged and reported as 22105 around a ForeignException holding the
            // original class name, message and stack trace.
            ForeignException fe = new ForeignException(e.getClass().getName(), -1, e.getMessage(), null);
            fe.setStackTrace(e.getStackTrace());
            ServerOperationFailed sof = new ServerOperationFailed(22105, fe);
            dLog.prn(0, "syncUpWithRepository: " + sof.getMessage());
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }
    /**
     * refresh worklist item for process
     *
     * @param   piId process instance id
     * @param   role How to refresh (e.g. by role or by activity or by role in activity?)
     * @param   ignoreActivityWithRoleScript
     * @param   clientContext
     * @return   XML string with refreshed work item iformation
     */
    public String refreshWIforProcess(long piId, String role,
            boolean ignoreActivityWithRoleScript,
            String clientContext)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("piReassign piid=" + piId + " role=" + role);
        }

        try {
            // The instance builds the XML of refreshed work items for the role; its events are
            // queued and posted after commit.
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            String xmlString =
                    pi.refreshWIforProcess(role, ignoreActivityWithRoleScript, localClientContext);

            updateEventVector(pi.getNotificationsToPost(), pi.getEnactmentsToPost(), null,
                    pi.getSQNotificationsToPost(), pi.getTimerInstanceToPost());

            bPost = true; // Will have a change here always by definition
            return xmlString;
        } catch (Exception e) {
            setTxOutcome(0);

            ServerOperationFailed sof = new ServerOperationFailed(10506, e, Long.toString(piId));

            //Minor exception log it.  It could be used by server clients with no erro handling
            // on client side - log such errors also to the server.
            dLog.prnEx(sof, "piReassign");
            throw sof;
        }
    }

    /**
     * Get the IDs of all Active Process Instances for a process definition
     *
     * @param planId - ID of the process definition to get instances for
     * @return array of underying process instances
     * @throws ServerOperationFailed - Problems getting specified instances
     */
    public long[] getActiveProcessInstancesForProcDef(long planId)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            // only executing instances
            int[] processStates = new int[1];
            processStates[0] = 7;

            return dbServiceSR.getProcInstIdsForProcDef(planId, processStates);
        } catch (Exception e) {
            // A ServerOperationFailed passes through; other errors become 18808 naming the
            // definition.
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw new ServerOperationFailed(18808, "ProcessDef:" + planId);
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public long[] getAllProcessDefinitionIds() throws ServerOperationFailed {
        Vector objDefIds = new Vector();
        DbServiceSR dbServiceSR = null;
        long[] ids = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getAllProcessDefinitionIds();
        } catch (Exception e) {
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw new ServerOperationFailed(18814, "getAllProcessDefinitionIds");
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }
    public NameValueStruct[] getOptimizedUDAList() throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            // Returns the UDA name mapping that openListCompositeFilter uses to build its
            // optimized UDA filters.
            return dbServiceSR.getAllUdaNameMapping();
        } catch (Exception e) {
            throw new ServerOperationFailed(18317, e);
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void replaceOptimizedUDA(String newUdaName, String oldUdaName, int type)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.replaceOptimizedUDA(newUdaName, oldUdaName, type);
        } catch (Exception e) {
            throw new ServerOperationFailed(22506, e);
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void deleteSearch(String userId, String queryName, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            // Saved searches are addressed by user id, query name and query type.
            dbServiceSR.deleteSearch(userId, queryName, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18330, e);

            //Serious exception - log this.
            dLog.prn(0, "deleteSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public SearchStruct getSearch(String userId, String queryName, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getSearch(userId, queryName, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18333, e);

            //Serious exception - log this.
            dLog.prn(0, "getSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void createSearch(SearchStruct sStruct) throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.createSearch(sStruct);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18331, e);

            //Serious exception - log this.
            dLog.prn(0, "createSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void updateSearch(SearchStruct sStruct) throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.updateSearch(sStruct);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18332, e);

            //Serious exception - log this.
            dLog.prn(0, "updateSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public SearchStruct[] getAllSearchs(String userId, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getAllSearchs(userId, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18334, e);

            //Serious exception - log this.
            dLog.prn(0, "getAllSearchs: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public SearchStruct getDefaultSearchQuery(String userId, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getDefaultSearchQuery(userId, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18333, e);

            //Serious exception - log this.
            dLog.prn(0, "getAllSearchs: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    // performs no check
    private void checkMaxEvents(String methodName) throws ServerOperationFailed {}
}

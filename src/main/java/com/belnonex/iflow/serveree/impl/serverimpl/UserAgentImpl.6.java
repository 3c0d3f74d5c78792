package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct;
import com.belnonex.iflow.common.server.archiving.ProcessInstance;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

/**
 * Server-side user agent session bean implementation.
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization {
  protected String userName;
  public    String localClientContext;
  protected  static ServerEnvServices svcs;
  public boolean              markForDeletion  = false;
  public boolean              deleteMessagePosted = false;

  public transient ElementIteratorSR	iteratorTobeRemoved = null;

  public DebugLog dLog;

  protected Vector returnEnacts  = new Vector();
  protected Vector returnNotifs  = new Vector();
  protected Vector returnVms = new Vector();
  protected Vector returnSQNotifs = new Vector();
  protected Vector returnPropVect = new Vector();
  
  protected boolean          bPost = false;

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
      // The admin check runs before the connection is obtained, so a non-admin caller fails with
      // dbService still null.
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

      dbService = LookupService.getDbService();

      // does the version object exist?
      if (dbService.getPDMajorVersionWithLock(procDefName) != -1) {
        bExist = true;
      }
      // Get the version struct from the db
      procDefVerStruct = dbService.getProcessDefinitionVersionStruct(procDefName);
      procDefVerStruct.label = procDefName;

      baseProcDefId = procDefVerStruct.latestProcessDefinitionId;

      // Get the PD which is the base for our new PD
      ProcessDefinitionER basePD = getProcDefFromCache(baseProcDefId, localClientContext);
      procDefStruct = basePD.getAllDetails(localClientContext);

      majorVersion = procDefVerStruct.latestMajorVersion;
      minorVersion = procDefVerStruct.latestMinorVersion;
      // The base version becomes the parent. With latest 2.3, parentVersion is "2.3" and the new
      // definition is 3.3, so the minor number is kept.
      parentVersion = "" + majorVersion + "." + minorVersion;

      majorVersion++;
      // -1 and changeIds make createProcessDefinition store a new definition instead of touching
      // the base one.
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
      // On any failure the transaction outcome is set with 0 before the wrapped exception is
      // rethrown.
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(10400, e, procDefName);
      dLog.prnEx(sof, "createProcDefVersionForName");
      throw sof;
    }
    finally {
      // The connection is released on both success and failure. dbService may still be null if the
      // lookup failed.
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

      // parentVersion must be "major.minor": "1.2" gives 1 and 2. Without a dot indexOf returns -1
      // and substring throws, which the catch wraps as error 10400.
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

      // The new major comes from the latest version, not from the parent. With parent 1.2 and
      // latest 4.0 the new version is 5.0, with parentVersion "1.2".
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

      // The new major is one past the latest. The caller's struct is changed in place, and its
      // label, ids and version fields are overwritten.
      majorVersion = procDefVerStruct.latestMajorVersion + 1;
      minorVersion = procDefVerStruct.latestMinorVersion;

      parentProcDef.label = procDefName;
      parentProcDef.processDefinitionId = -1;
      parentProcDef.majorVersion = majorVersion;
      parentProcDef.minorVersion = minorVersion;
      // A definition supplied by the caller has no parent version, so an empty string is stored.
      parentProcDef.parentVersion = "";
      parentProcDef.versionComment = versionComment;
      parentProcDef.creationTime = new Date().getTime();
      changeIds(parentProcDef);

      // Create the new PD from procDefStruct
      ProcessDefinitionER newProcDef = LookupService.createProcessDefinition(parentProcDef,
          0, parentProcDef.owner, localClientContext);
      // The id, label and version numbers are read back from the stored definition, not from the
      // struct that was passed in.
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

      // Read only. No transaction outcome is set on failure, unlike the create methods.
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
        long procInstState = -1;
        procInstState = procInst.getState();
        // With requireCompleted, only states 8, 10 and 11 may be archived. Any other state fails
        // with 10539, which names the state.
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
      apis.id = pis.processInstanceId;
      apis.processDefinitionId = pis.processDefinitionId;
      apis.timeCreated = pis.createdTime;
      apis.label = pis.label;
      HistoryStruct[] historySet = null;
      // Get the history for the process instance
      dbService = LookupService.getDbService();
        historySet = dbService.getProcessHistory(processInstanceId);
      // Only handled entries change timeCompleted, and the last handled entry in the array wins.
      // It is the Exit timestamp if that entry is an Exit event, and 0 otherwise.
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
      apis.xmlString = ProcessInstance.convertToXML(api);
      // now write the new object to the db
      dbService.createArchivedProcessInstance(apis);
      // now remove from active/working storage
      if (deleteFromDatabase) {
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
      // The connection is released only if it was obtained. It is fetched only after the instance
      // details are read.
      if(dbService!=null)
       {
         LookupService.releaseConnectionLogErrors(dbService);
         dbService = null;
       }
    }
  }

  // Escapes quotes and backslashes and appends a line continuation to each line.
  private String insertESC(String scriptString) {
    StringBuffer strBuffer = new StringBuffer(scriptString);
    String script = "";
    int i,len;
    len = strBuffer.length();
    for (i=0; i < len ;i++)
    {
           // Test for a quote first. After a backslash is inserted, i is moved back onto the
           // original quote, so the backslash test below sees that quote and not the new
           // backslash. a"b becomes a\"b, and a\b becomes a\\b.
           if (strBuffer.charAt(i) == '"' )
           {
                   strBuffer.insert(i,'\\');
                   // len and i both advance by one so the loop skips the inserted character and
                   // still reaches the end of the grown buffer.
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
    // StringTokenizer drops empty lines, and every remaining line, including the last, gets a
    // backslash and newline. "x\ny" becomes x\ then y\, one per line. Empty input has no tokens
    // and is returned unchanged.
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
      // Only admin users may reassign. The check throws before any state changes.
      AssertAdminUser("reassign");

      ProcessInstanceER procInst = this.getProcInstFromCache(procInstId, localClientContext);
      procInst.reassign(localClientContext, activityInstanceId, newAssignee, currentAssignee, changeOwner);
      // Events from the reassignment are queued here and posted in afterCompletion only if the
      // transaction commits. bPost marks that there is something to post.
      this.updateEventVector(procInst.getNotificationsToPost(),
                             procInst.getEnactmentsToPost(),
                             null,
                             procInst.getSQNotificationsToPost(),
                             procInst.getTimerInstanceToPost());
      this.bPost = true;
    }
    catch (Exception e) {
      // On failure the transaction outcome is set with 0, and the queued events are then cleared
      // in afterCompletion without being posted.
      setTxOutcome(0);
      ServerOperationFailed sof = new ServerOperationFailed(10510, e);
      sof.setParam(0, currentAssignee);
      sof.setParam(0, newAssignee);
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
      // IDs come from ObjectIDFactory. Any failure sets the transaction outcome with 0 and is
      // wrapped as 14711.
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

    // Once the delete message has been posted, nothing else runs, and the event vectors and
    // pending iterator are left untouched.
    if (deleteMessagePosted)
      return;

    if (DebugLog.TRACE_INF) {
      dLog.prn("afterCompletion(commited: " + committed + ")");
    }
    try {
      // Events are posted only after a committed transaction that set bPost. bPost is cleared so a
      // later transaction does not post the same events again.
      if (committed && bPost) {
        this.checkAndPost();
        bPost = false;
      }
    }
    finally {
      try {
	if (iteratorTobeRemoved != null) {

	    //remove the pending iterator; it may already have been removed
	  iteratorTobeRemoved.remove(); 

	  iteratorTobeRemoved = null;

	}
      }	catch (Exception e) {

	  // The reference is cleared on failure too, so a failing remove is never retried by a later
	  // transaction.
	  iteratorTobeRemoved = null;

	  if (DebugLog.TRACE_INF) {

	    ServerOperationFailed sof = new ServerOperationFailed(18204, e);

	    dLog.prn(0, "afterCompletion: " +  sof);

	  }

	}
      returnEnacts.clear();
      returnNotifs.clear();
      returnSQNotifs.clear();
      returnVms.clear();
      returnPropVect.clear();

      // The delete message is posted only after the vectors are cleared, and only when the bean is
      // marked for deletion and the server runs in a global transaction.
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

    // No observer is tracked, so this always returns -1 whatever id is passed.
    return -1;
  }

  public void startup(String clientContext) throws ServerOperationFailed {
    // Always fails with 10066. A client cannot start this agent through this call.
    throw new ServerOperationFailed(10066,
                                    "startup");

  }

  // Nothing to close.
  public void closeProcessInstance(long observerId, String clientContext) throws ServerOperationFailed {
  }
  
   public void  shutdown(String clientContext) throws ServerOperationFailed {
     // Always fails with 10066, just as startup does.
     throw new ServerOperationFailed(10066,
         "shutdown");
  }



}

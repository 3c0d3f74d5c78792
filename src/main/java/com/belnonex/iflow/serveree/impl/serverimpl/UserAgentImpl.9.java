package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.dmsadapter.intf.DmsSession;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import com.belnonex.iflow.utilities.Util;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

/**
 * Session-scoped agent that forwards each call to a process instance, element iterator, DMS or
 * directory service. Failures are always rethrown as ServerOperationFailed, and calls that change
 * state also call setTxOutcome(0) before throwing.
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization
{
  protected String password ;

  /**
   * Set to true after a call that queued events, timers or VMs for posting. The queued data lives
   * in returnVms and in what updateEventVector collects, and bPost marks that there is something
   * to deliver.
   */
  protected boolean bPost = false ;

  /**
   * Both service handles are transient and created lazily on first use. This is why every DMS and
   * directory method checks for null first and does not rely on a handle surviving passivation.
   */
  public transient DmsSession dmsIntf = null ;
  public transient DirSession dirServiceSR = null ;

  public String localClientContext ;
  public String user = null ;

  public DebugLog dLog ;
  /**
   * Maps element iterator ids, keyed as Long, to ElementIteratorSR beans. If an id is unknown, get
   * returns null, and the call that follows throws NullPointerException, which the ei methods turn
   * into ServerOperationFailed.
   */
  public Hashtable iteratorTable ;
  protected Vector returnVms = new Vector() ;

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
      pBean.acceptWorkItem(wiid, localClientContext) ;
      // Must run after acceptWorkItem, because the bean builds its notifications, enactments and
      // timers during that call. The third argument stays null because accepting a work item
      // produces no VMs here.
      updateEventVector(pBean.getNotificationsToPost(),pBean.getEnactmentsToPost(),null,pBean.getSQNotificationsToPost(),pBean.getTimerInstanceToPost()) ;
      bPost = true;
    }
    catch(Exception ex)
    {
      // Marks the transaction for the failure outcome so the work item change is not committed
      // with an error. The SessionSynchronization callbacks use this outcome.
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
    // The comma-separated list is split into an array and passed to the String[] overload, so both
    // forms reach the same reassignment and error handling.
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

  /**
   * clientHandle is not used, and the lookup uses localClientContext instead. This is a read-only
   * call, so no transaction outcome is set on failure.
   */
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
      // Unlike the other pi methods, this gets the bean straight from LookupService instead of
      // getProcInstFromCache. It also does not call setTxOutcome(0) on failure, and the error
      // carries no process instance id.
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
      pBean.recordWorkTime(activityInstanceId,localClientContext,duration);
      // This replaces returnVms rather than adding to it, so VMs queued earlier in the same
      // session and not yet posted are lost. No setTxOutcome(0) is called on failure here.
      returnVms = pBean.getVmsToPost() ;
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

    // db is declared outside the try so the finally block can release it even when getDbService or
    // the query throws. It may still be null when released.
    DbServiceSR db = null ;

    String[] attrs = new String[1];

    String tableName = "ProcessInstance";
    attrs[0]="sequenceId";
    CriteriaStruct[] criteriaStruct = new CriteriaStruct[1];
    criteriaStruct[0] = new CriteriaStruct("processInstanceId", "=", String.valueOf(piId));
    // An empty order-by array is passed because at most one row is expected for a single
    // processInstanceId.
    OrderByStruct [] orderByStruct = new OrderByStruct[0];

    IteratorSet iteratorSet;
    IteratorElement[] iterElement;
    // Stays -1 when the query returns no rows, so callers must treat -1 as "no sequence id found".
    int sequenceId = -1 ;

    try
    {
      db = LookupService.getDbService();
      // -1L and -1 are passed as the start and count arguments of getIteratorValues.
      iteratorSet = db.getIteratorValues(tableName,attrs,-1L,-1,orderByStruct,criteriaStruct);

      iterElement = new IteratorElement[iteratorSet.rows.length];
      // only the first row is read
      for (int i=0; i<iterElement.length; i++)
      {
        iterElement[i] = new IteratorElement(iteratorSet.rows[i]);
        // If the stored value is not an integer, parseInt throws NumberFormatException. The catch
        // block turns it into ServerOperationFailed 10546.
        sequenceId = Integer.parseInt(iterElement[i].values[0].value);
        // The break ends the loop after the first row, so any further rows are ignored.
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
      // Runs on every path, so the connection goes back even when the query or parsing fails.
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
       // The table key must be a Long object, because a raw long would be boxed to a different key
       // type and not be found.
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
      ElementIteratorSR eiBean = (ElementIteratorSR)iteratorTable.get(new Long(objectid));
      // n is passed through unchanged. Error 10001 here carries no iterator id, unlike the batch
      // methods.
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
       // The DMS session is created lazily with the stored user and password, then reused for
       // later calls in this session.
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
   * @param accessMode - String containing the access mode. Could be read / write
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
      return dmsIntf.checkOut(file,accessMode) ;
    }
    catch(Exception ex)
    {
      // Check-out changes DMS state, so the transaction is marked as failed. Pure reads such as
      // dmsGetDocuments skip this step.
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
      dmsIntf.checkInNew(fileName,filePath,overwrite) ;
    }
    catch(Exception ex)
    {
       setTxOutcome(0);
       ServerOperationFailed sof = new ServerOperationFailed(14601,ex,fileName) ;
       // Parameter 0 is the file name and parameter 1 is the relative path, so the error message
       // can name both.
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
	  // Uses code 10024 and dLog.prn rather than the 14601 and prnEx pattern used by most DMS
	  // methods. No setTxOutcome(0) is called even though a file is removed.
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

      return dmsIntf.openForReading(file,sizeInK) ;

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
  * param sizeInK - size in Kb
  * param true - over write
  * @return fileId
  */
  public int dmsOpenForWritting(String file, int sizeInK, boolean overwrite) throws ServerOperationFailed
  {
    if(DebugLog.TRACE_INF)
    dLog.prn("dmsOpenForWritting") ;
    try
    {
      if ( dmsIntf == null )
           dmsIntf = LookupService.getDmsService(user,password) ;

       return dmsIntf.openForWritting(file,sizeInK,overwrite) ;
    }
    catch (Exception ex)
    {
	  ServerOperationFailed sof = null ;

	  // A DmsOperationFailed keeps its own error code, so the DMS-specific reason reaches the
	  // caller. Any other exception falls back to 14601 with the file name.
	  if (ex instanceof DmsOperationFailed)
		   sof = new ServerOperationFailed(((DmsOperationFailed)ex).getErrorCode(),ex) ;
	  else
	  {
		   sof = new ServerOperationFailed(14601,ex,file);
		   // The file name is set as parameter 1 as well as being passed to the constructor.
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
     // fileId must come from an earlier dmsOpenForReading on this session. The handle is held by
     // dmsIntf, so a new DMS session would not know it.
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
        // fileId must come from dmsOpenForWritting, and sizeInk is passed unchanged to the DMS
        // layer.
        dmsIntf.writeToFile(fileId,content,sizeInk) ;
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
      // save and overWrite decide whether the written content is kept and whether it replaces an
      // existing file. This is the last step of the open, write and close sequence.
      dmsIntf.closeFile(fileId, save, overWrite) ;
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
      // The directory service needs no user credentials, unlike the DMS lookup, and is also
      // created lazily and reused.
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


}

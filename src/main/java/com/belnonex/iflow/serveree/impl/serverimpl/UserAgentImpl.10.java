package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.VMEvent;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

/**
 * This is the implementation of UserAgent which services requests for a single user.<br> 
 * 
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization {

	/** for Debugging */
	  public DebugLog dLog;
	 /** marks this bean instance for deletion */
	  public boolean markForDeletion = false;
	  
	  /** client context of this session */
	    public String localClientContext;     
	   
	  /** The session context which holds the transaction */
	  public SessionContext context;  
	  
	  /** Reference to the DirSession for security */
	  public transient DirSession dirServiceSR = null;
	  public transient DdFramework authenticateService = null;
	
	  /**this object id is used to generate objectId for Iterator object*/
	  public long iteratorObjectId = -1;
	  protected static ServerEnvServices svcs ;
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
	  AssertAdminUser("ADMIN:resetUsersList");
	    try {
	      if (authenticateService == null) authenticateService = LookupService.getAuthenticationService();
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
	    
			protected Vector returnEnacts   = new Vector();
			protected Vector returnNotifs   = new Vector();
			protected Vector returnVms      = new Vector();
			protected Vector returnSQNotifs = new Vector();
		    protected Vector returnEmailNotifs = new Vector();
			protected Vector returnPropVect   = new Vector();
			protected Vector returnTimer = new Vector();
			
			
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
				
				if ( markForDeletion ) {
					ServerOperationFailed sof = new ServerOperationFailed( 10101, "no user session found" );
					dLog.prn( 0, "Session Marked for Deletion, " + callingMethod + ": " + sof);
					throw sof;
				}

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
	
	String newServer = SystemEnvironment.vServerName.trim();
	DbServiceSR dbs = null;
	
	if (DebugLog.TRACE_INF) {
    dLog.prn("recoverEvents");
  }
	   try {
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
	     
	     condStruct = new CriteriaStruct[2];
		 condStruct[0] = new CriteriaStruct("isHandled", "IN", "(6,0)");
		 // quoted SQL literal; embedded single quotes are doubled
		 String failedServerName = "'"+failedServer.replace("'", "''")+"'";
		 condStruct[1] = new CriteriaStruct("serverName", "=",failedServerName);
		 flowEvtIter = dbs.getIteratorValues( "History", flowEvtProject, 0, 100, orderByHistoryID, condStruct );
		while(flowEvtIter.rows.length > 0){
			historyId = recoverEnactmentEvents(flowEvtIter, dbs, newServer);
			flowEvtIter = dbs.getIteratorValues( "History", flowEvtProject, historyId + 1, 100, orderByHistoryID, condStruct );
		 }

		// call DB Service to set newServer
	     dbs.updateUnhandledEnactEvents(failedServer, newServer);

		CriteriaStruct timerCondStruct[] = new CriteriaStruct[2];
		timerCondStruct[0] = new CriteriaStruct("isHandled", "IN", "(6,0)");
		timerCondStruct[1] = new CriteriaStruct("serverName", "=",failedServerName);
		timerEvtIter = dbs.getIteratorValues( "TimerInstance", timerEvtProject, 0, 100, orderByTimerInstanceID, timerCondStruct );
		while(timerEvtIter.rows.length > 0){
			timerInstanceId = recoverTimerEvents(timerEvtIter, dbs, newServer);
			timerEvtIter = dbs.getIteratorValues( "TimerInstance", timerEvtProject, timerInstanceId + 1, 100, orderByTimerInstanceID, timerCondStruct );
		}
		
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


}

package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.server.archiving.ProcessDefinition;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.ProcessMigrationResult;
import com.belnonex.iflow.model.workflow.UserInfo;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.UserAgentInfo;

import java.applet.Applet;
import java.rmi.NoSuchObjectException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <P>
 * The representation of a user session connected to the Coordination Component as a Coordination Admin User.
 * </P>
 * 
 */

public class WFAdminSessionImpl extends WFSessionImpl implements WFAdminSession
{
	public WFAdminSessionImpl() throws WFInternalException {
	}
	public WFAdminSessionImpl(Applet applet) throws WFInternalException {
		this();
		initForApplet(applet);
    }
    public WFAdminSessionImpl(Applet applet, Properties props) throws WFInternalException {
    	this();
    	initForApplet(applet, props);
    }

	/**
	 * Allows an iFlow Admin User to connect to the Coordination Component 
	 * to carry out administration tasks. 
	 * <P> 
	 * Once a connection is made, an Admin User with suitable rights may delete, 
	 * archive or publish Plans and manage active process instances.
	 * </P>
	 * <P>
	 * Retries for a limited time while the server object is not yet available.
	 * </P>
	 * 
	 * @param server
	 * @param userName
	 * @param password
	 * @throws WFInternalException
	 *             This exception occurs if a login error occurs.
	 */
	
	public void logIn(String server, String userName, String password) throws WFServerException,
			WFInternalException
	{
		Log.println(2, "WFSessionImpl.logIn"); 

		// Credentials and server are stored before the attempt, so they stay set even if every
		// login attempt fails.
		_userName = userName;
		_password = password;
		_server = server;
		// Retries stop once 120000 ms (two minutes) have passed since this point; the deadline is
		// fixed before the first attempt, so time spent inside failed login calls also counts
		// against it.
		long endTime = 120000L + System.currentTimeMillis() ;
		for (;;)
		{
			try
			{
				// An existing context without the reconnect flag means this object already holds a
				// session, so a second login is refused with 18831 before any server call is made.
				if (_context != null && !reconnect) {
					WFInternalException se = new WFInternalException(18831, userName);
					throw se;
				}
				// Once a login has succeeded on this object, further logins are refused with 10239
				// unless reconnect is set. Both refusals happen inside the try, so they are
				// wrapped as 18816 by the catch below.
				if (logedInOnce && !reconnect) {
					WFInternalException se = new WFInternalException(10239);
					throw se;
				} else {
					if (WFObjectFactory.uaServiceProxy == null) {
						throw new WFInternalException(18801, "Invalid UserAgentServerProxy class.");
					}
						// The current _userAgent is passed in and then replaced by the one the
						// server returns. The returned table must contain both proxies under their
						// keys, or the casts and calls below fail.
						Hashtable srvrInfo = WFObjectFactory.uaServiceProxy.proxyLogin(_server, sysProps, _userName, _password, 
															this, _userAgent, true);
						_uasp = (UserAgentServiceProxy)srvrInfo.get(serverProxyKey);
						_userAgent = (UserAgentProxy)srvrInfo.get(userAgentProxyKey);
						serverType = _userAgent.getServerOption("ServerType");
						
						// Publishes the server type globally through SystemEnvironment, so every
						// session in this JVM sees the value from the most recent login.
						SystemEnvironment.vServerType = serverType;
						
						serverRoot = _userAgent.getServerOption("ServerRoot");
						_userId = _userAgent.getClientId();
						
						// The context is built only after the client id is known, because it is
						// derived from the user name and that id.
						_context = getContext(userName,_userId);
					
					// DeployMessageDrivenBeans=yes switches the shared static flag on; nothing in
					// this class ever switches it off.
					if (sysProps != null && "yes".equalsIgnoreCase(sysProps.getProperty("DeployMessageDrivenBeans"))) {
						WFSessionImpl.RUN_IN_WEB_CONTAINER = true ;
					}
				}
				// Marked only after every step above has succeeded, so a failed attempt can still
				// be retried without reconnect.
				logedInOnce = true;
				break;
			}
			catch (Exception e)
			{
				// Only NoSuchObjectException is retried, and only before the deadline. Any other
				// failure, or this one after the deadline, is wrapped in error 18816 and rethrown
				// at once.
				boolean bRetry = false;
				if (e instanceof NoSuchObjectException &&
					System.currentTimeMillis() < endTime) {
						try {
							// Waits 5000 ms between attempts, so up to about 24 retries fit in the
							// two-minute window. An interrupted sleep is swallowed and the loop
							// simply tries again.
							Thread.sleep(5000L);
						} catch(Exception ee) {;}
						bRetry = true;
				}
				if (!bRetry) {
					WFInternalException se = new WFInternalException(18816, e);
					throw se;
				}
			}
		}
	}
	
	/**
	 * Allows an Admin User with suitable rights to logout all other, non-Admin Users.
	 * @throws ModelException
	 * This exception occurs if there are no User Agents registered against this user object.
	 */
	public void logoutAllUsers() throws ModelException
	{
		Log.println(2, "WFAdminSessionImpl.logoutAllUsers");
		
		try {
			if ( _userName == null ) {
				// This exception is thrown inside the try, so callers receive it wrapped as
				// WFInternalException 10112, not as 18807.
				ModelInternalException sof = new ModelInternalException(18807, "No user session found");
				
				Log.println(0, "WFAdminSessionImpl.logoutAllUsers: "+sof.toString());
				throw sof;
			}
			
			_userAgent.deleteAllUserAgents(_context);
			
		} catch (Exception e) {
			Log.println(0, "WFAdminSessionImpl.logoutAllUsers: " + e.toString());
			throw new WFInternalException(10112, e);
		} finally {
			// Runs on success and on failure alike, so cached plan and process data is always
			// discarded after a logout-all attempt.
			clearPdPiCache(true);
		}
	}
	
	/**
	 * Allows an Admin User with suitable rights to logout a specified User.
	 * @param clientID
     *            A unique client id that identifies the client.
	 * @throws ModelException
	 * This exception occurs if the User Agent is invalid.
	 */
	public void logoutUser(long clientID) throws ModelException
	{
		Log.println(2, "WFAdminSessionImpl.logoutUser");

		try
		{
			// The last argument is true only when the target client is not this session's own id,
			// which lets the logout treat the admin's own session differently.
			logout(_userAgent, clientID, clientID != _userId);
			
		} 
		catch (Exception e)
		{
			throw methodFailed(e, "WFAdminSessionImpl.logoutUser");
		}
	}
	
	/**
	 * Get an array of all users connected to the Server that can be passed to logoutUser().
	 * @return UserInfo[]
     *            all user info for the current session.
	 * @throws ModelException
	 * This exception occurs if the User Agent is invalid.
	 */	
	public UserInfo[] getAllUserAgentInfo() throws ModelException
	{
		Log.println(2, "WFAdminSessionImpl.getAllUserAgentInfo");
		
		UserAgentInfo[] userAgentInfoArray = null;
		int arraySize = 0;
		
		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");
			
			Log.println(0, "WFAdminSessionImpl.getAllUserAgentInfo: "+sof.toString());
			throw sof;
		}
		
		try {					
			userAgentInfoArray = _userAgent.getAllUserAgents(_context);
			// A null array from the server causes a NullPointerException here, which is reported
			// through methodFailed; an empty array yields an empty result.
			arraySize = userAgentInfoArray.length;
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.getAllUserAgentInfo: ");
		}		

		UserInfo[] userInfoArray = new UserInfoImpl[arraySize];
		for (int i = 0; i < arraySize; i++) {
			// Only the user name and client id are copied from each agent record; these are the
			// values logoutUser expects.
			userInfoArray[i] = new UserInfoImpl(userAgentInfoArray[i].userName,userAgentInfoArray[i].clientId);
		}
		
		return userInfoArray;
	}	
	
	/**
	 * Deletes the specified Plan from the database. 
	 * Any process instances of this Plan must be individually deleted from the database by calling deleteProcessInstance().
	 * @param planID
	 *          The long value uniquely identifying the Plan to the database.
	 * 
	 * @throws ModelException
	 *             This exception occurs if if there are any process instances
	 *             of this process definition in one of the final states (deleted, closed or obsolete) or in the running state.
	 */
	
	public void deletePlan(long planID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.deletePlan"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.deletePlan: "+sof.toString());
			throw sof;
		}

		try
		{
	    		_userAgent.deleteProcessDefinition( planID, _context );
	    
		    	// The cache key has the form "<planId>:<context>", for example "42:" followed by
		    	// the context text. Because it is scoped to this session's context, entries held
		    	// for other contexts under the same plan id are not removed here.
		    	String idKey =  Long.toString(planID) + ":" + _context;
			// Both caches are cleared only after the server call succeeds; if the delete fails,
			// the cached plan is kept.
			ProcessDefinitionProxy.pdCache.remove(idKey);
			// The shared struct cache is keyed by plan id alone, so this clears it for every
			// session.
			ProcessDefinitionProxy.pdStructShare.remove(new Long(planID));
		} 
		catch (Exception e)
		{
	   		throw methodFailed(e, "WFAdminSessionImpl.deletePlan");
		}
	}
	
	/**
	 * Deletes the specified ProcessInstance from the database.
	 * If a ProcessInstance is in the running state already deleted or already completed, then the operation fails. 
	 * @param processInstanceID
	 *            ID of the processInstance to be deleted.
	 * @throws ModelException
	 *             This exception occurs if the process is not in the correct 
     *             state for deletion, or the ProcessInstance is not found in the database.
	 */
	
	public void deleteProcessInstance(long processInstanceID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.deleteProcessInstance"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.deleteProcessInstance: "+sof.toString());
			throw sof;
		}

		try
		{
	    		_userAgent.deleteProcessInstance( processInstanceID, _context );
		} 
		catch (Exception e)
		{
	   		throw methodFailed(e, "WFAdminSessionImpl.deleteProcessInstance");
		}
	}

	/**
	 * Archives the specified Plan from the database.
	 * Process instances will be also archived as long as they have not been used by another active or 
	 * running process instance elsewhere.
	 * If the process definition is in any of the final states(i:e  Obsolete or
	 * Deleted) or the running state it cannot be retrieved.
	 * 
	 * @param planID
	 *          The long value uniquely identifying the Plan to the database.
	 * @throws ModelException
	 *             This exception occurs if the process definition is  in any of the final states(i:e  Obsolete or
	 *             Deleted) or the running state it cannot be retrieved.
	 */
	
	public void archivePlan(long planID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.archivePlan"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.archivePlan: "+sof.toString());
			throw sof;
		}

		try
		{
	    		// The true flag is passed through to the server unchanged; saveProcessToXML passes
	    		// false to the related archive call.
	    		_userAgent.archiveProcDef( planID, true, _context );
		} 
		catch (Exception e)
		{
	   		throw methodFailed(e, "WFAdminSessionImpl.archivePlan");
		}
	}
	
	/**
	 * Archives the specified process instance which also deletes all related information from the database.
	 * If the process instance is not closed, then it cannot be archived.
	 * @param processID
	 *            ID of the process instance to archive.
	 * @throws ModelException
	 *             This exception occurs if the process is not in the correct 
     *             state for archiving, or the specified process instance is not found in the database.
	 */
	
	public void archiveClosedProcess(long processID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.archiveClosedProcess"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.archiveClosedProcess: "+sof.toString());
			throw sof;
		}

		try
		{
	    		_userAgent.archiveClosedProcInst( processID, true, _context);
		} 
		catch (Exception e)
		{
	   		throw methodFailed(e, "WFAdminSessionImpl.archiveClosedProcess");
		}
	}

	 /**
	 * Archives the specified process instances specified in an array, and returns an array of long integers indicating the result of the operation.
	 * Depending on a record of successes and errors returned, the number of closed processes in the specified array may differ
	 * from the number of long integers in the returned array.
	 * @param processIDs
	 *            An array of Process IDs.
	 * @return results
	 *             An array of long integers, each indicating the status of an individual operation:
	 * @throws ModelException
	 *             This exception occurs if the processes in the specified array are  in any of the final states 
	 *             (i.e. Obsolete or Deleted) or in the running state. 
	 */

	public long[] archiveClosedProcesses(long[] processIDs) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.archiveClosedProcesses"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.archiveClosedProcesses: "+sof.toString());
			throw sof;
		}

		// If null value passed, throw exception
		if (processIDs == null)
		{
			// An empty array is not rejected here; only null is.
			throw new ModelInternalException(19508);
		}
		else
		{
			try
			{
				// The server may return fewer results than ids supplied, so index i in the result
				// does not have to match processIDs[i].
				return _userAgent.archiveMultipleClosedProcInsts( processIDs, true, _context);
			} 
			catch (Exception e)
			{
	   			// Reports under the single-process method name, so log lines from both methods
	   			// look the same.
	   			throw methodFailed(e, "WFAdminSessionImpl.archiveClosedProcess");
			}
		}
	}

	 /**

	 * Archives the specified Plans specified in an array and returns an array of long integers indicating the result of the operation.
	 * If a Plan in the array is in a final state or the running state then the operation fails for the specified Plan. However it will succeed if its process
	 * instances have been deleted and they havn't been used by another active or running process instance elsewhere.
	 * Depending on a record of successes and errors returned, the number of plans in the specified array may differ
	 * from the number of long integers in the returned array.
	 * @param planIDs
	 *            An array of Plan IDs.
	 * @return results
	 *             An array of long integers, each indicating the status of an individual operation:
	 *             <ul>
	 *             <li>Success.</li>
	 *             <li>iFlow exception.</li>
	 *             </ul>
	 * @throws ModelException
	 *             This exception occurs if the processes in the specified array are  in any of the final states 
	 *             (i.e. Obsolete or Deleted) or in the running state. 
	 */

	public long[] archivePlans(long[] planIDs) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.archivePlans"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.archivePlans: "+sof.toString());
			throw sof;
		}

		// If null value passed, throw exception
		if (planIDs == null)
		{
			throw new ModelInternalException(19508);
		}
		else
		{
			try
			{
				return _userAgent.archiveMultipleProcDefs(planIDs, true, _context);
			} 
			catch (Exception e)
			{
	   			throw methodFailed(e, "WFAdminSessionImpl.archivePlans");
			}
		}
	}

	
	 /**
	 * This method archives the ProcessInstance of closed processes
	 * within the given date range.
	 * If the start or end date is null, a ModelInternalException
	 * is thrown.
	 * The processes which are archived will be returned in an array of
	 * long numbers.
	 * @param startDateGMT
	 *            Start date
	 * @param endDateGMT
	 *            End date from which to archive.
	 * @return long[]
	 *             Archived closed process instances
	 * @throws ModelException
	 *             This exception occurs if the process definition is 
     *             not found, or the process instance is not in the correct state, e.g. closed.
     *              
	 */
	
	public long[] archiveClosedProcesses(Date startDateGMT, Date endDateGMT) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.archiveClosedProcesses"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.archiveClosedProcesses: "+sof.toString());
			throw sof;
		}

		// If null value passed, throw exception
		if (startDateGMT == null || endDateGMT == null)
		{
			throw new ModelInternalException(19508);
		}
		else
		{
			try
			{
     				// Dates are sent as epoch milliseconds. The order of start and end is not
     				// checked here.
     				return _userAgent.archiveClosedProcInstsByDateRange(startDateGMT.getTime(), endDateGMT.getTime(), true, _context);
			} 
			catch (Exception e)
			{
	   			throw methodFailed(e, "WFAdminSessionImpl.archiveClosedProcesses");
			}
		}
	}


	/**
	 * Returns object containing an archived definition of the specified Plan. 
	 * 
	 * The Plan can be in any state. However if the Plan is in a final state
	 * or running state the Plan can only be restored in a draft or an obsolete state 
	 * (see EnumerationTypes.State).
	 * @param planID
	 *            ID of the process definition to get from the archive.
	 * @return Plan
	 *             The Plan object.
	 * @throws WFServerException
	 *             This exception occurs if a Server error occurs. 
	 * @throws WFInternalException
	 *             This exception occurs if if a model error occurs.
	 * @throws ModelInternalException
	 *             This exception occurs if no user session exists.
	 */
	
	public Plan getArchivedPlan(long planID) throws WFServerException,
			WFInternalException, ModelInternalException
	{
		Log.println(2, "WFAdminSessionImpl.getArchivedPlan"); 

		String planXML = null;
		// The errorCode values record which stage was reached (fetch, conversion, plan
		// construction), but failures are reported through methodFailed as 10300 regardless of
		// stage.
		int errorCode = 19202;
		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");
			Log.println(0, "WFAdminSessionImpl.getArchivedPlan: "+sof.toString());
			throw sof;
		}

		try {
			planXML = _userAgent.getArchivedProcDef(planID, _context);

			//Convert from XML to the struct defn and then to the model interface
			errorCode = 19203;
			// The XML is converted to a struct first and then wrapped as a PlanImpl; a null or
			// malformed string fails here and is wrapped as 10300.
			ProcessDefinitionStruct pds = ProcessDefinition.convertFromXML(planXML);
			errorCode = 19206;

			return new PlanImpl(pds);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.getArchivedPlan");
		}
	}


	/**
	 * Retrieves a specified Process instance object from the archive database.
	 * @param processID
	 *           ID of the process instance to get from the archive. 
	 * @return ProcessInstance Object
	 *             returned.
	 * @throws ModelException
	 *             This exception occurs if no user session is found,  
	 *             or a general or Process Instance specific error is returned.
 	 */
	public ProcessInstance getArchivedProcess(long processID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.getArchivedProcess"); 

		String piXML = null;
		int errorCode = 19204;						
		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.getArchivedProcess: "+sof.toString());
			throw sof;
		}
		
		try {
			piXML = _userAgent.getArchivedProcInst(processID, _context);
			errorCode = 19207;
			// The instance is built from the archived XML and keeps a reference to this session.
			return new ArchivedProcessInstanceImpl(piXML,this);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.getArchivedProcess");
		}
	}

	/**
	 * Returns an archived definition of the specified process as an XML formatted string. 
     *  
	 * @param processID
	 *            ID of the process instance to get from the archive. 
	 * @return String
	 *             returned.
	 * @throws ModelException
	 *             This exception occurs if no user session is found,  
	 *             or a general or Process Instance specific error is returned.
 	 */
	
	public String getArchivedProcessXML(long processID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.getArchivedProcessXML"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.getArchivedProcessXML: "+sof.toString());
			throw sof;
		}

		try
		{
			// Returns the same XML that getArchivedProcess parses, without building an object from
			// it.
			return _userAgent.getArchivedProcInst(processID, _context);
		} 
		catch (Exception e)
		{
			throw methodFailed(e, "WFAdminSessionImpl.getArchivedProcessXML");
		}
	}

	/**
	 * Returns an archived definition of the specified Plan as an XML formatted string.
	 * Can be called with a plan in any state. However the Plan can only be retrieved for a final
	 * or  state (see EnumerationTypes.State) if it exists in the archive database.
	 * @param planID
	 *            ID of the process definition to get from the archive.
	 * @return String
	 * @throws ModelException
	 *             This exception occurs if the process definition is not in the correct 
     *             state, or the Plan is not found in the database.
	 */
	
	public String getArchivedPlanXML(long planID) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.getArchivedPlanXML"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.getArchivedPlanXML: "+sof.toString());
			throw sof;
		}

		try {
			return _userAgent.getArchivedProcDef( planID, _context );
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.getArchivedPlanXML");
		}
	}


	/**
	 * Returns an a full reconstructed ProcessInstance object from the input Process Instance XML.
	 * @param archivedProcessXML
	 *          String XML representation of the Process Instance
	 * @return ProcessInstance
	 *		the Process Instance object.
	 */
	
	public ProcessInstance getProcessFromXML(String archivedProcessXML) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.getProcessFromXML");

		if (archivedProcessXML == null) {
			// The message adds the value, which is always the text "null" on this path.
			ModelException sof = new ModelException(19508, "Invalid input xml parameter." + archivedProcessXML);
			
			Log.println(0, "WFAdminSessionImpl.getProcessFromXML: " + sof.toString());
			throw sof;
		}       

		// No session check is made, so this works without a login; the XML itself is not checked
		// here.
		return new ArchivedProcessInstanceImpl(archivedProcessXML, this);
	}


	/**
	 * Returns a full reconstructed Plan object from the input xml.
	 * @param archivedPlanXML
	 *          String XML representation of the Plan
	 * @return Plan
	 *		the Plan object.
	 */
	
	public Plan getPlanFromXML(String archivedPlanXML) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.getPlanFromXML"); 

		if (archivedPlanXML == null) {
			ModelException sof = new ModelException(19508, "Invalid input xml parameter." + archivedPlanXML);
			
			Log.println(0, "WFAdminSessionImpl.getPlanFromXML: " + sof.toString());
			throw sof;
		}

		//Convert from XML to the struct defn and then to the model interface
		int errorCode = 19203;
		try {
			ProcessDefinitionStruct pds = ProcessDefinition.convertFromXML(archivedPlanXML);
			errorCode = 19206;
			return new PlanImpl(pds);
		} catch(Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.getPlanFromXML");
		}
	}

	/**
	 * Returns an XML formatted String representation of the specified Process Instance.
	 * Can be called on an active process. however it is not removed from the database. 
	 * @param processID
	 *         ID of the process instance to get from the archive. 	 
	 * @return String
	 * @throws ModelException
	 *             This exception occurs if a Process Instance specific error is returned.
 	 */
	
	public String saveProcessToXML(long processID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.saveProcessToXML"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.saveProcessToXML: "+sof.toString());
			throw sof;
		}

		try
		{
			// false is passed where archiveClosedProcess passes true, so the process stays in the
			// database and only its XML is returned.
			return _userAgent.archiveProcInst( processID, false, _context );
		} 
		catch (Exception e)
		{
			throw methodFailed(e, "WFAdminSessionImpl.saveProcessToXML");
		}
	}
	
	/**
	 * Returns an XML formatted String representation of the specified Plan.
	 * Can be called with a plan in any state.
	 * @param planID
	 *         ID of the Plan to get from the database. 	 
	 * @return String
	 * 		the archived Plan as an XML formatted string.
	 */
	
	public String savePlanToXML(long planID) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.savePlanToXML"); 

		try {
			//Get the Plan reference, with all the node details
			ProcessDefinitionProxy pd = ProcessDefinitionProxy.getProxy(planID, _userAgent, _context);
			ProcessDefinitionStruct pds = pd.getAllDetails(_context);
			//And just convert that to XML.
			return ProcessDefinition.convertToXML(pds);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.savePlanToXML");
		}

	}
	
	/**
	 * Takes the XML for a Process Definition and creates an instance 
	 * @param archivedPlanXML
	 *         String
	 * @return Plan
	 * 		the newly created Plan.
	 */
	 
	public Plan createPlanFromXML(String archivedPlanXML) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.createPlanFromXML"); 

     		if (archivedPlanXML == null) {
			ModelException sof = new ModelException(19508, "Invalid input xml parameter." + archivedPlanXML);
			
			Log.println(0, "WFAdminSessionImpl.createPlanFromXML: " + sof.toString());
			throw sof;
		}       		
		try {
     			 // The plan is created on the server from the XML, and then its full details are
     			 // read back, so the returned Plan reflects what the server stored.
     			 ProcessDefinitionProxy tpd = ProcessDefinitionProxy.createProcDefFromXMLHelper(_userAgent, archivedPlanXML, _context);
     			 ProcessDefinitionStruct pd = tpd.getAllDetails(_context);
     			
     			 return new PlanImpl(pd);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.createPlanFromXML");
		}
	}
	
	/**
	 * Set a published Plan's state to obsolete. 
	 * Process instances of this Plan must be first deleted individually using deleteProcessInstance() before obsoletePlan() can succeed.
	 * @param planID
	 *          The long value uniquely identifying the Plan to the database.
	 *          (see EnumerationTypes.State).
	 * @throws ModelException
	 *             This exception occurs if any process instances of this
	 *             process definition exist in one of the final states(i.e
	 *             Obsolete, Deleted or Closed)
	 *             or a running process instance. 
	 */
	
	public void obsoletePlan(long planID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.obsoletePlan"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.obsoletePlan: "+sof.toString());
			throw sof;
		}

		try
		{
	    		// The caches below are cleared only after the server accepts the change, so a
	    		// failed call leaves the cached plan as it was.
	    		_userAgent.obsoleteProcessDefinition( planID, _context );
	    
		    	String idKey =  Long.toString(planID) + ":" + _context;
			ProcessDefinitionProxy.pdCache.remove(idKey);
			ProcessDefinitionProxy.pdStructShare.remove(new Long(planID));
		} 
		catch (Exception e)
		{
	   		throw methodFailed(e, "WFAdminSessionImpl.obsoletePlan");
		}

	}
	
	/**
	 * Publishes a Plan making it available to Users with the correct Roles to start process instances. 
	 * For publication the Plan must be in a verified status.
	 * @param planID
	 *             The long value uniquely identifying the Plan to the database.
	 * @throws ModelException
	 *             This exception occurs if verification fails.
	 */
	
	public void publishPlan(long planID) throws ModelException
    	{
    		Log.println(2, "WFAdminSessionImpl.publishPlan"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.publishPlan: "+sof.toString());
			throw sof;
		}

		try
		{
	    		// The cached plan is dropped after publishing, so the next read fetches its new
	    		// state.
	    		_userAgent.publishProcessDefinition( planID, _context );
	    
		    	String idKey =  Long.toString(planID) + ":" + _context;
			ProcessDefinitionProxy.pdCache.remove(idKey);
			ProcessDefinitionProxy.pdStructShare.remove(new Long(planID));
		} 
		catch (Exception e)
		{
	   		throw methodFailed(e, "WFAdminSessionImpl.publishPlan");
		}
	}
	
	/**
	 * Add new version to existing Plan when the Plan to be versioned has no children of its own.
	 * @param planName
	 *            Name of the process definition for which the new version will
	 *            be created
	 * @param versionComment
	 *            Version Comment
	 * @throws ModelInternalException
	 *             This exception occurs if no process definition exists with
	 *             the specified name or any of its direct one higher version
	 *             attached child nodes, sub-processes or process summaries are
	 *             not in verified or published state.
	 * @return long
	 */
	public long createPlanVersion(String planName, String versionComment) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.createPlanVersion"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// If a string parameter has null value, throw exception
		if (planName == null || versionComment == null)
		{
			ModelInternalException sof = new ModelInternalException(19508);
			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// Check whether the length of the string paramer is okay
		if (planName.length() > 30)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Plan name");
			sof.setParam(1, planName);
			sof.setParam(2, Integer.toString(30));

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		if (versionComment.length() > 256)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Version comment");
			sof.setParam(1, versionComment);
			sof.setParam(2, Integer.toString(256));

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		try
		{
			return _userAgent.createProcDefVersionForName(planName, versionComment, _context);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.createPlanVersion");
		}
	}

	/**
	 * Add new version to existing Plan,
	 * specifying which lower version in the Plan version sequence that will
	 * be versioned up.
	 * @param planName
	 *            Name of the process definition for which the new version will
	 *            be created
	 * @param versionComment
	 *           Version Comment
	 * @param parentVersion
	 *            The parent version from which the new version will be
	 *            created (e:g 1.2)
	 * @throws ModelInternalException
	 *             This exception occurs if no process definition exists with
	 *             the specified name or any of its direct one higher version
	 *             attached child nodes, sub-processes or process summaries are
	 *             not in verified or published state.
	 * @return long
	 */
	public long createPlanVersion(String planName, String versionComment, String parentVersion) throws ModelException
    {
    	Log.println(2, "WFAdminSessionImpl.createPlanVersion"); 

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// If a string parameter has null value, throw exception
		if (planName == null || versionComment == null || parentVersion == null)
		{
			ModelInternalException sof = new ModelInternalException(19508);
			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// Check whether the length of the string parameter is okay
		if (planName.length() > 30)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Plan name");
			sof.setParam(1, planName);
			sof.setParam(2, Integer.toString(30));

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		if (versionComment.length() > 256)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Version comment");
			sof.setParam(1, versionComment);
			sof.setParam(2, Integer.toString(256));

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// Check whether the format of the parentVersion string is okay
		if (parentVersion.indexOf('.') == -1)
		{
			ModelInternalException sof = new ModelInternalException(19508, "Invalid parentVersion " +parentVersion);
			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}
		try
		{
			Float.parseFloat(parentVersion);
		}
		catch (NumberFormatException nfe)
		{
			ModelInternalException sof = new ModelInternalException(19508, nfe);
			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// Reject versions with a leading or trailing dot or a leading zero
		if ( (parentVersion.startsWith(".")) ||
		     (parentVersion.endsWith(".")) ||
		     (parentVersion.startsWith("0")) )
		{
			ModelInternalException sof = new ModelInternalException(19508, "Invalid parentVersion " + parentVersion);
			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		try
		{
			return _userAgent.createProcDefVersion(planName, versionComment, parentVersion, _context);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.createPlanVersion");
		}
	}


	/**
	 * Add new version to existing Plan,
	 * specifying the reference to the lower numbered Plan
	 * that will be versioned up.
	 * @param planName
	 *            Name of the process definition for which the new version will
	 *            be created
	 * @param versionComment
	 *            Version Comment
	 * @param parentPlan
	 *            The reference Plan from which the new version will
	 *            be created.
	 * @throws ModelInternalException
	 *             This exception occurs if no process definition exists with
	 *             the specified name or any of its direct one higher version
	 *             attached child nodes, sub-processes or process summaries are
	 *             not in verified or published state.
	 * @return long
	 */
	public long createPlanVersion(String planName, String versionComment, Plan parentPlan) throws ModelException
	{
        Log.println(2, "WFAdminSessionImpl.createPlanVersion");

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// If a string parameter has null value, throw exception
		if (planName == null || versionComment == null || parentPlan == null)
		{
			ModelInternalException sof = new ModelInternalException(19508);
			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		// Check whether the length of the string paramer is okay
		if (planName.length() > 30)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Plan name");
			sof.setParam(1, planName);
			sof.setParam(2, Integer.toString(30));

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		if (versionComment.length() > 256)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Version comment");
			sof.setParam(1, versionComment);
			sof.setParam(2, Integer.toString(256));

			Log.println(0, "WFAdminSessionImpl.createPlanVersion: "+sof.toString());
			throw sof;
		}

		try
		{
			// The parent must be a PlanImpl; any other Plan implementation causes a
			// ClassCastException, which is reported as 10300.
			return _userAgent.createProcDefVersionFromProcDef(planName, versionComment, ((PlanImpl)parentPlan).getMyStruct(), _context);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.createPlanVersion");
		}
	}
    
	/**
	 * Allows an Admin User with suitable rights to change the user currently assigned to a work item for a particular process instance.
	 * The work item is only reassigned if it is currently assigned to the given current assignee.
	 * @param currentAssignee
	 *            Name of current assignee
	 * @param newAssignee
	 *            Name of user to be assigned
	 * @param processInstanceId
	 *            The Process Instance Id
	 * @param workItemId
	 *            The WorkItem of the process instance to be reassigned 
	 * @param changeOwner
	 *            Whether the new assignee becomes the  owner of the work item
	 * 
     * @return boolean a value indicating whether the work item was reassigned.
	 * @throws ModelException
	 *             This exception occurs if the active process instance is not found 
	 */
	public boolean reassign(String currentAssignee, String newAssignee,
			long processInstanceId, long workItemId, boolean changeOwner)
			throws ModelException
	{
                Log.println(2, "WFAdminSessionImpl.reassign");

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
			throw sof;
		}

		// If a string parameter has null value or is not valid, throw exception
		if (currentAssignee == null || newAssignee == null
				|| (newAssignee.indexOf(',') != -1))
		{
			ModelInternalException sof = new ModelInternalException(19508);
			Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
			throw sof;
		}

		// Check whether the length of the string paramer is okay
		if (newAssignee.length() > 64)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Assignee name");
			sof.setParam(1, newAssignee);
			sof.setParam(2, Integer.toString(64));

			Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
			throw sof;
		}
		if (currentAssignee.length() > 64)
		{
			ModelInternalException sof = new ModelInternalException(18043);
			sof.setParam(0, "Assignee name");
			sof.setParam(1, currentAssignee);
			sof.setParam(2, Integer.toString(64));

			Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
			throw sof;
		}

		try
		{
			if (currentAssignee.length() == 0)
			{
				ModelException sof = new ModelException(10041, "No current assignee specified");
				Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
				throw sof;
			}			
			else
			{
				ProcessInstance pi = WFObjectFactory.getProcessInstance(
						processInstanceId, this);
				if (pi == null)
				{
					ModelException sof = new ModelException(18812, "Process instance not found");
					Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
					throw sof;
				}
				WorkItem wi = WFObjectFactory.getWorkItem(workItemId, this);
				if (wi == null)
				{
					ModelException sof = new ModelException(10512, "WorkItem not found");
					Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
					throw sof;
				}
				else
				{
					boolean reassign=false;
					
					if ( _userName == null ) {
						ModelInternalException sof = new ModelInternalException(18807, "No user session found");

						Log.println(0, "WFAdminSessionImpl.reassign: "+sof.toString());
						throw sof;
					}

					// The comparison is exact and case-sensitive. If the work item has a different
					// assignee, nothing changes and false is returned, with no error.
					if ( currentAssignee.equals(wi.getAssignee()) )
					{
						// The server call receives the work item's node instance id, not the work
						// item id that was passed in.
						_userAgent.reassign(_context,
								wi.getAssignee(), newAssignee, pi.getId(),
								wi.getNodeInstanceId(), changeOwner);
						reassign=true;
					}
					return reassign ;		
				}
			}
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.reassign");
		}
	}
    
	/**
	 * Reset the LDAP user list cache.
	 * @throws ModelException
	 *             This exception occurs if there are problems accessing the
	 *             LDAP server
	 */
	public void resetLDAPUsersList() throws ModelException
	{
		Log.println(2, "WFAdminSessionImpl.resetLDAPUsersList");

		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.resetLDAPUsersList: "+sof.toString());
			throw sof;
		}

		try
		{
			_userAgent.resetLDAPUsersList();
		} catch (Exception ex) {
			throw methodFailed(ex, "WFAdminSessionImpl.resetLDAPUsersList");
		}
	}

	/**
	 * Reset the LDAP groups list cache.
	 * @throws ModelException
	 *             This exception occurs if there are problems accessing the
	 *             LDAP server
	 */
	public void resetLDAPGroupsList() throws ModelException
	{
		Log.println(2, "WFAdminSessionImpl.resetLDAPGroupsList");
		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");

			Log.println(0, "WFAdminSessionImpl.resetLDAPGroupsList: "+sof.toString());
			throw sof;
		}
		try
		{
			_userAgent.resetLDAPGroupsList();
		} catch (Exception ex) {
			throw methodFailed(ex, "WFAdminSessionImpl.resetLDAPGroupsList");
		}
	}
    
	/**
	 * Recover the events from a given server.
	 * 
	 * @param serverName  Server Name whose events are being recovered
	 * @throws ModelException
	 */
	public void recoverEvents(String serverName) throws ModelException
	{ 
		Log.println(2, "WFAdminSessionImpl.recoverEvents");
		
		try {
			// Null, empty and whitespace-only names are rejected; a valid name is sent with
			// surrounding whitespace trimmed.
			if (serverName == null || serverName.trim().length() == 0) {
				ModelException me = new ModelException(21039);
				me.setParam(0, "Server Name");
				me.setParam(1, serverName);
				throw me;
			}
			_userAgent.recoverEvents(serverName.trim());
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.recoverEvents");
		}
	}
  /**
     * Update the iFlow properties
     * 
   * @param iflowProp
	 * @throws ModelException
	 */
	public void updateIflowProperties(Properties iflowProp) throws ModelException
	{
		Log.println(2, "WFAdminSessionImpl.updateIflowProperties");
		if ( _userName == null ) {
			ModelInternalException sof = new ModelInternalException(18807, "No user session found");
			Log.println(0, "WFAdminSessionImpl.updateIflowProperties: "+sof.toString());
			throw sof;
		}	

		try {
			_userAgent.updateIflowProperty(iflowProp);
		} catch (Exception e) {
			throw methodFailed(e, "WFAdminSessionImpl.updateIflowProperties");
		}
	}
    
    /**
     * Migrates a list of processes to the given new Plan id.
     * 
     * @param instanceIds the array longs of Process Ids to migrate to the new plan
     * @param newDefinitionId the Id of the Plan to migrate to
     * @param markAsError if true, mark all existing activities as if they have had an error.
     * @return ProcessMigrationResult The accumulated result of the migration.
     * @throws ModelException
     */
    public ProcessMigrationResult migrateProcess(long[] instanceIds, long newDefinitionId, boolean markAsError) throws ModelException
    {
        if (instanceIds == null) {
            throw new ModelInternalException(19508);
        }
        // Check to see if the Plan exists - use this to get the state
        Plan newPlan = WFObjectFactory.getPlan(newDefinitionId,this);
        try{
			// Does this plan definition we are attempting to use pass a verify?
            String errMsg = _userAgent.validateProcessDefinition(((PlanImpl)newPlan).getMyStruct(), _context);
            // Any non-empty validation message fails the migration. Because this throw happens
            // inside the try, it is caught and rewrapped as 18828 with the message as its cause.
            if (errMsg.length() > 0){
                ModelException me =  new ModelException (18828L, errMsg);
                Log.println(0, "UserAgentImpl.piCommit: " + me);
                throw me;                
            }
        }catch(Exception e){
            ModelException me = new ModelException(18828, e);
            Log.println(0, "UserAgentImpl.piCommit: " + me);
            throw me;                
        }
        // Must be draft or published.
        int state = newPlan.getState();
        // Only states 0 and 1 are accepted; the error message names these draft and published.
        if (state != 0 && state != 1) {
            ModelException me = new ModelException(10236L," State of selected template id ("+newDefinitionId+") not draft or published.");
            Log.println(0,me);
            throw me;
        }

        // Reject Plans containing two different nodes with the same name and type.
        Node [] nds = newPlan.getNodes();
        // This compares every pair of nodes (n squared checks). Two distinct nodes with the same
        // name and type reject the whole plan before any instance is migrated.
        for ( int i=0; i< nds.length; i++){
            Node nd = nds[i];
            for ( int j=0 ; j<nds.length; j++){
                if (nd.getNodeId() != nds[j].getNodeId()){
                    if (nd.getName().equals(nds[j].getName()) && (nd.getType() == nds[j].getType()) ){
                        ModelException me = new ModelException(10234L," DuplicateActivityDefinition: " + nd.getName());
                        Log.println(0,me);
                        throw me;
                    }
                } // Else must be the same Node, don't worry about this.
            }
        }
        
        // The result object is passed into each migration and replaced by what it returns, so
        // results accumulate across all instances.
        ProcessMigrationResult pmr = new ProcessMigrationResultImpl();
        for (int i = 0; i< instanceIds.length ; i++){
            // A failure for one instance is swallowed entirely and is not recorded in the result,
            // so the returned result shows only the migrations that ran.
            try{ // We Catch everything here to prevent a failured migration from stopping the entire operation.
                // Get the process instance proxy and migrate that process.
                ProcessInstanceProxy piProxy = (ProcessInstanceProxy)getProcessInstance( instanceIds[i] );
                pmr = piProxy.migrateProcess(pmr, newDefinitionId , markAsError);
            }catch(Exception e){
                // Failure for this process is ignored; continue with the next one.
            }
        }
        return pmr;
    }

    
    
   
	/**
	 * Private method which takes an exception and returns it as a WFInternalException, 
	 * together with error information. Applicable only to module-wide generic  exceptions.
	 * @param e
	 *             The exception that occurred
	 * @param methodName
	 *             The name of the method that was running when the exception occurred
	 * @return The exception converted to a WFInternalException.
	 */
	
	private WFInternalException methodFailed(Exception e, String methodName)
	{
		// Every generic failure becomes code 10300 with the method name attached, and is logged
		// before it is returned to the caller to throw.
		WFInternalException wfie = new WFInternalException(e, 10300, methodName);

		Log.println(0, wfie.toString());

		return wfie;
	}
	
	public void syncUpWithRepository() throws ModelException{
		Log.println(2, "WFAdminSessionImpl.syncUpWithRepository ()");
		try {
			_userAgent.syncUpWithRepository();
		} catch (Exception e) {
			Log.printStack(0, e);
			// The full stack trace is logged, then the failure is reported as 22105.
			ModelException me = new ModelException(22105, e);
            Log.println(0, "WFAdminSessionImpl.syncUpWithRepository: " + me);
            throw me;                
		}	
	}
	private String refreshWIforProcess(long procInstId, String role, boolean ignoreActivityWithRoleScript) throws ModelException
	{
	    Log.println(2, "WFAdminSessionImpl.refreshWorkItemforProcess");
	    
	    ProcessInstance pi = WFObjectFactory.getProcessInstance(procInstId,this);
	    if ( pi==null )
	    {
	      ModelException sof = new ModelException(18812,"Process instance not found");
	      Log.println(0,"WFAdminSessionImpl.refreshWorkItemforProcess: "+sof.toString());
	      throw sof;
	    }
	    try
	      {
	        // A null role is passed by the single-process, whole-system and single-plan refreshes;
	        // only the group refresh passes a role name.
	        return _userAgent.refreshWIforProcess(pi.getId(), role, ignoreActivityWithRoleScript, _context);
	      }
	    catch (Exception e)
	      {
	    	Log.println(0,"WFAdminSessionImpl.refreshWorkItemforProcess: "+e);
	  	// Server-side IflowException failures are reported as WFServerException; all others as
	  	// WFInternalException 18350.
	  	if(e instanceof IflowException)
	    		throw new WFServerException(e);
	  	else
	    		throw new WFInternalException(18350, e);
	      }
	}
	
	 /**
     * Refresh the work item for the given process id.
     *
     * @param procInstId the id of the process for which work items need to be refreshed.
     * @param ignoreActivityWithRoleScript ignore the activities with permission scripts.
     *
     * @return the process id and an error if there were any or if the work item was 
     * 		   ignored(due to script) from being refreshed. 
     * @exception ModelException If an error occurs in Method execution.
     */    
    
    public String refreshWIforProcess(long procInstId, boolean ignoreActivityWithRoleScript)throws ModelException
    {
    	// Ids below 1 are rejected before any server call is made.
    	if(procInstId < 1) 
    	    throw new WFInternalException(18628, "Process instance id :" +procInstId);
        
    	try
    	{
    	    // The output has the shape <Processes><success/><failed/></Processes>, and each
    	    // process result is imported into one of those two lists.
    	    Document doc                = DOMUtils.createDocument("Processes");
    	    Element processesElm        = doc.getDocumentElement();
    	    Element sucessElm           = DOMUtils.createChildElement(doc, processesElm, "success");
    	    Element failElm             = DOMUtils.createChildElement(doc, processesElm, "failed");
    	    
    	    String xmlString    = refreshWIforProcess(procInstId, (String)null, ignoreActivityWithRoleScript);
    	    Document processDoc = DOMUtils.convertStringToDocument(xmlString);
    	    
    	    Element root        = processDoc.getDocumentElement();
    	    org.w3c.dom.Node elm = doc.importNode(root, true);
    	    // A result whose text contains "ignored" anywhere after its first character goes under
    	    // failed; everything else goes under success.
    	    if(xmlString.indexOf("ignored") > 0) 
    	        failElm.appendChild(elm);
    	    else
    	        sucessElm.appendChild(elm);
    	    
    	    return DOMUtils.convertDomToString(doc);
    	}
    	catch (Exception e)
    	{
    	    Log.println(0,"WFAdminSessionImpl.refreshWorkItemforProcess: "+e);
    	    if(e instanceof IflowException)
    	        throw new WFServerException(e);
    	    else
    	        throw new WFInternalException(18350, e);
    	}
    }		
	
	/**
     * Refresh the work items for all the processes in the system.
     *
     * @param ignoreActivityWithRoleScript ignore the activities with permission scripts.  
     * 		   
     * @return the list of process ids, and their individual work items refresh status 
     * 			and an error if there were any. 
     * @exception ModelException If an error occurs in Method execution.
     */    
    public String refreshWorkItems(boolean ignoreActivityWithRoleScript) throws ModelException
    {
        try
        {
            
            // get all the processes and process the work items refresh process for all the processes.
            long[] ids =    _userAgent.getAllProcessDefinitionIds();
            
            // create document output.
            Document doc            = DOMUtils.createDocument("Processes");
            Element processesElm    = doc.getDocumentElement();
            Element sucessElm       = DOMUtils.createChildElement(doc, processesElm, "success");
            Element failElm         = DOMUtils.createChildElement(doc, processesElm, "failed");
            
            // process the work items refresh process for all the processes.
            for(int i = 0; i < ids.length; i++)
            {
                refreshWIforPlan(ids[i], null, ignoreActivityWithRoleScript, doc, sucessElm, failElm);
            }
            
            return DOMUtils.convertDomToString(doc);
            
        }
        catch(Exception e)
        {
            Log.println(0, "WFAdminSessionImpl.refreshWorkItems: " + e);
            if(e instanceof IflowException)
                throw new WFServerException(e);
            else
                throw new WFInternalException(18350, e);
        }
    }
    
	 

    /**
     * Refresh the work items for the processes of all the plans which are currently active 
     * and have activities for the given group. 
     *
     * @param role the name of the group for which work items need to be refreshed.
     * @param ignoreActivityWithRoleScript ignore the activities with permission scripts.
     *     
     * @return the list of process ids and their work items refresh status for the given group. 
     * @exception ModelException If an error occurs in Method execution.
     */    
    public String refreshWIforGroup(String role, boolean ignoreActivityWithRoleScript) throws ModelException {
		// A null, empty or whitespace-only role is rejected with 22304 before any server call.
		if (role == null || (role != null && role.trim().length() == 0))
            throw new WFInternalException(22304);
        
        try
        {
            Document doc            = DOMUtils.createDocument("Processes");
            Element processesElm    = doc.getDocumentElement();
            Element sucessElm       = DOMUtils.createChildElement(doc, processesElm, "success");
            Element failElm         = DOMUtils.createChildElement(doc, processesElm, "failed");
            
            // process the work items refresh process for given role in all the activities.
            long[] ids =    _userAgent.getAllProcessDefinitionIds();
            
            for(int i = 0; i < ids.length; i++)
            {
                refreshWIforPlan(ids[i], role, ignoreActivityWithRoleScript, doc, sucessElm, failElm);
            }
            
            return DOMUtils.convertDomToString(doc);
        }
        catch(Exception e)
        {
        	// The stack trace goes to standard error in addition to the log.
        	e.printStackTrace();

            Log.println(0, "WFAdminSessionImpl.refreshWIforGroup: " + e);
            if(e instanceof IflowException)
                throw new WFServerException(e);
            else
                throw new WFInternalException(18350, e);
        }      
    }
        
    /**
     *Refresh the work items for the processes of the given plan. 
     *
     * @param planId the id of the plan for which work items need to be refreshed.
     * @param ignoreActivityWithRoleScript ignore the activities with permission scripts.
     * 
     * @return the list of process ids and their work items refresh status for the given plan. 
     * @exception ModelException If an error occurs in Method execution.
     */
    public String refreshWIforPlan(long planId, boolean ignoreActivityWithRoleScript) throws ModelException
    {
        
    	
        if(planId < 1) 
    	    throw new WFInternalException(18628, "Plan id :" +planId);
        
    	try
    	{
    	    
    	    Document doc                = DOMUtils.createDocument("Processes");
    	    Element processesElm        = doc.getDocumentElement();
    	    Element sucessElm           = DOMUtils.createChildElement(doc, processesElm, "success");
    	    Element failElm             = DOMUtils.createChildElement(doc, processesElm, "failed");
    	    
    	    refreshWIforPlan(planId, null, ignoreActivityWithRoleScript, doc,sucessElm,failElm);
    	    
    	    return DOMUtils.convertDomToString(doc);
    	}
    	catch (Exception e)
    	{
    	    Log.println(0,"WFAdminSessionImpl.refreshWIforPlan: "+e);
    	    if(e instanceof IflowException)
    	        throw new WFServerException(e);
    	    else
    	        throw new WFInternalException(18350, e);
    	}
    }		
    
	
	
	private void refreshWIforPlan(long planId, String role, boolean ignoreActivityWithRoleScript, Document doc, Element sucessElm, Element failElm) throws ModelException
	{
	    Log.println(2, "WFAdminSessionImpl.refreshWIforPlan");
	    
		try
		{
		    Plan pd = WFObjectFactory.getPlan(planId, this);
			if ( pd==null )
			{
				ModelException sof = new ModelException(18815, "Process definition not found");
				Log.println(0, "WFAdminSessionImpl.refreshWIforPlan: "+sof.toString());
				throw sof;
			}
			
			// Only active instances are refreshed. Each result is added straight into the caller's
			// document, so entries added before a failure stay in it, but the caller then discards
			// it.
			long[] ids = _userAgent.getActiveProcessInstancesForPlan(planId);
			
			if(ids.length > 0)
			{
			    for(int index = 0; index < ids.length; index ++)
			    {
				   	String xmlString    = refreshWIforProcess(ids[index], role, ignoreActivityWithRoleScript);
			    	Document processDoc = DOMUtils.convertStringToDocument(xmlString);
			    	Element root        = processDoc.getDocumentElement();
			    	org.w3c.dom.Node elm = doc.importNode(root, true);  
			    	
			    	
			    	if(xmlString.indexOf("ignored") > 0) 
			    		    failElm.appendChild(elm);
			    		else 
			    		    sucessElm.appendChild(elm);
			}
			}		
		}
		catch(Exception e) 
		{
			Log.println(0, "WFAdminSessionImpl.refreshWIforPlan: "+e);
		    if(e instanceof IflowException)
		    throw new WFServerException(e);
		    else
		    throw new WFInternalException(18350, e);
		}
	}

	
	public DataItem[] getOptimizedWorkListUDAs() throws ModelException
	{
		Log.println(2, "WFSessionImpl.getAllOptimizedWLUDA");
	
		try
		{

			if ( _userName == null ) {
				ModelException sof = new ModelException(18807, "No user session found");

				Log.println(0, "WFSessionImpl.getOptimizedWorkListUDAs: "+sof.toString());
				throw sof;
			}

			NameValueStruct[] nvs = _userAgent.getOptimizedUDAList();
			// One entry is created per name/value pair. Each type is converted from the server
			// form to the model form, and the value is the default for that type.
			DataItem[] dtList = new DataItem[nvs.length];

			for( int i=0; i<nvs.length; i++){
				dtList[i] = new DataItemImpl(nvs[i].name, 
				
DataItemRefImpl.convTypeServerToModel(nvs[i].ve.type),DataItemRefImpl.getDefaultValueForType(nvs[i].ve.type));
			}

			return dtList;

		}
		catch (Exception e)
		{
			WFInternalException wfie = new WFInternalException(18317, e);

			Log.println(0, "WFSessionImpl.getOptimizedWorkListUDAs: "+wfie.toString());

			throw wfie;
		}
	}
        
        public void replaceOptimizedWorkListUDA(String newUdaName, String oldUdaName, String type ) throws ModelException
	{
		Log.println(2, "WFSessionImpl.replaceOptimizedWorkListUDA");
	
                // This check runs before the session check.
                if (newUdaName == null || oldUdaName == null || type == null){
                    ModelException me = new ModelException(22506);
                    me.setParam(0, newUdaName);
                    me.setParam(1, "Parameter can not be null");
                    throw me;
                }
	
		try
		{

			if ( _userName == null ) {
				ModelException sof = new ModelException(18807, "No user session found");

				Log.println(0, "WFSessionImpl.replaceOptimizedWorkListUDA: "+sof.toString());
				throw sof;
			}

			// The type string is converted to the server form before the call; a failure there is
			// reported as 10050.
			_userAgent.replaceOptimizedUDA(newUdaName, oldUdaName, DataItemRefImpl.convTypeModelToServer(type));

		}
		catch (Exception e)
		{
			WFInternalException wfie = new WFInternalException(10050, e);

			Log.println(0, "WFSessionImpl.replaceOptimizedWorkListUDA: "+wfie.toString());

			throw wfie;
		}
	}


}

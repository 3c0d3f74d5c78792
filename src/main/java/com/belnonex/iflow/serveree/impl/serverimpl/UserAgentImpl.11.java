package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.wfapp.WFAppConstants;
import com.belnonex.iflow.common.wfapp.WFAppManifest;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.dmsadapter.intf.DmsSession;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.impl.serverimpl.DashboardKPIImpl;
import com.belnonex.iflow.server.intf.DashboardKPI;
import com.belnonex.iflow.server.wfapp.WFAppHandler;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.TriggerHandlerSR;
import com.belnonex.iflow.serveree.intf.UserAgent;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

/**
 * The session bean that manages user-agent state.
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization {	

	/** Name of the user */
	protected String userName;
	/** Contains the clientId when the session is created */
	public long clientId;
	/** The users Ejb hanlde */
	public Handle uaHandle = null;

	public boolean deleteMessagePosted = false;

	/** the debug log object for trace and logging */
	public DebugLog dLog;
	/** Table contains instances of all current ProcessInstances */
	public Hashtable piTable;
	/** Table containing instances of all PD check outs iflow cache*/
	public Hashtable pdTable;
	/** Table containing all currently held element iterators */
	public Hashtable iteratorTable;

	public transient DmsSession dmsIntf = null;
	public transient DirSession dirServiceSR = null;

	/** Vector of Iflow and AdminProperties to be returned to the user after context has changed  */
	protected Vector returnPropVect = new Vector();
	/** Whether to post the ua on transaction completion **/
	protected boolean bPost = false;
	/** The session context object */
	public SessionContext context;
	
	private transient DashboardKPI dashKPI = null;
	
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
			deleteMessagePosted = true;
			Object[] objKey = new Object[1];
			objKey[0] = context.getEJBObject().getHandle();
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
			String packageName = "I-BPM";
			if (DebugLog.TRACE_INF)
                dLog.prn("UserAgentImpl.getWFAppManifest");

			for (int i=0;i<planIDs.length;i++) {
				dLog.prn("UserAgentImpl.getWFAppManifest - plan id is " + planIDs[i]);
				manifest.addTemplateId(new Long(planIDs[i]));
				plan = getProcessDefinition(planIDs[i], clientContext);
				packageName += "_"+plan.label;
				plans.addElement(plan);
			}

			if((manifest.getPackageName() == null) || (manifest.getPackageName().trim().equals("")))
				manifest.setPackageName(packageName);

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
            InputStream in = wfAppHandler.getArchiveStrategy().getInputStream(new File(packageDMSPath), WFAppConstants.ARCHIVED_MANIFEST_FILE);
            manifest = WFAppManifest.convertFromXML(in);
            in.close();
            manifest.setWorkingDir(normalizePath(SystemEnvironment.vServerRoot) + File.separator + WFAppConstants.PACKAGE_FOLDER + File.separator + manifest.getPackageName());
            String classPath = wfAppHandler.importPackage(packageDMSPath);

            // delete the package file once it has been imported
            File packageFile = new File(packageDMSPath);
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

        	String dmsRoot = SystemEnvironment.vDMSRoot;        	
        	if (dmsRoot != null)
        	{
        		StringTokenizer st = new StringTokenizer(dmsRoot, ",");
        		String folderPath = null;
        		for(int i=0; st.hasMoreTokens();i++)
        		{
        			folderPath = st.nextToken().trim();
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
			return new DashboardKPIImpl(dbServiceSR);				
		} catch (Exception ex) {
			throw new ServerOperationFailed(ex);
		}
	}
    
	public long getActivityWaitTime(long actDefId) throws ServerOperationFailed {
		DbServiceSR dbServiceSR = null;
		try {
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

}

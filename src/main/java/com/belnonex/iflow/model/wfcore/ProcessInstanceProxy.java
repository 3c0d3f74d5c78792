/*
 * Client-side proxy for one workflow process instance that caches the instance's
 * ProcessInstanceStruct and sends reads, state changes and edits through a UserAgentProxy. Callers
 * get proxies from getProcInstProxy, which reuses them from procInstCache under an "id:context"
 * key. A loaded struct is also stored in piSharedStruct, so another proxy for the same instance
 * can take it instead of asking the server. Sequence ids from the server or from notifications
 * decide, via invalidateIfNecessary, when the local and shared copies are dropped. A structural
 * edit runs edit(), then mutators that change the local struct and a private process definition,
 * then commit() or cancel(). Enactment edits, multi-instance commits and definition migration
 * follow the same lock, change and commit or cancel pattern.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.common.ObjectCacheHolder;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.model.event.ProcessInstanceEvent;
import com.belnonex.iflow.model.event.ProcessInstanceListener;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.ProcessMigrationResult;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.dataobjects.WorkItemDetailStruct;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The class extends NtfxFilterer and also keeps a separate NtfxFilterer in _ntfxFilterer, which is
 * created lazily for listener support. Every public operation that reads or changes the cached
 * struct or the edit flags is synchronized on the proxy. The two static tables are reached through
 * the class and are shared by all proxies.
 */
public class ProcessInstanceProxy extends NtfxFilterer {

   /**
    * Id of the instance this proxy represents. It is part of the procInstCache key and is the
    * whole piSharedStruct key, and it is passed to every server call.
    */
   private long _processInstanceId;
   /**
    * Client context passed with server calls. checkSameContext can replace it, and destroy()
    * rebuilds the cache key from whatever value it holds at that time.
    */
   private String _clientContext;
   /**
    * True between a successful edit() and commit() or cancel(). AssureEditAndFetch requires it, so
    * every structural mutator throws 18313 outside it. migrateProcess also sets it while it holds
    * its own lock.
    */
   private boolean inEditMode;
   /**
    * Set by editForEnactment and cleared by commitEditForEnactment or cancelEditForEnactment.
    * edit(), editForEnactment and migrateProcess each refuse to start while either flag is set, so
    * the two edit kinds never overlap on one proxy.
    */
   private boolean inEnactmentEditMode;
   /**
    * True only while commitMulipleEdit runs. While it is set, commit() and commitEditForEnactment
    * build structConverter from the struct held before the commit.
    */
   private boolean inMultipleEditMode;
   /**
    * Built during a commit in multi-edit mode and used by multipleEditHelper to turn each other
    * instance's struct into an edit struct. If it is still null after the commit, no changes were
    * sent, and commitMulipleEdit returns early.
    */
   private StructerConverter structConverter;
   /**
    * Working state of the proxy. procInstStruct is the cached instance (null means not loaded). It
    * also holds the attachments list, queued activate and deactivate entries, the deleted and
    * modified id arrays, and the two "modified" flags that decide whether commit sends anything.
    */
   private ProcessEditStruct procEditStruct;
   /**
    * Ids of activity instances removed by deleteActivity during the current edit. commit() copies
    * them into procEditStruct.deletedActivityId, and the list is emptied after commit or cancel.
    */
   private Vector deletedActivityId;
   /**
    * Activity definition ids, not instance ids, collected by modifyActivity. commit() sends them
    * as procEditStruct.modifiedActivityId.
    */
   private Vector modifiedActivityId;
   /**
    * Arrow definition ids changed by modifyArrow. They are handed to StructerConverter for
    * multi-instance edits, and the list is cleared when edit() starts and after commit().
    */
   private Vector modifiedAroowId = new Vector();
   /**
    * Timer instance ids gathered during an edit. The vector is passed to the user agent's
    * timer-deletion helpers, and commit() sends its contents as procEditStruct.deletedTimerInstId.
    */
   private Vector deletedTimerInstId;
   /**
    * Ids of activity instances created by addActivity in the current edit. getActivityTimers
    * checks this list so it skips the server for those activities.
    */
   private Vector addActivityId;
   /**
    * Gateway for every server call. It is null only for proxies built by
    * makeArchivedProcessInstanceProxy, and checkSameContext can re-point its wrapped object.
    */
   private UserAgentProxy userAgentProxy;
   /**
    * Decoded dataset elements of the cached struct. Every path that replaces procInstStruct or its
    * dataSet.value sets it back to null, so the next getAllProcessDataSetElements decodes again.
    */
   private NameValueStruct[] udaVariableCache = null;
   /**
    * Sentinel sequence number. invalidateIfNecessary compares it for equality, so passing it
    * clears a loaded local struct and an existing shared entry whatever their sequence ids.
    * Mutating operations pass it after calling the server.
    */
   private int forceCacheUpdate = -100;

   /**
    * Private copy of the process definition, set by edit() and used by every structural mutator.
    * While it is non-null, getProcessDefinition returns it. commit(), cancel() and edit() failures
    * set it back to null.
    */
   private ProcessDefinitionProxy privateProcDefProx;

   //
   // procInstCache: proxies keyed by "instanceId:clientContext".
   // piSharedStruct: ObjectCacheHolders keyed by instance id, shared by all proxies.
   //
   public static Hashtable procInstCache = new Hashtable();
   public static Hashtable piSharedStruct = new Hashtable();
   /**
    * Head of the listener chain built by ProcessInstanceEventMulticaster. Null means no listeners,
    * and the change between null and non-null starts or stops notification filtering.
    */
   private ProcessInstanceListener _listeners;
   /**
    * Created by the first startListeningToNtfx call and set to null by stopListeningToNtfx.
    */
   private NtfxFilterer _ntfxFilterer;
   /**
    * Bounds used by adjustSize: once piSharedStruct holds more than MAX_NUMBER_OF_STRUCT holders
    * it is cut down to MIN_NUMBER_OF_STRUCT. For example, 101 entries lead to removing 101 - 50 =
    * 51 of them. Both fields are public and non-final, so they apply to all proxies.
    */
   public static int MAX_NUMBER_OF_STRUCT = 100;
   public static int MIN_NUMBER_OF_STRUCT = 50;

   /**
    * Builds a live proxy with no struct loaded. The struct is fetched lazily by the first read.
    * The proxy registers with the session as the SQ listener for this instance, so forward()
    * receives its notifications, and a failed lookup or registration is logged and thrown as
    * ModelException 10608.
    */
   private ProcessInstanceProxy(long processInstanceId, UserAgentProxy userAgent, String clientContext) throws ModelException {
       _processInstanceId = processInstanceId;
       userAgentProxy = userAgent;
       _clientContext = clientContext;
       inEditMode = false;
       inEnactmentEditMode = false;
       procEditStruct = new ProcessEditStruct();
       deletedActivityId = new Vector();
       modifiedActivityId = new Vector();
       deletedTimerInstId = new Vector();
       addActivityId = new Vector();
       privateProcDefProx = null;
       udaVariableCache = null;
       try {
           WFSessionImpl wfs = (WFSessionImpl)WFSessionImpl.lookupSession(userAgent);
               wfs.registerSQListener(_processInstanceId, this);
       } catch (Exception e) {
           ModelException me = new ModelException(10608, e);
           Log.println(0, me.getMessage());
           throw me;
       }
   }

   /**
    * Builds a proxy around a struct that is already loaded. It keeps no user agent and registers
    * no listener. Because procInstStruct is set, reads such as getAllDetails return the given
    * struct without a fetch.
    */
   private ProcessInstanceProxy(ProcessInstanceStruct pis, String clientContext) {
       _processInstanceId = pis.processInstanceId;
       userAgentProxy = null;
       _clientContext = clientContext;
       inEditMode = false;
       inEnactmentEditMode = false;
       procEditStruct = new ProcessEditStruct();
       procEditStruct.procInstStruct = pis;
       udaVariableCache = null;
       deletedActivityId = new Vector();
       modifiedActivityId = new Vector();
       deletedTimerInstId = new Vector();
       addActivityId = new Vector();
       privateProcDefProx = null;
   }
   
   /**
    * Caches the archived proxy under the same "id:context" key that getProcInstProxy uses. A proxy
    * already stored under that key, live or archived, is replaced.
    */
   public static synchronized ProcessInstanceProxy makeArchivedProcessInstanceProxy(ProcessInstanceStruct pis, String clientContext) {
       Log.println(2, "ProcessInstanceProxy.makeArchivedProcessInstanceProxy");
       ProcessInstanceProxy procInstProxy = new ProcessInstanceProxy(pis, clientContext);
       // Example: id 42 with context "web" gives "42:web". A null context becomes "42:null"
       // through string concatenation.
       String procInstIdKey = Long.toString(pis.processInstanceId) + ":" + clientContext;
       procInstCache.put(procInstIdKey, procInstProxy); 
       return procInstProxy;
   }

   /**
    * Class-synchronized factory that returns one proxy per instance and context. A cached proxy is
    * first re-bound to the caller's user agent and context. In both cases the server's current
    * sequence id is then used to drop stale cached data before the proxy is returned.
    */
   public static synchronized ProcessInstanceProxy getProcInstProxy(long processInstanceId, UserAgentProxy userAgent, String clientContext) throws ModelException {
       Log.println(2, "ProcessInstanceProxy.getProcInstProxy");
       String procInstIdKey = Long.toString(processInstanceId) + ":" +clientContext;
       
        
       ProcessInstanceProxy procInstProxy = 
           (ProcessInstanceProxy)procInstCache.get(procInstIdKey);
       if (procInstProxy == null) {
           procInstProxy = new ProcessInstanceProxy(processInstanceId, userAgent, clientContext);
           procInstCache.put(procInstIdKey, procInstProxy);
       } else {
           // The proxy may have been cached for a different wrapped agent object or context.
           // checkSameContext switches it over and drops its caches before it is reused.
           procInstProxy.checkSameContext(userAgent, clientContext);
       }
        
       try {
           // A failure to read the sequence id is only logged, so the proxy is still returned and
           // may keep an older struct.
           procInstProxy.invalidateIfNecessary(userAgent.piGetSeqId(processInstanceId));
       } catch (Exception e) {
           Log.println(0,
                       "ProcessInstanceProxy.getProcInstProxy: " + e);
       }
        
       return procInstProxy;
   }


   /**
    * Class-synchronized pass-through: the user agent decides how the proxy is obtained.
    */
   public static synchronized ProcessInstanceProxy getProcessInstanceHelper(UserAgentProxy userAgentProxy, long processInstanceId, String clientContext)  throws RemoteException, ServerOperationFailed {
       ProcessInstanceProxy pip = userAgentProxy.getProcessInstance(processInstanceId, clientContext);
       return pip;
   }

    /**
     * Class-synchronized pass-through to the user agent, which gets the proxy from a work-item
     * detail struct.
     */
    public static synchronized ProcessInstanceProxy getProcessInstanceFromWIDStructHelper(WorkItemDetailStruct widStruct, UserAgentProxy userAgentProxy, String context) throws WFServerException {
       ProcessInstanceProxy pip = userAgentProxy.getProcessInstanceFromWIDStruct(widStruct,userAgentProxy,context);
       return pip;
    }


   /**
    * Entry point for server notifications. Anything other than SQNotificationData is ignored. For
    * process-instance notifications about this instance, it drops stale data according to the
    * notification's sequence id and then fires a change event to the registered listeners.
    */
   public synchronized void forward(NotificationData nd) {
       Log.println(2, "ProcessInstanceProxy.forward");
       if (!(nd instanceof SQNotificationData))
         return;

       SQNotificationData sqnd = (SQNotificationData)nd;

       // The delete check runs before the object-type and instance-id checks. Any delete
       // notification that reaches this proxy therefore removes it from procInstCache, unregisters
       // it and drops the shared struct, and then processing continues with the filters below.
       if (sqnd.eventType == NotificationTypeEnum.Delete.value()) {
      	   destroy(); //remove proxy.
      	   piSharedStruct.remove(new Long(_processInstanceId));
       }

       if (sqnd.objectType != NotificationClassEnum.ProcessInstance.value())
         return;

       if (sqnd.procInstId != _processInstanceId)
         return;

       // Uses the sequence id carried by the notification. An id equal to or lower than the cached
       // struct's keeps the cache.
       invalidateIfNecessary(sqnd.sequenceId);

       try {
           // A new ProcessInstanceImpl wrapper is built for each notification. Session lookup or
           // wrapper construction errors are logged, and the event is not fired.
           ProcessInstanceImpl pi = new ProcessInstanceImpl(_processInstanceId, this,WFSessionImpl.lookupSession(userAgentProxy));
           ProcessInstanceEvent event = new ProcessInstanceEvent(2017, pi, 2);
           fireEvent(event);
       } catch (Exception e) {
           Log.println(0, "ProcessInstanceProxy.forward: " + e);
       }

   }

   /**
    * Unlike invalidateIfNecessary, this drops the local caches and the shared entry without
    * comparing sequence ids.
    */
   void invalidateCacheForNtfxEvent() {
       Log.println(2, "ProcessInstanceProxy.invalidateCacheForNtfxEvent");
       clearAllCaches();

       piSharedStruct.remove(new Long(_processInstanceId));
   }

   /**
    * Compares a sequence number with the cached copies and drops any that are older. Example:
    * cached sequenceId 5 and newSeqNo 7 clears the cache. newSeqNo 5 or 3 keeps it, and
    * forceCacheUpdate always clears it. With no struct loaded, the local part does nothing, but
    * the shared entry is still checked.
    */
   public void invalidateIfNecessary (int newSeqNo) {
        
       //
       // If the sequence id supplied is the "always invalidate" value (negative), or
       // if the previous value seen is lower, then the caches must be refreshed.
       //
       if ((procEditStruct.procInstStruct != null)
           && ((newSeqNo == forceCacheUpdate)
               || (newSeqNo > procEditStruct.procInstStruct.sequenceId)))
         {
             clearAllCaches();
         }
        
       //
       // Drop the shared struct as well if it is out of date.
       //
       synchronized (piSharedStruct) {
           // Locked on the table so the read and the removal happen as one step with respect to
           // other code that also locks piSharedStruct. After removal, the next fetchFromServer by
           // any proxy for this id goes to the server.
           ObjectCacheHolder hldr = (ObjectCacheHolder)piSharedStruct.get(new Long(_processInstanceId));

           ProcessInstanceStruct sharedpi = null;
           if (hldr != null) {
               sharedpi = hldr.getProcInstStruct();
           }
            
           if ((sharedpi != null) && ((newSeqNo == forceCacheUpdate)
                    || (newSeqNo > sharedpi.sequenceId)))
             {
                 piSharedStruct.remove(new Long(_processInstanceId));
             }
       }
   }

   /** If the current struct is also in the shared table, replace it with a copy to
       limit the risk of bugs changing the shared one (if only it were possible to
       write "const"...) */
   private void assureStructNotShared() throws Exception {
       // The struct is loaded first so there is something to compare with the shared holder.
       if (procEditStruct.procInstStruct == null) {
           fetchFromServer();
       }

       Long idkey = new Long(_processInstanceId);

       ProcessInstanceStruct sharedStruct = null;
       ObjectCacheHolder hldr = (ObjectCacheHolder)piSharedStruct.get(idkey);

       if (hldr != null) {
           sharedStruct = hldr.getProcInstStruct();
       }

       // The comparison is by reference. fetchFromServer stores the shared holder's own object in
       // procEditStruct, so without the clone, edits would change the copy that other proxies
       // read.
       if (procEditStruct.procInstStruct == sharedStruct) {
           procEditStruct.procInstStruct = procEditStruct.procInstStruct.cloneStruct();
           // The cached elements were decoded from the struct that was replaced, so they are
           // dropped and rebuilt from the clone when next read.
           udaVariableCache = null;
       }
   }

   /**
    * Forces the next read to fetch again and the next getAttachments to reload attachments from
    * the server. It also discards a pending dataset change by clearing dataSetModified.
    * processStructureModified, actDeactState and the id vectors are not touched.
    */
   private void clearAllCaches() {
       procEditStruct.procInstStruct = null;
       udaVariableCache = null;
       procEditStruct.attachments = null;
       procEditStruct.dataSetModified = false;
   }


   /**
    * Runs when a cached proxy is handed out again. Proxies without a user agent (archived ones)
    * are never re-bound.
    */
   private void checkSameContext(UserAgentProxy otherUserAgentProxy, String clientContext) {

       Log.println(2, "ProcessInstanceProxy.checkSameContext");

       //There can be a change in the userAgentProxy or
       //in the clientContext between this process instance
       //and the successive request for the same process
       //instance through the UserAgent
       if (userAgentProxy != null && ((userAgentProxy.getWrappedObject() != otherUserAgentProxy.getWrappedObject()) || (_clientContext == null ? clientContext != null : !_clientContext.equals(clientContext)))) {
           // Changes the wrapped object inside this proxy's own UserAgentProxy, so later calls go
           // through the caller's agent object.
           userAgentProxy.setWrappedObject(otherUserAgentProxy.getWrappedObject());
           _clientContext = clientContext;
           clearAllCaches();
      	   // Leaves structural edit mode locally only. No cancel call is made to the server here.
      	   inEditMode = false; //reset.
       }
   }

   /**
    * Loads the struct in three steps: keep the local one if present, else take the shared holder's
    * struct, else call piGetAllDetails. A server result is stored as a new shared holder after the
    * table is trimmed. Every failure, including one from adjustSize, is thrown as
    * ServerOperationFailed 10409.
    */
   private synchronized void fetchFromServer() throws RemoteException, ServerOperationFailed {

       Log.println(2, "ProcessInstanceProxy.fetchFromServer");

       try {

           if (null != procEditStruct.procInstStruct) {
               return ;
           }

           Long piId = new Long(_processInstanceId);

           procEditStruct.procInstStruct = null;
           ObjectCacheHolder hldr = (ObjectCacheHolder)piSharedStruct.get(piId);
           if (hldr != null) {
               // Takes the shared object itself, not a copy. This is why edit() and
               // editForEnactment call assureStructNotShared before changing anything.
               procEditStruct.procInstStruct = hldr.getProcInstStruct();
           }

           // Cleared on both paths, because the struct may now be a different object from the one
           // the cached elements came from.
           udaVariableCache = null;

           if (procEditStruct.procInstStruct != null) {
               return;
           }

           procEditStruct.procInstStruct =
               userAgentProxy.piGetAllDetails(_processInstanceId, _clientContext);
                
           //to shore up where number of instance goes well beyond MAX value.
           adjustSize(piSharedStruct);

           hldr = new ObjectCacheHolder(procEditStruct.procInstStruct, null);
           piSharedStruct.put(piId, hldr);

       } catch (Exception e) {
           ServerOperationFailed sof = new ServerOperationFailed(10409, e);
           Log.println(0, "ProcessInstanceProxy.fetchFromServer: " + e);
           throw sof;
       }
   }

   /**
    * Precondition check for every structural mutator: edit mode is required (18313), and the
    * struct is then loaded if it was cleared.
    */
   private void AssureEditAndFetch() throws RemoteException, ServerOperationFailed {
       Log.println(2, "ProcessInstanceProxy.AssureEditAndFetch");
       if (!inEditMode) {
           ServerOperationFailed sof = new ServerOperationFailed(18313);
           Log.println(0, "ProcessInstanceProxy.AssureEditAndFetch: " + sof);
           throw sof;
       }

       if (procEditStruct.procInstStruct == null)  {
           fetchFromServer();
       }
   }

   //
   // Returns the instance's process definition proxy, or a private copy of it
   // if it is not private already.
   //
   private final ProcessDefinitionProxy getPrivateProcessDefinition()
       throws RemoteException, ServerOperationFailed
   {
       // Errors from lookup or from makePrivateProxy are logged and thrown as
       // ServerOperationFailed 10002 with the instance id as parameter.
       Log.println(2, "ProcessInstanceProxy.getPrivateProcessDefinition");
       try {
           ProcessDefinitionProxy procDefProx = getProcessDefinition();
           if (procDefProx.isPrivate()) {
               return procDefProx;
           } else {
               ProcessDefinitionProxy proxy = procDefProx.makePrivateProxy();
               return proxy;
           }
       }
       catch (Exception ex) {
           ServerOperationFailed sof = new ServerOperationFailed(10002, ex, Long.toString(_processInstanceId));
           Log.println(0, "ProcessInstanceProxy.getPrivateProcessDefinition: " + ex);
           throw sof;
       }
   }

   /**
    * During a structural edit this returns the private copy, so readers see uncommitted definition
    * changes. Otherwise it loads the struct if needed and looks up the shared definition proxy by
    * the struct's processDefinitionId.
    */
   public synchronized ProcessDefinitionProxy getProcessDefinition()
       throws RemoteException, ServerOperationFailed
   {
       Log.println(2, "ProcessInstanceProxy.getProcessDefinition");
       if (privateProcDefProx != null) {
           return privateProcDefProx;
       } else {
           if (procEditStruct.procInstStruct == null) {
               fetchFromServer();
           }

           long processDefinitionId = procEditStruct.procInstStruct.processDefinitionId;

           return ProcessDefinitionProxy.getProxy(processDefinitionId, userAgentProxy, _clientContext);
       }
   }

   /**
    * Resolves the activity instance to its definition id and returns that definition's formPath
    * bytes. Because getProcessDefinition is used, an open edit reads from the private copy. Any
    * failure, including an unknown activity, becomes 10067.
    */
   public synchronized byte[] getFormsForActivityInstance(long activityInstId)
       throws RemoteException, ServerOperationFailed
   {
       Log.println(2, "ProcessInstanceProxy.getFormsForActivityInstance");
       try {
           ProcessDefinitionProxy procDefProx = getProcessDefinition();
           ActivityInstanceStruct ais = getActivity(activityInstId);
           ActivityDefinitionStruct ads =
               procDefProx.getActivityDefinition(ais.getActivityDefinitionId());
           return ads.formPath;
       } catch (Exception ex) {
           ServerOperationFailed sof = new ServerOperationFailed(10067, ex);
           Log.println(0, "ProcessInstanceProxy.getFormsForActivityInstance: " + ex);
           throw sof;
       }
   }

   /**
    * Always goes to the server. History is not cached and edit mode is not checked.
    */
   public synchronized ElementIteratorProxy getHistory()
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.getHistory");
       return userAgentProxy.piGetHistory(_processInstanceId, _clientContext);
   }


   /**
    * Needs an open edit. The definition is added to the private copy first, and its id links the
    * new instance. The instance gets a fresh id from the private copy, state 0, empty payloads,
    * and a dataset whose instanceId equals the activity instance id. It is then appended to the
    * activities array.
    */
   public synchronized ActivityInstanceStruct
       addActivity(ActivityDefinitionStruct activityDefinition)
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.addActivity");
       try {
           AssureEditAndFetch();
           long actDefId =
               privateProcDefProx.addActivityDefinition(activityDefinition, _clientContext);
           ActivityInstanceStruct activityInstance = new ActivityInstanceStruct();
           activityInstance.setActivityInstanceId(privateProcDefProx.getUniqueId());
           activityInstance.setActivityDefinitionId(actDefId);
           activityInstance.setProcessInstanceId(_processInstanceId);
           activityInstance.setState(0);
           activityInstance.setAttachments(new byte[0]);
           activityInstance.setPrivateData(new byte[0]);
           activityInstance.setDataSet(new DataSetInstanceStruct());
           activityInstance.getDataSet().value =  new byte[0];
           activityInstance.setCustomFields(new NameValueStruct[0]);
           activityInstance.setTimers(new TimerInstanceStruct[0]);
           activityInstance.getDataSet().instanceId = activityInstance.getActivityInstanceId();
           activityInstance.setActivityLabel(activityDefinition.label);
           activityInstance.setTypeId(activityDefinition.activityTypeId);

           // The array is rebuilt one longer. Example: with 3 activities a new array of 4 is built
           // and the new activity goes to index 3.
           int len = procEditStruct.procInstStruct.activities.length;
           ActivityInstanceStruct[] actInstStruct = new ActivityInstanceStruct[len+1];
           for (int i=0; i<len; i++) {
               actInstStruct[i] = procEditStruct.procInstStruct.activities[i];
           }
           actInstStruct[len] = activityInstance;
           procEditStruct.procInstStruct.activities = actInstStruct;

           // Recorded so getActivityTimers returns null for this activity until commit or cancel
           // clears the list.
           addActivityId.addElement(new Long(activityInstance.getActivityInstanceId()));

           procEditStruct.processStructureModified = true;
           return activityInstance;
       }  catch (Exception ex) {
           ServerOperationFailed sof = new ServerOperationFailed(10014, ex);
           Log.println(0, "ProcessInstanceProxy.addActivity: " + ex);
           throw sof;
       }
   }

   /**
    * Needs an open edit. It removes the activity's definition from the private copy, every arrow
    * that starts or ends at the activity, and the activity itself. The id is recorded for commit.
    * The ServerOperationFailed errors thrown inside the try, 10028 for an empty list and 10057 for
    * an unknown id, are caught below and rethrown wrapped as 10057.
    */
   public synchronized void deleteActivity(long activityInstanceId)
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.deleteActivity");
       try {
           AssureEditAndFetch();
        
           int len = procEditStruct.procInstStruct.activities.length;
           if (0 == len) {
               ServerOperationFailed sof = new ServerOperationFailed(10028);
               Log.println(0, "ProcessInstanceProxy.deleteActivity: " + sof);
               throw sof;
           }

           int pos = -1;
           for (int i=0; i<len; i++) {
               if (activityInstanceId ==
                   procEditStruct.procInstStruct.activities[i].getActivityInstanceId()) {
                   pos = i;
                   break;
               }
           }
           if (pos == -1) {
               ServerOperationFailed sof4 = new ServerOperationFailed(10057);
               throw sof4;
           }

           // The lookup is repeated only to get the definition id of the activity found at pos.
           ActivityInstanceStruct activityInstance =
               getActivity(activityInstanceId);
           privateProcDefProx.deleteActivityDefinition(
               activityInstance.getActivityDefinitionId(), _clientContext);

           int arrowLen = procEditStruct.procInstStruct.arrows.length;
           // deleteArrow replaces the arrows array with a shorter one, so i-- and a new length
           // read keep the loop on the entry that moved into slot i. Example: arrows [a,b,c] with
           // b connected: at i=1, b is deleted, giving [a,c], and c is checked next at i=1.
           for (int i=0; i<arrowLen; i++) {
               ArrowInstanceStruct ais =
                   procEditStruct.procInstStruct.arrows[i];
               if ((ais.srcActivityInstanceId == activityInstanceId) ||
                   (ais.targetActivityInstanceId == activityInstanceId)) {
                   deleteArrow(ais.arrowInstanceId);
                   i--;
                   arrowLen = procEditStruct.procInstStruct.arrows.length;
               }
           }
        
           ActivityInstanceStruct[] actInstStruct =
               new ActivityInstanceStruct[len-1];
           // Copies every element except pos. Example: len 4, pos 1 moves indices 0, 2 and 3 to 0,
           // 1 and 2.
           for (int i=0; i<pos; i++)
             actInstStruct[i] = procEditStruct.procInstStruct.activities[i];

           for (int i=pos+1; i<len; i++) {
               actInstStruct[i-1] =
                   procEditStruct.procInstStruct.activities[i];
           }
           procEditStruct.procInstStruct.activities = actInstStruct;

           deletedActivityId.addElement(new Long(activityInstanceId));

           procEditStruct.processStructureModified = true;

       } catch (Exception ex) {
           ServerOperationFailed sof = new ServerOperationFailed(10057, ex);
           Log.println(0, "ProcessInstanceProxy.deleteActivity: " + ex);
           throw sof;
       }
   }

   /**
    * Needs an open edit. Only the private definition copy changes; the instance struct is left as
    * it is. The definition id is recorded, and commit sends it as modifiedActivityId. Failures
    * become 10058.
    */
   public synchronized void modifyActivity(ActivityDefinitionStruct activityDefinition)
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.modifyActivity");
       try {
           AssureEditAndFetch();
           privateProcDefProx.modifyActivityDefinition(activityDefinition, _clientContext);
           modifiedActivityId.addElement(new Long(activityDefinition.activityDefinitionId));

           procEditStruct.processStructureModified = true;
       } catch (Exception ex) {
           ServerOperationFailed sof = new ServerOperationFailed(10058, ex);
           Log.println(0, "ProcessInstanceProxy.modifyActivity: " + sof);
           throw sof;
       }
   }

   /**
    * Linear search of the cached activities by instance id. The element returned is the array
    * entry itself, so changes a caller makes to it show in the cached struct. An unknown id throws
    * 10221 with the id as parameter 0.
    */
   public synchronized ActivityInstanceStruct
       getActivity(long activityID) throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.getActivity");


       if (procEditStruct.procInstStruct == null)  {
           fetchFromServer();
       }

       int len = procEditStruct.procInstStruct.activities.length;
       for (int i=0; i<len; i++) {
           ActivityInstanceStruct actInstStruct = 
               procEditStruct.procInstStruct.activities[i];
           if (actInstStruct.getActivityInstanceId() == activityID) {
               return actInstStruct;
           }
       }

       ServerOperationFailed sof2 = new ServerOperationFailed(10221);
       sof2.setParam(0, Long.toString(activityID));
       Log.println(0, "ProcessInstanceProxy.getActivity: " + sof2);
       throw sof2;
   }

   /**
    * Needs an open edit. The arrow's source and target definition ids are resolved to instance ids
    * by scanning the activities. If several activities share a definition id, the later match
    * overwrites the earlier one. The definition is added to the private copy, and the new arrow
    * instance is appended with a fresh id.
    */
   public synchronized ArrowInstanceStruct
       addArrow(ArrowDefinitionStruct arrowDefinition)
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.addArrow");
       try {
           AssureEditAndFetch();

           boolean foundTargetActivity = false;
           boolean foundSourceActivity = false;
           ArrowInstanceStruct arrowInstance =
               new ArrowInstanceStruct();

           int len = procEditStruct.procInstStruct.activities.length;
           for (int i=0; i<len; i++) {
               ActivityInstanceStruct ais =
                   procEditStruct.procInstStruct.activities[i];
               if (ais.getActivityDefinitionId() == arrowDefinition.srcActivityDefinitionId) {
                   arrowInstance.srcActivityInstanceId = ais.getActivityInstanceId();
                   foundSourceActivity = true;
               }
               if (ais.getActivityDefinitionId() == arrowDefinition.targetActivityDefinitionId) {
                   arrowInstance.targetActivityInstanceId = ais.getActivityInstanceId();
                   foundTargetActivity = true;
               }
           }
           // Both ends must exist before anything is added to the private definition, so a failed
           // lookup leaves the definition unchanged.
           if (!foundSourceActivity) {
               ServerOperationFailed sof5 = new ServerOperationFailed(10059);
               sof5.setParam(0, Long.toString(arrowDefinition.srcActivityDefinitionId));
               throw sof5;
           }
           if (!foundTargetActivity) {
               ServerOperationFailed sof6 = new ServerOperationFailed(10059);
               sof6.setParam(0, Long.toString(arrowDefinition.targetActivityDefinitionId));
               throw sof6;
           }
           long arwDefId = privateProcDefProx.addArrowDefinition(arrowDefinition, _clientContext);
           arrowInstance.arrowInstanceId = privateProcDefProx.getUniqueId();
           arrowInstance.arrowDefinitionId = arwDefId;
           arrowInstance.processInstanceId = _processInstanceId;
           arrowInstance.label = arrowDefinition.label;
           int arrowlen = procEditStruct.procInstStruct.arrows.length;
           ArrowInstanceStruct[] ais = new ArrowInstanceStruct[arrowlen+1];
           for (int i=0; i<arrowlen; i++) {
               ais[i] = procEditStruct.procInstStruct.arrows[i];
           }
           ais[arrowlen] = arrowInstance;
           procEditStruct.procInstStruct.arrows = ais;

           procEditStruct.processStructureModified = true;

           return arrowInstance;
       }
       catch (Exception ex) {
           // Every failure, including the two above, is rethrown as 10059 with the message only,
           // so the original exception is not attached as a cause.
           ServerOperationFailed sof = new ServerOperationFailed(10059, ex.getMessage());
           Log.println(0, "ProcessInstanceProxy.addArrow: " + ex);
           throw sof;
       }
   }

   /**
    * Needs an open edit. The arrow is located by instance id, its definition is removed from the
    * private copy, and the arrows array is rebuilt without it. Nothing goes into an id vector; the
    * shorter array and processStructureModified carry the change to commit. A missing id throws
    * 10016 (id in parameter 1), rethrown as 10061.
    */
   public synchronized void deleteArrow(long arrowInstanceId)
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.deleteArrow");
       try {
           AssureEditAndFetch();

           long arrowDefId=-1;
           int len = procEditStruct.procInstStruct.arrows.length;
           int pos = -1;
           for (int i=0; i<len; i++) {
               if (arrowInstanceId ==
                   procEditStruct.procInstStruct.arrows[i].arrowInstanceId) {
                   arrowDefId = procEditStruct.procInstStruct.arrows[i].arrowDefinitionId;
                   pos = i;
                   break;
               }
           }
           if (pos == -1) {
               ServerOperationFailed sof4 = new ServerOperationFailed(10016);
               sof4.setParam(1, arrowInstanceId);
               throw sof4;
           }
           privateProcDefProx.deleteArrowDefinition(arrowDefId, _clientContext);

           ArrowInstanceStruct[] arrowInstStruct =
               new ArrowInstanceStruct[len-1];
           for (int i=0; i<pos; i++) {
               arrowInstStruct[i] = procEditStruct.procInstStruct.arrows[i];
           }
           for (int i=pos+1; i<len; i++) {
               arrowInstStruct[i-1] = procEditStruct.procInstStruct.arrows[i];
           }
           procEditStruct.procInstStruct.arrows = arrowInstStruct;

           procEditStruct.processStructureModified = true;
       } catch (Exception ex) {
           ServerOperationFailed sof5 = new ServerOperationFailed(10061, ex);
           Log.println(0, "ProcessInstanceProxy.deleteArrow: " + sof5);
           throw sof5;
       }
   }

   /**
    * Needs an open edit. The first arrow instance whose definition id matches is updated, and its
    * ends are re-resolved from the new source and target definition ids. If the arrow is missing,
    * 10016 is thrown; if an end is missing, 10202 is thrown. Both are rethrown as 10063.
    */
   public synchronized void modifyArrow(ArrowDefinitionStruct arrowDefinition)
       throws RemoteException, ServerOperationFailed
   {

       Log.println(2, "ProcessInstanceProxy.modifyArrow");
       try {
           AssureEditAndFetch();

           ArrowInstanceStruct arrowInst = null, tmpArrowInst = null;
           int arrLen = procEditStruct.procInstStruct.arrows.length;
           for (int i=0; i<arrLen; i++) {
               tmpArrowInst = procEditStruct.procInstStruct.arrows[i];
               if (tmpArrowInst.arrowDefinitionId == arrowDefinition.arrowDefinitionId) {
                   arrowInst = tmpArrowInst;
                   break;
               }
           }
           if (arrowInst == null) {
               ServerOperationFailed sof = new ServerOperationFailed(10016);
               Log.println(0, "ProcessInstanceProxy.modifyArrow: " + sof);
               throw sof;
           }

           boolean foundSourceActivity = false, foundTargetActivity = false;
           ActivityInstanceStruct ais = null;
           long srcActInstId = -1, targetActInstId = -1;
           int actLen = procEditStruct.procInstStruct.activities.length;
           for (int j=0; j<actLen; j++) {
               ais = procEditStruct.procInstStruct.activities[j];
               if (ais.getActivityDefinitionId() ==
                   arrowDefinition.srcActivityDefinitionId) {
                   srcActInstId = ais.getActivityInstanceId();
                   foundSourceActivity = true;
               }
               if (ais.getActivityDefinitionId() ==
                   arrowDefinition.targetActivityDefinitionId) {
                   targetActInstId = ais.getActivityInstanceId();
                   foundTargetActivity = true;
               }
           }

           if (!foundSourceActivity || !foundTargetActivity) {
               ServerOperationFailed sof2 = new ServerOperationFailed(10202);
               sof2.setParam(0, Long.toString(arrowDefinition.arrowDefinitionId));
               Log.println(0, "ProcessInstanceProxy.modifyArrow: " + sof2);
               throw sof2;
           } else {
               //
               // The arrow instance id is kept; only the label and the
               // source and target activity instances are updated.
               //
               privateProcDefProx.modifyArrowDefinition(arrowDefinition, _clientContext);
               arrowInst.label = arrowDefinition.label;
               arrowInst.srcActivityInstanceId = srcActInstId;
               arrowInst.targetActivityInstanceId = targetActInstId;
                
               // StructerConverter uses these definition ids when the edit is later applied to
               // other instances.
               modifiedAroowId.add(new Long(arrowInst.arrowDefinitionId));

               procEditStruct.processStructureModified = true;
           }
       } catch (Exception ex) {

           ServerOperationFailed sof = new ServerOperationFailed(10063, ex);
           Log.println(0, "ProcessInstanceProxy.modifyArrow:aaaaaa " + sof);
           throw sof;
       }
   }

   /**
    * Starts a structural edit. The steps run in this order: refuse if any edit is open, get a
    * private definition, lock on the server through comboEdit, drop stale caches using the
    * returned sequence number, and clone the struct if it is shared. The flag is set last, so any
    * failure leaves the proxy outside edit mode.
    */
   public synchronized void edit() throws RemoteException, ServerOperationFailed {


       Log.println(2, "ProcessInstanceProxy.edit");

       boolean piLocked = false;

       try {

           if (inEditMode || inEnactmentEditMode) {
               ServerOperationFailed sof =
                   new ServerOperationFailed(18320);
               sof.setParam(0, _processInstanceId);
               throw sof;
           }

           privateProcDefProx = getPrivateProcessDefinition();
           // Arrow changes from an earlier edit must not reach a StructerConverter built for this
           // one.
           modifiedAroowId.clear();
           int newSeqNo = privateProcDefProx.comboEdit(_processInstanceId, _clientContext);
           // From here on a failure must release the server lock, which the catch does through
           // comboCancel.
           piLocked = true;
           invalidateIfNecessary(newSeqNo);
           assureStructNotShared();

           inEditMode = true;

       } catch (Exception ex) {

           if (piLocked) {
               try {
                   privateProcDefProx.comboCancel(_processInstanceId, _clientContext);
               } catch (Exception e) {
                   Log.println(0, "ProcessInstanceProxy.edit: " + ex);
               }
           }

           privateProcDefProx = null;

           // After a failed edit start, the shared copy is also dropped, so the next read comes
           // from the server.
           piSharedStruct.remove(new Long(_processInstanceId));

           ServerOperationFailed sof =
               new ServerOperationFailed(10072, ex.getMessage());
           Log.println(0, "ProcessInstanceProxy.edit: " + sof);
           throw sof;

       }
   }

   /**
    * Finishes a structural edit. It turns the collected id vectors into arrays on procEditStruct
    * and sends everything with comboCommit if the structure or data changed; otherwise it releases
    * the lock with comboCancel. On success the server's new struct becomes the shared copy and
    * local edit state is reset. On any failure it cancels, leaves edit mode, drops the local
    * struct and throws 18315.
    */
   public synchronized void commit() throws RemoteException, ServerOperationFailed {

       Log.println(2, "ProcessInstanceProxy.commit");

       try {
        
           if (!inEditMode) {
               ServerOperationFailed sof = new ServerOperationFailed(18313);
               sof.setParam(0, _processInstanceId);
               Log.println(0, "ProcessInstanceProxy.commit: " + sof);
               throw sof;
           }
           // Example: deletedActivityId holding 7 and 9 becomes {7, 9}. The same copy is done
           // below for modified activity and deleted timer ids.
           long delAct[] = new long[deletedActivityId.size()];
           Enumeration sElements = deletedActivityId.elements();
           int i=0;
           while (sElements.hasMoreElements()) {
               delAct[i++] = ((Long)sElements.nextElement()).longValue();
           }
           procEditStruct.deletedActivityId = delAct;

           long modAct[] = new long[modifiedActivityId.size()];
           sElements = modifiedActivityId.elements();
           i=0;
           while (sElements.hasMoreElements()) {
               modAct[i++] = ((Long)sElements.nextElement()).longValue();
           }

           procEditStruct.modifiedActivityId = modAct;
           long delTimeInst[] = new long[deletedTimerInstId.size()];
           sElements = deletedTimerInstId.elements();
           i=0;
           while (sElements.hasMoreElements()) {
               delTimeInst[i++] = ((Long)sElements.nextElement()).longValue();
           }
           procEditStruct.deletedTimerInstId = delTimeInst;

           // Changes made through the private definition count as structural even if no mutator
           // here set the flag.
           if (privateProcDefProx.isModified())
               procEditStruct.processStructureModified = true;

           if (procEditStruct.processStructureModified
               || procEditStruct.dataSetModified) {

               ProcessInstanceStruct newPIStruct =
                   privateProcDefProx.comboCommit(_processInstanceId, procEditStruct, _clientContext);

               // The converter must see the instance as it was before this commit, so it is built
               // from a clone of the current shared holder before that holder is replaced below.
               if(inMultipleEditMode) {
                   ObjectCacheHolder oldHldr = (ObjectCacheHolder)piSharedStruct.get(new Long(_processInstanceId));
                   ProcessInstanceStruct oldPis = oldHldr.getProcInstStruct().cloneStruct();
                   structConverter = new StructerConverter(procEditStruct, oldPis, privateProcDefProx, userAgentProxy, modifiedAroowId);
               }

               //to shore up where number of instance goes well beyond MAX value.
               adjustSize(piSharedStruct);

               ObjectCacheHolder hldr = new ObjectCacheHolder(newPIStruct, null);
               piSharedStruct.put(new Long(_processInstanceId), hldr);
                
           } else {

               privateProcDefProx.comboCancel(_processInstanceId, _clientContext);
           }
            
           modifiedAroowId.clear();
            
           // The local copy is the pre-commit struct. Clearing it makes the next read take the new
           // shared struct stored above.
           clearAllCaches();

           deletedActivityId.removeAllElements();
           modifiedActivityId.removeAllElements();
           deletedTimerInstId.removeAllElements();
           addActivityId.removeAllElements();

           procEditStruct.processStructureModified = false;
           procEditStruct.dataSetModified = false;
           // Queued activate, deactivate and reset entries were sent with the commit or discarded
           // by the cancel, so the next edit starts with none.
           procEditStruct.actDeactState = new ActDeactStateStruct[0];
           inEditMode = false;
           privateProcDefProx = null;

       } catch (Exception e) {

           Log.println(0, "ProcessInstanceProxy.commit: " + _processInstanceId + ", clientContext:" + _clientContext + ": " + e);

           try {
               privateProcDefProx.comboCancel(_processInstanceId, _clientContext);
           } catch (Exception ex) {
               Log.println(0, "ProcessInstanceProxy.commit: " + ex);
           }

           inEditMode = false;
           privateProcDefProx = null;
           procEditStruct.procInstStruct = null;
           
           ServerOperationFailed sof = new ServerOperationFailed(18315, e);
           Log.println(0, "ProcessInstanceProxy.commit: " + sof);
           throw sof;
       }
   }


   /**
    * Releases the structural edit lock and discards all local changes. comboCancel runs first; if
    * it throws, none of the resets below happen and inEditMode stays true.
    */
   public synchronized void cancel() throws RemoteException, ServerOperationFailed {

       Log.println(2, "ProcessInstanceProxy.cancel");
       if (!inEditMode) {
           ServerOperationFailed sof = new ServerOperationFailed(18313);
           sof.setParam(0, _processInstanceId);
           Log.println(0, "ProcessInstanceProxy.cancel: " + sof);
           throw sof;
       }

       privateProcDefProx.comboCancel(_processInstanceId, _clientContext);

       clearAllCaches();

       deletedActivityId.removeAllElements();
       modifiedActivityId.removeAllElements();
       deletedTimerInstId.removeAllElements();
       addActivityId.removeAllElements();

       procEditStruct.actDeactState = new ActDeactStateStruct[0];
       procEditStruct.processStructureModified = false;
       procEditStruct.dataSetModified = false;

       privateProcDefProx = null;
       inEditMode = false;
   }
    
   /**
    * Commits the open edit of either kind and then applies the same change to other instances. The
    * result first records whether data or structure was modified, because the commit resets those
    * flags. If the commit produced no converter, only those flags are returned. Without an open
    * edit it throws 18313.
    */
   public ProcessMigrationResult commitMulipleEdit(long[] processInstanceIds, boolean markAsError) throws RemoteException, ServerOperationFailed
   {
       Log.println(2, "ProcessInstanceProxy.commitMulipleEdit");
       inMultipleEditMode = true;
       structConverter = null;
       ProcessMigrationResultImpl prmrImpl = new ProcessMigrationResultImpl();
       if(procEditStruct.dataSetModified)
       {
           prmrImpl.setDataSetmodified(true);
       }
       else
       {
           prmrImpl.setDataSetmodified(false);
       }

       if(procEditStruct.processStructureModified)
       {
           prmrImpl.setStructuremodified(true);
       }
       else
       {
           prmrImpl.setStructuremodified(false);
       }
       try {
       if (inEditMode) 
       {
           commit();
           // structConverter is null when commit took the comboCancel path because nothing had
           // changed.
           if (structConverter == null)
           {
               return prmrImpl;
           }
       }
       else if (inEnactmentEditMode) 
       {
           commitEditForEnactment();
           // commitEditForEnactment builds the converter only when dataSetModified was set, so an
           // unchanged enactment edit ends here.
           if (structConverter == null) 
           {
               return prmrImpl;
           }
       }
       else 
       {
           ServerOperationFailed sof =
               new ServerOperationFailed(18313);
           sof.setParam(0, _processInstanceId);
           Log.println(0, "ProcessInstanceProxy.commitMulipleEdit: " + sof);
           throw sof;

       }        
       } finally {
           // later commits of this proxy are single edits again
           inMultipleEditMode = false;
       }

       // Runs after the finally block has cleared inMultipleEditMode, using the converter built
       // during the commit.
       multipleEditHelper(processInstanceIds, markAsError, prmrImpl);
       return prmrImpl;
   }
    
   /**
    * Applies the converted edit to each target instance independently, so one failure does not
    * stop the loop. An empty or null id array means every instance of the edited definition, as
    * listed by the server. Each success becomes the new shared struct for that id, and each
    * failure is recorded with ModelException 18315.
    */
   private void multipleEditHelper(long[] processInstanceIds, boolean markAsError, ProcessMigrationResultImpl prmrImpl) throws RemoteException, ServerOperationFailed
   {
       Log.println(2, "ProcessInstanceProxy.multipleEditHelper");
       long[] ids = null;
       if(processInstanceIds != null && processInstanceIds.length > 0)
       {
           ids = processInstanceIds;
       }
       else
       {
           ids = userAgentProxy.getProcInstsIdsForProcDef(procEditStruct.procDefStruct.processDefinitionId, _clientContext);
       }
        
       if(ids != null && ids.length > 0)
       {
           for (int i = 0; i < ids.length; i++) {
               ProcessInstanceStruct pis = null;
               long procId = ids[i];
                
               try
               {
                   pis = userAgentProxy.piGetAllDetails(ids[i], _clientContext);
                   // Each instance's current struct, fetched fresh from the server, is converted
                   // using the edit captured by structConverter.
                   ProcessEditStruct peds = structConverter.getProcessEditStuct(pis);
                   ProcessInstanceStruct npis = userAgentProxy.piCommitForMulipleEdit(procId, peds, _clientContext);

                   //to shore up where number of instance goes well beyond MAX value.
                   adjustSize(piSharedStruct);

                   ObjectCacheHolder hldr = new ObjectCacheHolder(npis, null);
                   piSharedStruct.put(new Long(procId), hldr);

                   prmrImpl.addProcess(npis, true, null);
               }
               catch (Exception e)
               {

                   ModelException me = new ModelException(18315, e);
                   // If piGetAllDetails itself failed, pis is still null, and the result records a
                   // null struct for this id.
                   ProcessInstanceStruct epis = pis;
                   // With markAsError, the server marks the failed instance and that struct is
                   // cached and reported instead of the fetched one. If marking also fails, its
                   // text goes into parameter 1 of the reported exception.
                   if(markAsError)
                   {
                       try {

                           epis = userAgentProxy.markProcessAsError(procId,
                                                                    "reason: " + me.getMessage(), _clientContext);

                           //to shore up where number of instance goes well beyond MAX value.
                           adjustSize(piSharedStruct);

                           ObjectCacheHolder hldr = new ObjectCacheHolder(epis, null);
                           piSharedStruct.put(new Long(procId), hldr);

                       } catch (Exception e1) {
                           me.setParam(1, e1.toString());
                       }
                   }

                   prmrImpl.addProcess(epis, false, me);
               }
                
           }
       }
        
   }

   /**
    * Moves this instance to another definition and records the outcome in prmr. Failures are
    * reported as entries in the result, not thrown. The instance is locked with piEdit, checked,
    * converted with StructerConverter, and committed only if every activity in state 3 is still in
    * state 3 afterwards, unless markAsError is set. The finally block releases the lock when
    * inEditMode is still set.
    */
   public synchronized ProcessMigrationResult migrateProcess(ProcessMigrationResult prmr, long newDefinitionId, boolean markAsError) throws RemoteException, ServerOperationFailed
   {
       Log.println(2, "ProcessInstanceProxy.migrateProcess()");
       ProcessMigrationResultImpl prmrImpl = (ProcessMigrationResultImpl) prmr;
       try {

           if (inEditMode || inEnactmentEditMode) {
               ServerOperationFailed sof =
                   new ServerOperationFailed(18320);
               sof.setParam(0, _processInstanceId);
               throw sof;
           }

           // Sets inEditMode without a private definition, so getProcessDefinition below still
           // returns the instance's shared definition proxy.
           int latestSeqId = userAgentProxy.piEdit(_processInstanceId, _clientContext, false);
           invalidateIfNecessary(latestSeqId);
           inEditMode = true;
       } catch (Exception e) {
           ModelException me = new ModelException(e);
           // A lock failure is reported as a failed entry with the instance's current details.
           prmrImpl.addProcess(getAllDetails(), false, me);
           return prmrImpl;
       }



       try {
           ProcessInstanceStruct pis = getAllDetails();
            
           //nothing to migrate if the definition id is unchanged
           if (pis == null) return prmr;
           if (pis.processDefinitionId == newDefinitionId)
           {
               prmrImpl.addProcess(pis, true, null);
               return prmrImpl;
           }

             // Null means no activity is in state 3, which is reported below as 10237.
             long[] actIds = getRunningActivityIds(pis);
             long consumerId  = -1;
             String duplicateActivityName = isActivitynameUnique(pis);

             if(actIds == null) {
                 ModelException me = new ModelException(10237L,  "piId:" + pis.processInstanceId);
                 prmrImpl.addProcess(pis, false, me);
                 return prmrImpl;

             } else {
                 // Starts as the first running activity, so a conversion failure below reports and
                 // marks against it.
                 consumerId = actIds[0];
             }
             if(duplicateActivityName != null) {
                 ModelException me = new ModelException(10234L, " DuplicateActivityInstance:"+  duplicateActivityName);
                 prmrImpl.addProcess(pis, false, me);
                 return prmrImpl;
             }

                
             ProcessDefinitionProxy pdProxy = getProcessDefinition();
             ProcessDefinitionStruct newPds = userAgentProxy.getProcessDefinitionStructFromServer(newDefinitionId, _clientContext);
             ProcessDefinitionStruct oldPds = pdProxy.getAllDetails(_clientContext);

             try {

                 StructerConverter stcv = new StructerConverter(null, pis, pdProxy, userAgentProxy, null);
                 ProcessEditStruct peds = stcv.getProcessEditStruct(newPds, oldPds);
                
                 
                 // Returns -1 when every previously running activity is still in state 3 in the
                 // converted struct; otherwise it returns an offending activity id.
                 consumerId = verifyAllActivityStates(actIds, peds.procInstStruct, 3);
                 ProcessInstanceStruct npis;
            
                 if (consumerId == -1 || markAsError) {
                     npis = userAgentProxy.piCommitForMulipleEdit(_processInstanceId, peds, _clientContext);
                     if (consumerId != -1) {
                         ModelException me = new ModelException(10235L,  " ActivityInstanceId: " +  consumerId );
                         if(markAsError)
                         {
                             try {
                                 // Replaces the committed struct in the report with the one
                                 // returned by the server's error marking.
                                 ProcessInstanceStruct ePis = markAsError(_processInstanceId, consumerId, me.getMessage());
                                 npis = ePis;
                             } catch (Exception e1) {
                                 me.setParam(1, e1.toString());
                             }
                         }
                         prmrImpl.addProcess(npis, false, me);
                     } else {
                         prmrImpl.addProcess(npis , true , null);                            
                     }

                     // Clears the local copy and the old shared copy so the new struct stored next
                     // is the one read.
                     invalidateIfNecessary(forceCacheUpdate);

                     //to shore up where number of instance goes well beyond MAX value.
                     adjustSize(piSharedStruct);

                     ObjectCacheHolder hldr = new ObjectCacheHolder(npis, null);
                     piSharedStruct.put(new Long(_processInstanceId), hldr);

                     // The edit was committed here, so the finally block skips piCancel on this
                     // path.
                     inEditMode = false;

                 } else {
                     // A running activity would not survive the migration and markAsError is off.
                     // Nothing is committed, and the finally block releases the lock.
                     ModelException me = new ModelException(10235L,  " ActivityInstanceId: " +  consumerId );
                     prmrImpl.addProcess(pis, false, me);
                     return prmrImpl;
                 }

                
             } catch (Exception e) {
                 e.printStackTrace();
                 ModelException me = new ModelException(10236, e);
                 me.setParam(0, "ProcInstId="+_processInstanceId);
                 ProcessInstanceStruct ePis = pis;
                 if(markAsError)
                 {

                     try {
                         ePis = markAsError(_processInstanceId, consumerId, me.getMessage());
                         // After marking, the finally block skips piCancel. If marking fails, the
                         // flag stays set and the finally block releases the lock.
                         inEditMode = false;
                     } catch (Exception e1) {
                         me.setParam(1, e1.toString());
                     }
                 }
                 prmrImpl.addProcess(ePis, false, me);
             }
            

         }
         finally
         {
             // Errors from piCancel are dropped, and the flag is reset either way.
             if (inEditMode) {
                 try {
                     userAgentProxy.piCancel(_processInstanceId, _clientContext, false);
                 } catch (Exception e) {
                 }
                 finally
                 {
                     inEditMode = false;
                 }
             }
         }

         return prmrImpl;
     }

     /**
      * Checks each id against the converted struct and returns the last offending one, or -1 if
      * none. Example: actId {10, 11}, where 10 is still in the expected state and 11 is not,
      * returns 11. An id missing from the struct yields the first activity whose type id is 0, if
      * there is one.
      */
     private long verifyAllActivityStates (long[] actId, ProcessInstanceStruct pis, int expectedState) {
         Log.println(2, "ProcessInstanceProxy.verifyAllActivityStates");
         long returnActId = -1;
         for (int i = 0; i< actId.length; i++) {
             boolean found=false;
             for (int j = 0; j < pis.activities.length; j++) {
                 if (actId[i] == pis.activities[j].getActivityInstanceId()) {
                     found = true;
                     if (pis.activities[j].getState() != expectedState) {
                         returnActId = actId[i];
                     }
                     break;
                 }
             }
             if (!found) {
                 //activity no longer exists, report the first activity of type 0.
                 for (int k = 0; k < pis.activities.length; k++) {
                     if (pis.activities[k].getTypeId() == 0L) {
                         returnActId = pis.activities[k].getActivityInstanceId();
                         break;
                     }
                 }
             }
         }
         return returnActId;
     }

     /**
      * Returns the label of the first activity whose label and type id match another activity
      * instance, or null if all pairs differ. Example: two type-2 activities labelled "Review"
      * return "Review". It compares all pairs, so the cost grows with the square of the activity
      * count.
      */
     private String isActivitynameUnique (ProcessInstanceStruct pis) {
         Log.println(2, "ProcessInstanceProxy.isActivitynameUnique");
         for (int i = 0; i< pis.activities.length; i++) {
             ActivityInstanceStruct ais = pis.activities[i];
             for (int j = 0; j < pis.activities.length; j++) {
                 if (ais.getActivityInstanceId() != pis.activities[j].getActivityInstanceId() &&
                     ais.getActivityLabel().equals(pis.activities[j].getActivityLabel()) &&
                     ais.getTypeId() == pis.activities[j].getTypeId()) {
                     return ais.getActivityLabel();
                 }
             }
         }
         return null;
     }

     /**
      * Collects ids of activities in state 3 in array order. It returns null, not an empty array,
      * when there are none, and migrateProcess tests for that null.
      */
     private long[] getRunningActivityIds(ProcessInstanceStruct pis) {
         Log.println(2, "ProcessInstanceProxy.getRunningActivityIds");
         long actIds[] = null;
         Vector runningActivityList = new Vector();
         for (int i = 0; i< pis.activities.length; i++) {
             if (pis.activities[i].getState() == 3) {
                 runningActivityList.add(new Long(pis.activities[i].getActivityInstanceId()));
             }
         }
         if (runningActivityList.size() > 0) {
             actIds = new long[runningActivityList.size()];
             for (int i=0; i<runningActivityList.size(); i++) {
                 actIds[i] = ((Long)runningActivityList.get(i)).longValue();
             }
         }
         return actIds;
     }

     /**
      * Asks the server to mark the instance as failed with reason text "reason(" + consumerId +
      * ")" + message. Example: consumerId 55 and message "x" give "reason(55)x". The returned
      * struct becomes the shared copy after the table is trimmed.
      */
     private ProcessInstanceStruct markAsError(long piId, long consumerId, String erroeMessage) throws Exception {
         Log.println(2, "ProcessInstanceProxy.markAsError");
         ProcessInstanceStruct epis = null;
         epis = userAgentProxy.markProcessAsError(_processInstanceId, "reason("+consumerId+")" + erroeMessage, _clientContext);

         //to shore up where number of instance goes well beyond MAX value.
         adjustSize(piSharedStruct);

         ObjectCacheHolder hldr = new ObjectCacheHolder(epis, null);
         piSharedStruct.put(new Long(_processInstanceId), hldr);
         return epis;
     }


     /**
      * Server query using the caller's context argument, not the proxy's stored one.
      */
     public synchronized boolean isLockedForEdit(String clientContext)
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.isLockedForEdit");
         return userAgentProxy.piIsLockedForEdit(_processInstanceId, clientContext);
     }

     /**
      * Answers from the local flag only, with no server call, so it reports this proxy's edit
      * state and not locks held elsewhere.
      */
     public synchronized boolean isInStructuralEditMode(String clientContext) throws RemoteException,
                                                                                     ServerOperationFailed {

         Log.println(2, "ProcessInstanceProxy.isInStructuralEditMode");
         return inEditMode;
     }

     /**
      * Local flag only; it reports only enactment edits opened through this proxy.
      */
     public synchronized boolean isLockedForEnactmentEdit()
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.isLockedForEnactmentEdit");
         return inEnactmentEditMode;
     }

     /**
      * Refused while either edit is open. Unlike abort, suspend and resume, it does not force a
      * cache refresh afterwards.
      */
     public synchronized void start()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.start");
         if (inEditMode || inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.start: " + sof);
             throw sof;
         }

         userAgentProxy.piStart(_processInstanceId, _clientContext);
     }

     /**
      * Refused while either edit is open. After the server call, both caches are forced stale so
      * the next read shows the new state.
      */
     public synchronized void abort()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.abort");
         if (inEditMode || inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.abort: " + sof);
             throw sof;
         }

         userAgentProxy.piAbort(_processInstanceId, _clientContext);

         invalidateIfNecessary(forceCacheUpdate);
     }

     /**
      * Same pattern as abort: refused during edits, then a forced cache refresh.
      */
     public synchronized void suspend()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.suspend");
         if (inEditMode || inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.suspend: " + sof);
             throw sof;
         }

         userAgentProxy.piSuspend(_processInstanceId, _clientContext);

         invalidateIfNecessary(forceCacheUpdate);

     }

     /**
      * Same pattern as abort: refused during edits, then a forced cache refresh.
      */
     public synchronized void resume()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.resume");
         if (inEditMode || inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.resume: " + sof);
             throw sof;
         }

         userAgentProxy.piResume(_processInstanceId, _clientContext);

         invalidateIfNecessary(forceCacheUpdate);
     }


     /**
      * Returns the cached struct object itself. Outside an edit this is usually the shared
      * holder's struct, so callers should treat it as read-only.
      */
     public synchronized ProcessInstanceStruct getAllDetails()
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.getAllDetails");
         //
         // This gets all of the prerequisite info for a ProcessInstance, so we may
         // as well get the struct in one call.
         //
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }
        

         return procEditStruct.procInstStruct;
     }

     /**
      * Two passes over the arrows: count those leaving the activity, then fill an array of that
      * size in order. Example: arrows 5→6, 7→8 and 5→9 with activityId 5 give [5→6, 5→9].
      */
     public synchronized ArrowInstanceStruct[] getChoiceArrowInstances(long activityId)
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.getChoiceArrowInstances");
         //
         // This uses the same prerequisites as getAllDetails, so we may as well get
         // the struct and avoid multiple calls to the server.
         //
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }

         int len = procEditStruct.procInstStruct.arrows.length;
         int pos = 0;
         for (int i=0; i<len; i++) {
             if (procEditStruct.procInstStruct.arrows[i].srcActivityInstanceId == activityId) {
                 pos++;
             }
         }
         ArrowInstanceStruct[] ais = new ArrowInstanceStruct[pos];
         int j = 0;
         for (int i=0; i<procEditStruct.procInstStruct.arrows.length; i++) {
             if (procEditStruct.procInstStruct.arrows[i].srcActivityInstanceId == activityId) {
                 ais[j++] = procEditStruct.procInstStruct.arrows[i];
             }
         }
         return ais;
     }

     /**
      * Refused during either edit. After the server records the choice, caches are forced stale.
      */
     public synchronized void makeChoice(long activityId, long arrowId,long duration)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.makeChoice");
         if (inEditMode || inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.makeChoice: " + sof);
             throw sof;
         }
        
         userAgentProxy.piMakeChoice(_processInstanceId, activityId, arrowId, _clientContext, duration);

         invalidateIfNecessary(forceCacheUpdate);
     }


     /**
      * Only a structural edit blocks this; during an enactment edit the call goes through.
      */
     public synchronized long subProcessWorkItem(long subProcDefId, long actInstId, MapElement[] dataMap) throws RemoteException, ServerOperationFailed {

         Log.println(2, "ProcessInstanceProxy.subProcessWorkItem");
         if (inEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.subProcessWorkItem: " + sof);
             throw sof;
         }
        
         return userAgentProxy.piSubProcessWorkItem(_processInstanceId, subProcDefId, actInstId, dataMap, _clientContext);
     }


     /**
      * Allowed in either edit mode. It decodes the dataset, checks each given element's type
      * against an existing element of that name (10045 on mismatch), applies the value with
      * modify, re-encodes, and marks the data as modified. A type mismatch at element i throws
      * before the re-encode, so earlier elements are not written back.
      */
     public synchronized void setProcessDataSetElements(NameValueStruct[] avl)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.setProcessDataSetElements");
         if (!inEnactmentEditMode && !inEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10043);
             Log.println(0, "ProcessInstanceProxy.setProcessDataSetElements: " + sof);
             throw sof;
         }

         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }


         NameValueSet nvs =  userAgentProxy.convertFromByteArrayOrXML(procEditStruct.procInstStruct.dataSet.value);

         for (int i=0; i<avl.length; i++) {
             NameValueStruct nv = nvs.get(avl[i].name);
             if (nv != null) {
                 if ((nv.ve.type != avl[i].ve.type))  {
                     ServerOperationFailed sof =
                         new ServerOperationFailed(10045);
                     throw sof;
                 }
             }
             nvs.modify(avl[i].name, avl[i].ve.value, avl[i].ve.type);
         }
         procEditStruct.procInstStruct.dataSet.value = userAgentProxy.convertToByteArrayOrXML(nvs);

         udaVariableCache = null;
          
         procEditStruct.dataSetModified = true;
     }


     /**
      * Returns an array aligned with the requested names. A name not found leaves null at its
      * index, and if the dataset held a name twice the later entry wins. Example: ["a","zz"] with
      * only "a" present gives [a-element, null].
      */
     public synchronized NameValueStruct[]  getProcessDataSetElements(String[] attributeNameList)
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.getProcessDataSetElements");
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }

         int outSize = attributeNameList.length;
         NameValueStruct data[] = new NameValueStruct[outSize];
         NameValueStruct allData[] = getAllProcessDataSetElements();
         int allSize = allData.length;

         for (int i=0; i<outSize; i++) {
             for (int j=0; j<allSize; j++) {
                 if (attributeNameList[i].equals(allData[j].name)) {
                     data[i] = allData[j];
                 }
             }
         }
         return data;
     }

     /**
      * Decodes once and keeps the array until a dataset change or cache clear sets it to null.
      * Callers receive the cached array itself.
      */
     public synchronized NameValueStruct[] getAllProcessDataSetElements()
         throws RemoteException, ServerOperationFailed
     {
         if (udaVariableCache != null)
           return udaVariableCache;

         Log.println(2, "ProcessInstanceProxy.getAllProcessDataSetElements");
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }

         NameValueSet nvs =  userAgentProxy.convertFromByteArrayOrXML(procEditStruct.procInstStruct.dataSet.value);

         udaVariableCache = nvs.getAll();

         return udaVariableCache;
     }


    
     /**
      * Attachments are fetched separately from the struct, once per cache lifetime. Later calls
      * and the add and delete methods reuse procEditStruct.attachments, so pending attachment
      * edits are visible until the caches are cleared.
      */
     public synchronized NameValueStruct[] getAttachments()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.getAttachments");
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }
        
         NameValueSet nvSet = new NameValueSet();

         if(procEditStruct.attachments == null) {
             NameValueStruct[] nvStr =
                 userAgentProxy.piGetAttachments(_processInstanceId, _clientContext);

             if (nvStr != null) {
                 int pos = nvStr.length;
                 for (int i=0; i<pos; i++) {
                     nvSet.add(nvStr[i]);
                 }
             }

             procEditStruct.attachments = nvSet.nameValues;
         } else {
             nvSet.nameValues = procEditStruct.attachments;
         }
         return nvSet.getAll();
     }


     /**
      * Allowed in either edit mode. It rebuilds the attachment list with the new name and path
      * appended as type 1 and marks the data as modified. A name that already exists is rejected
      * with 10461, and every failure is rethrown as 10023.
      */
     public synchronized void addAttachment(String attachmentName, String attachmentPath)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.addAttachment");
         try {
             if (!inEnactmentEditMode && !inEditMode) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10043);
                 Log.println(0, "ProcessInstanceProxy.addAttachment: " + sof);
                 throw sof;
             }

             if (procEditStruct.procInstStruct == null) {
                 fetchFromServer();
             }

             NameValueSet nvSet = new NameValueSet();
             NameValueStruct[] nvStr = getAttachments();

             int pos = nvStr.length;
             for (int i=0; i<pos; i++) {
                 if(attachmentName.compareTo(nvStr[i].name) == 0) {
                     ServerOperationFailed sof =
                         new ServerOperationFailed(10461, attachmentName);
                     throw sof;
                 } else {
                     nvSet.add(nvStr[i]);
                 }
             }

             NameValueStruct nve = new NameValueStruct();
             nve.name = attachmentName;
             nve.ve.value = attachmentPath;
             nve.ve.type = 1;
             nvSet.add(nve);

             procEditStruct.attachments = nvSet.nameValues;
                
             procEditStruct.dataSetModified = true;


         } catch (Exception ex) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10023, ex);
             Log.println(0, "ProcessInstanceProxy.addAttachment: " + ex);
             throw sof;
         }
     }


     /**
      * Allowed in either edit mode. It rebuilds the list without the named attachment and marks
      * the data as modified. An unknown name throws 10024, and every failure is rethrown as 10024
      * with the cause.
      */
     public synchronized void deleteAttachment(String attachmentName)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.deleteAttachment");
         try {
             if (!inEnactmentEditMode && !inEditMode) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10043);
                 Log.println(0, "ProcessInstanceProxy.deleteAttachment: " + sof);
                 throw sof;
             }

             if (procEditStruct.procInstStruct == null) {
                 fetchFromServer();
             }
            
             NameValueSet nvSet = new NameValueSet();
             NameValueStruct[] nvStr = getAttachments();

             int pos = -1;
             for (int i=0; i<nvStr.length; i++) {
                 if(attachmentName.compareTo(nvStr[i].name) == 0) {
                     pos = i;
                     break;
                 }
                 // Entries before the match are collected here; the remainder after pos is added
                 // by the loop below, which keeps the original order.
                 nvSet.add(nvStr[i]);
             }
            

             if(pos == -1) {
                 ServerOperationFailed sof2 = new ServerOperationFailed(10024);
                 sof2.setParam(0, attachmentName);
                 throw sof2;
             }
            
             for(int i=pos+1; i<nvStr.length; i++) {
                 nvSet.add(nvStr[i]);
             }

             procEditStruct.attachments = nvSet.nameValues;
                
             procEditStruct.dataSetModified = true;

         } catch (Exception ex) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10024, ex);
             Log.println(0, "ProcessInstanceProxy.deleteAttachment: " + ex);
             throw sof;
         }
     }


     /**
      * Activities in state 3 or 4, or whose definition has type 4, are rejected. Outside a
      * structural edit, which includes enactment edit, the request goes to the server at once and
      * caches are forced stale. In a structural edit it is queued in actDeactState for commit. All
      * failures are rethrown as 10055.
      */
     public synchronized void activateActivityInstance(long activityInstanceId)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.activateActivityInstance");
         try {
             if (procEditStruct.procInstStruct == null) {
                 fetchFromServer();
             }
             boolean actFound = false;
             int len = procEditStruct.procInstStruct.activities.length;
             ActivityInstanceStruct ais = null;
             for (int i=0; i<len; i++) {
                 if (activityInstanceId ==
                     procEditStruct.procInstStruct.activities[i].getActivityInstanceId()) {
                     ais = procEditStruct.procInstStruct.activities[i];
                     actFound = true;
                     break;
                 }
             }
             if (!actFound) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10015);
                 Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + sof);
                 throw sof;
             }


             //
             // Activities in state 3 or 4 cannot be activated.
             //
             if (ais.getState() != 3 &&
                 ais.getState() != 4) {

                 ActivityDefinitionStruct ads = null;
                 // In a structural edit the definition is read from the private copy, so a type
                 // change made in that edit is respected.
                 if (!inEditMode) {
                     ProcessDefinitionProxy pdProxy = getProcessDefinition();
                     ads =  pdProxy.getActivityDefinition(ais.getActivityDefinitionId());
                 } else {
                     ads =  privateProcDefProx.getActivityDefinition(ais.getActivityDefinitionId());
                 }
                 if (ads.activityTypeId == 4L) {
                     ServerOperationFailed sof =
                         new ServerOperationFailed(10051);
                     Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + sof);
                     throw sof;
                 }


                 ActDeactStateStruct actDeactStruct = null;
                 if (!inEditMode) {
                     actDeactStruct = new ActDeactStateStruct();
                     actDeactStruct.actInstId = activityInstanceId;
                     actDeactStruct.state = HistoryEventCodeEnum.Activate.value();
                     actDeactStruct.eventType = "__EditActivate";
                     userAgentProxy.piActivateDeactivateNode(_processInstanceId, actDeactStruct);
                     invalidateIfNecessary(forceCacheUpdate);
                 } else {
                     int actDeactlen = 0;
                     if (procEditStruct.actDeactState != null)
                         actDeactlen = procEditStruct.actDeactState.length;
                     // An existing queued entry for the same activity is reused and its eventType
                     // overwritten, so the last activate or deactivate request wins.
                     for (int i=0; i<actDeactlen; i++) {
                         if ( procEditStruct.actDeactState[i].actInstId == activityInstanceId) {
                             procEditStruct.actDeactState[i].eventType = "__EditActivate";
                             actDeactStruct = procEditStruct.actDeactState[i];
                             break;
                         }
                     }
                     if (actDeactStruct == null) {
                         //
                         // Queue the change so the server handles it together with the others on commit.
                         //
                         actDeactStruct = new ActDeactStateStruct();
                         actDeactStruct.actInstId = activityInstanceId;
                         actDeactStruct.state = HistoryEventCodeEnum.Activate.value();
                         actDeactStruct.eventType = "__EditActivate";
                         // The queue grows by one. Example: 2 queued entries become 3, with the
                         // new one last.
                         ActDeactStateStruct[] actDeactState = new ActDeactStateStruct[actDeactlen+1];
                         for (int i=0; i<actDeactlen; i++) {
                             actDeactState[i] = procEditStruct.actDeactState[i];
                         }
                         actDeactState[actDeactlen] = actDeactStruct;
                         procEditStruct.actDeactState = actDeactState;
                     }

                     procEditStruct.processStructureModified = true;
                 }
             } else {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10052);
                 Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + sof);
                 throw sof;
             }

         } catch (Exception ex) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10055, ex);
             Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + ex);
             throw sof;
         }

     }

    
     /**
      * Counterpart of activateActivityInstance. Only activities in state 3 or 4, whose definition
      * type is 2, 7, 8 or 10, may be deactivated. The request goes to the server or into the
      * commit queue in the same way, with eventType "__EditDeActivate", and failures are rethrown
      * as 10056.
      */
     public synchronized void deactivateActivityInstance(long activityInstanceId)
         throws RemoteException, ServerOperationFailed {

         Log.println(2, "ProcessInstanceProxy.deactivateActivityInstance");
         try {
             if (procEditStruct.procInstStruct == null) {
                 fetchFromServer();
             }
             boolean actFound = false;
             int len = procEditStruct.procInstStruct.activities.length;
             ActivityInstanceStruct ais = null;
             for (int i=0; i<len; i++) {
                 if (activityInstanceId == 
                     procEditStruct.procInstStruct.activities[i].getActivityInstanceId()) { 
                     ais = procEditStruct.procInstStruct.activities[i]; 
                     actFound = true;
                     break;
                 }
             }
             if (!actFound) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10015);
                 Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                 throw sof;
             }

             // State 0 is checked before the general state test. Both raise 10053 with the state
             // name.
             if (ais.getState() == 0) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10053,
                                               ActivityInstanceStatesEnum.from_int(ais.getState()).toString());
                 Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                 throw sof;
             }

             if (ais.getState() != 3 &&  
                 ais.getState() != 4) { 
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10053, 
                                               ActivityInstanceStatesEnum.from_int(ais.getState()).toString());
                 Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                 throw sof;
             }

             ActivityDefinitionStruct ads = null;
             if (!inEditMode) {
                 ProcessDefinitionProxy pdProxy = getProcessDefinition();
                 ads =  pdProxy.getActivityDefinition(ais.getActivityDefinitionId());
             } else {
                 ads =  privateProcDefProx.getActivityDefinition(ais.getActivityDefinitionId());
             }
             if (ads.activityTypeId != 2L &&  
                 ads.activityTypeId != 10L &&  
                 ads.activityTypeId != 7L &&  
                 ads.activityTypeId != 8L) { 
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10054); 
                 Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                 throw sof;
             }


             ActDeactStateStruct actDeactStruct = null;
             if (!inEditMode) {
                 actDeactStruct = new ActDeactStateStruct();
                 actDeactStruct.actInstId = activityInstanceId;
                 // state carries the Activate history code here as well; only eventType tells the
                 // server this is a deactivation.
                 actDeactStruct.state = HistoryEventCodeEnum.Activate.value();
                 actDeactStruct.eventType = "__EditDeActivate";
                 userAgentProxy.piActivateDeactivateNode(_processInstanceId, actDeactStruct);
                 invalidateIfNecessary(forceCacheUpdate);
             } else {
                 //
                 // Queue the change so the server handles it together with the others on commit.
                 //
                 int actDeactlen = 0;
                 if (procEditStruct.actDeactState != null)
                     actDeactlen = procEditStruct.actDeactState.length;
                 for (int i=0; i<actDeactlen; i++) {
                     if ( procEditStruct.actDeactState[i].actInstId == activityInstanceId) {
                         procEditStruct.actDeactState[i].eventType = "__EditDeActivate";
                         actDeactStruct = procEditStruct.actDeactState[i];
                         break;
                     }
                 }
                 if (actDeactStruct == null) {
                     actDeactStruct = new ActDeactStateStruct();
                     actDeactStruct.actInstId = activityInstanceId;
                     actDeactStruct.state = HistoryEventCodeEnum.Activate.value();
                     actDeactStruct.eventType = "__EditDeActivate";
                     ActDeactStateStruct[] actDeactState = new ActDeactStateStruct[actDeactlen+1];
                     for (int i=0; i<actDeactlen; i++) {
                         actDeactState[i] = procEditStruct.actDeactState[i];
                     }
                     actDeactState[actDeactlen] = actDeactStruct;
                     procEditStruct.actDeactState = actDeactState;
                 }
                 procEditStruct.processStructureModified = true;
             }

         } catch (Exception ex) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10056, ex);
             Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + ex);
             throw sof;
         }

     }


     /**
      * Opens an enactment edit, which allows only instance data to change. It uses the same lock,
      * sequence-check and clone order as edit(). If a later step fails, the lock is released
      * through piCancelEditForEnactment.
      */
     public synchronized void editForEnactment()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.editForEnactment");

         boolean piLocked = false;

         try {
             if (inEnactmentEditMode || inEditMode) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10040);
                 Log.println(0, "ProcessInstanceProxy.editForEnactment: " + sof);
                 throw sof;
             }

             // The server locks the instance for enactment edit and returns its current sequence
             // number.
             int newSeqNo = userAgentProxy.piEditForEnactment(_processInstanceId, _clientContext);
             piLocked = true;
             invalidateIfNecessary(newSeqNo);
             assureStructNotShared();
             // Set last so that a failure above leaves the proxy outside edit mode. Because the
             // flag is not yet set, the catch releases the lock through the user agent directly.
             inEnactmentEditMode = true;

         } catch (Exception ex) {
             if (piLocked) {
                 try {
                     userAgentProxy.piCancelEditForEnactment(_processInstanceId, _clientContext);
                 } catch (Exception e) {
                     Log.println(0, "ProcessInstanceProxy.editForEnactment: " + e);
                 }
             }

             ServerOperationFailed sof =
                 new ServerOperationFailed(10072, ex);
             Log.println(0, "ProcessInstanceProxy.editForEnactment: " + sof);
             throw sof;
         }
     }

     /**
      * Sends an enactment edit only if dataSetModified is set; structural flags are ignored here,
      * and with nothing to send the edit is cancelled. On success the returned struct becomes the
      * shared copy. On failure it tries to cancel, leaves enactment mode and throws 18241.
      */
     public synchronized void commitEditForEnactment()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.commitEditForEnactment");

         if (!inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10043);
             Log.println(0, "ProcessInstanceProxy.commitEditForEnactment: " + sof);
             throw sof;
         }

         try {
             if (procEditStruct.dataSetModified) {
                 ProcessInstanceStruct newPIStruct =
                     userAgentProxy.piCommitEditForEnactment(_processInstanceId, _clientContext,
                                                            procEditStruct);
                
                 // As in commit(), the converter is built from the shared struct before it is
                 // replaced below.
                 if(inMultipleEditMode) {
                     ObjectCacheHolder oldHldr = (ObjectCacheHolder)piSharedStruct.get(new Long(_processInstanceId));
                     ProcessInstanceStruct oldPis = oldHldr.getProcInstStruct().cloneStruct();
                     structConverter = new StructerConverter(procEditStruct, oldPis, privateProcDefProx, userAgentProxy, modifiedAroowId);
                 }
                
                 //to shore up where number of instance goes well beyond MAX value.
                 adjustSize(piSharedStruct);

                 ObjectCacheHolder hldr = new ObjectCacheHolder(newPIStruct, null);
                 piSharedStruct.put(new Long(_processInstanceId), hldr);
             } else {

                 // cancelEditForEnactment itself clears the caches and the flag, so the two steps
                 // below repeat them without effect.
                 cancelEditForEnactment();
             }

             clearAllCaches();
            
             inEnactmentEditMode = false;

         } catch (Exception e) {

             Log.println(0, "ProcessInstanceProxy.commitEditForEnactment: " + e);

             try {
                 // Errors from the cancel are dropped so the original failure is the one reported.
                 cancelEditForEnactment();
             } catch (Exception ex) {
             }
            
             inEnactmentEditMode = false;
            
             ServerOperationFailed sof =
                 new ServerOperationFailed(18241, e);
             Log.println(0, "ProcessInstanceProxy.commitEditForEnactment: " + sof);
             throw sof;
         }
     }

     /**
      * Requires an open enactment edit (10043). The server lock is released before local state is
      * reset, so a failing call leaves the flag set.
      */
     public synchronized void cancelEditForEnactment()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.cancelEditForEnactment");
         if (!inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10043);
             Log.println(0, "ProcessInstanceProxy.cancelEditForEnactment: " + sof);
             throw sof;
         }

         userAgentProxy.piCancelEditForEnactment(_processInstanceId, _clientContext);

         clearAllCaches();

         inEnactmentEditMode = false;

     }

     /**
      * Needs a structural edit. The instance dataset is rebuilt from the definition elements,
      * replacing current instance values with the definition's values, and the private definition
      * gets the new dataset definition. Exceptions are not wrapped here.
      */
     public synchronized void modifyDataSetDefinition(DataSetDefinitionStruct dataSetDefinition)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.modifyDataSetDefinition");
         AssureEditAndFetch();
         NameValueSet nvs = new NameValueSet();
         for (int i=0; i<dataSetDefinition.elements.length; i++) {
             nvs.add(dataSetDefinition.elements[i].name,
                     dataSetDefinition.elements[i].value,
                     dataSetDefinition.elements[i].type,
                     dataSetDefinition.elements[i].attribute,
                     dataSetDefinition.elements[i].extendedAttributes);
         }
         procEditStruct.procInstStruct.dataSet.value =
             userAgentProxy.convertToByteArrayOrXML(nvs);

         udaVariableCache = null;

         privateProcDefProx.setProcessDataSetDefinition(dataSetDefinition, _clientContext);

         procEditStruct.processStructureModified = true;
     }

     /**
      * Needs a structural edit. getProcessDefinition returns the private copy here, so the changed
      * formPath stays in the edit until commit. Failures become 10065.
      */
     public synchronized void modifyFormsList(long activityDefinitionId, byte[] formsList)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.modifyFormsListr");
         try {
             AssureEditAndFetch();
             ProcessDefinitionProxy procDefProx = getProcessDefinition();
             ActivityDefinitionStruct ads =
                 procDefProx.getActivityDefinition(activityDefinitionId);
             ads.formPath = formsList;
             procDefProx.modifyActivityDefinition(ads, _clientContext);
             procEditStruct.processStructureModified = true;
         } catch (Exception ex) {
             ServerOperationFailed sof = new ServerOperationFailed(10065, ex);
             Log.println(0, "ProcessInstanceProxy.modifyFormsList: " + ex);
             throw sof;
         }
     }

     /**
      * Only allowed in an enactment edit. Five header fields are copied individually, so the rest
      * of the struct keeps its edited state.
      */
     public synchronized void modifyProcessInstanceOwners(ProcessInstanceStruct pis)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.modifyProcessInstanceOwners");
         if (!inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18313);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.AssureEditAndFetch: " + sof);
             throw sof;
         }
         if (procEditStruct.procInstStruct == null)  {
             fetchFromServer();
         }

         //
         // Copy the editable fields individually.
         //
         procEditStruct.procInstStruct.label = pis.label;
         procEditStruct.procInstStruct.priority = pis.priority;
         procEditStruct.procInstStruct.title = pis.title;
         procEditStruct.procInstStruct.description = pis.description;
         procEditStruct.procInstStruct.owners = pis.owners;

         /* notify server that there is change in owners field */
         procEditStruct.dataSetModified = true;
     }
    
     /**
      * Allowed in either edit mode. It copies four header fields plus parentProcessURI (owners are
      * not copied) and marks the data as modified so either commit sends them.
      */
     public synchronized void modifyProcessInstanceValues(ProcessInstanceStruct pis)
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.modifyProcessInstanceValues");
         if (!inEditMode && !inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18313);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.AssureEditAndFetch: " + sof);
             throw sof;
         }
         if (procEditStruct.procInstStruct == null)  {
             fetchFromServer();
         }

         //
         // Copy the editable fields individually.
         //
         procEditStruct.procInstStruct.label = pis.label;
         procEditStruct.procInstStruct.priority = pis.priority;
         procEditStruct.procInstStruct.title = pis.title;
         procEditStruct.procInstStruct.description = pis.description;
         procEditStruct.procInstStruct.parentProcessURI = pis.parentProcessURI;
        
         procEditStruct.dataSetModified = true;
        
     }

     /**
      * Needs a structural edit. Field ids 4, 6, 7, 8 and 10 set priority, label, title,
      * description and parentProcessURI; other ids are ignored. Example: id 4 with value "3" sets
      * priority 3. A non-numeric priority raises NumberFormatException, which is rethrown as
      * 10072.
      */
     public synchronized void modifyProcessInstanceProperties(ProcessInstanceAVLElement[] avl)
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.modifyProcessInstanceProperties");
         try {
             AssureEditAndFetch();
             for (int i=0; i<avl.length; i++) {
                 switch (avl[i].fieldId.value()) {
                     case 4:
                         procEditStruct.procInstStruct.priority = Integer.parseInt(avl[i].ve.value);
                         break;
                     case 6:
                         procEditStruct.procInstStruct.label = avl[i].ve.value;
                         break;
                     case 7:
                         procEditStruct.procInstStruct.title = avl[i].ve.value;
                         break;
                     case 8:
                         procEditStruct.procInstStruct.description = avl[i].ve.value;
                         break;
                     case 10:
                         procEditStruct.procInstStruct.parentProcessURI = avl[i].ve.value;
                         break;
                     default:
                         break;
                 }
             }
             procEditStruct.dataSetModified = true;

         } catch (Exception ex) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10072, ex);
             Log.println(0, "ProcessInstanceProxy.modifyProcessInstanceProperties: " + ex);
             throw sof;
         }
     }

     /**
      * Always a server call; the result is not cached.
      */
     public synchronized HistoryStruct[] getOutStandingEvents()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.getOutStandingEvents");
         return userAgentProxy.piGetOutStandingEvents(_processInstanceId, _clientContext);
     }

     /**
      * Needs a structural edit. It removes one event from the edit's outstanding-event list and
      * marks the structure as modified so commit sends the shorter list. When the struct has no
      * list yet, the server's current list is used. Example: ids [1,2,3] with eventId 2 give
      * [1,3].
      */
     public synchronized void deleteOutStandingEvent (long eventId)
         throws RemoteException, ServerOperationFailed
     {
         Log.println(2, "ProcessInstanceProxy.deleteOutStandingEvent");
         AssureEditAndFetch();
         // the edit's list of outstanding events, which the commit sends, once one is deleted
         HistoryStruct[] historyStruct = procEditStruct.procInstStruct.historys;
         if (historyStruct == null)
             historyStruct = userAgentProxy.piGetOutStandingEvents(_processInstanceId, _clientContext);
         HistoryStruct[] historyStr = new HistoryStruct[historyStruct.length-1];
         int pos=-1;
         int histLen = historyStruct.length;
         for (int i=0; i<histLen; i++) {
             if (historyStruct[i].historyId == eventId) {
                 pos = i;
                 break;
             } else {
                 historyStr[i] = historyStruct[i];
             }
         }
         for (int i=pos+1; i<histLen; i++) {
             historyStr[i-1] = historyStruct[i];
         }
         procEditStruct.procInstStruct.historys = historyStr;
         procEditStruct.processStructureModified = true;
     }


     /**
      * Only activities whose definition type is 4 can be reset (10046 otherwise). Outside a
      * structural edit the reset goes to the server at once; inside one a "__EditReset" entry is
      * appended for commit. Failures are rethrown as 10015.
      */
     public synchronized void resetActivityInstance(long activityInstanceId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.resetActivityInstance");
         try {
             if (procEditStruct.procInstStruct == null) {
                 fetchFromServer();
             }
             ActivityInstanceStruct ais = getActivity(activityInstanceId);
            
             ActivityDefinitionStruct ads = null;
             if (!inEditMode) {
                 ProcessDefinitionProxy pdProxy = getProcessDefinition();
                 ads =  pdProxy.getActivityDefinition(ais.getActivityDefinitionId());
             } else {
                 ads =  privateProcDefProx.getActivityDefinition(ais.getActivityDefinitionId());
             }

             if (ads.activityTypeId != 4L) {
                 ServerOperationFailed sof =
                     new ServerOperationFailed(10046);
                 Log.println(0, "ProcessInstanceProxy.resetActivityInstance: " + sof);
                 throw sof;
             }

             if (!inEditMode) {
                 ActDeactStateStruct actDeactStruct = new ActDeactStateStruct();
                 actDeactStruct.actInstId = activityInstanceId;
                 actDeactStruct.eventType = "__EditReset";
                 userAgentProxy.piActivateDeactivateNode(_processInstanceId, actDeactStruct);
                 invalidateIfNecessary(forceCacheUpdate);
             } else {
                 int actlen = 0;
                 if (procEditStruct.actDeactState != null)
                     actlen = procEditStruct.actDeactState.length;
                 // Unlike activate and deactivate, existing entries are copied into new objects
                 // and a new entry is always appended, even if one already exists for this
                 // activity.
                 ActDeactStateStruct[] actState = new ActDeactStateStruct[actlen+1];
                 int i=0;
                 for (i=0; i<actlen; i++) {
                     actState[i] = new ActDeactStateStruct();
                     actState[i].actInstId = procEditStruct.actDeactState[i].actInstId;
                     actState[i].state = procEditStruct.actDeactState[i].state;
                     actState[i].eventType = procEditStruct.actDeactState[i].eventType;
                 }
                 actState[i] = new ActDeactStateStruct();
                 actState[i].actInstId =  activityInstanceId;
                 actState[i].eventType = "__EditReset";
                 procEditStruct.actDeactState = actState;
                 procEditStruct.processStructureModified = true;
             }

         } catch (Exception ex) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(10015, ex);
             Log.println(0, "ProcessInstanceProxy.resetActivityInstance: " + ex);
             throw sof;
         }
     }


     /**
      * Caches are forced stale before the server call, so the next read fetches the work item's
      * new state.
      */
     public synchronized void markWorkItemRead(long workItemId) throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.markWorkItemRead");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piMarkWorkItemRead(_processInstanceId, workItemId, _clientContext);
     }

     /**
      * Same pattern: forced cache refresh, then the server call.
      */
     public synchronized void suspendWorkItem(long workItemId) throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.suspendWorkItem");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piSuspendWorkItem(_processInstanceId, workItemId, _clientContext);
     }

     /**
      * Same pattern: forced cache refresh, then the server sets the priority.
      */
     public synchronized void setWorkItemPriority(long workItemId, int priority) throws RemoteException, ServerOperationFailed {
         Log.println(0, "ProcessInstanceProxy.Set Priority WorkItem");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piSetWorkItemPriority(_processInstanceId, workItemId, priority, _clientContext);
     }

     /**
      * Same pattern: forced cache refresh, then the server call.
      */
     public synchronized void resumeWorkItem(long workItemId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.resumeWorkItem");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piResumeWorkItem(_processInstanceId, workItemId, _clientContext);
     }

     /**
      * Same pattern: forced cache refresh, then the server call.
      */
     public synchronized void acceptWorkItem(long workItemId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.acceptWorkItem");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piAcceptWorkItem(_processInstanceId, workItemId, _clientContext);
     }

     /**
      * Same pattern: forced cache refresh, then the server call.
      */
     public synchronized void declineWorkItem(long workItemId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.declineWorkItem");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piDeclineWorkItem(_processInstanceId, workItemId, _clientContext);
     }

     /**
      * Forces a cache refresh, then asks the server to replace the activity's assignees with the
      * given list.
      */
     public synchronized void reassign(long activityInstanceId, String[] newSetOfAssignees)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.reassign");
         invalidateIfNecessary(forceCacheUpdate);
         userAgentProxy.piReassign(_processInstanceId, activityInstanceId, newSetOfAssignees, _clientContext);
     }

     /**
      * Needs a structural edit. The timer definition goes into the private copy, and its new id is
      * returned. Failures become 10457.
      */
     public synchronized long addProcessTimer(ProcessTimerDefinitionStruct processTimerDefinition) throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.addProcessTimer");
         try {
             AssureEditAndFetch();
             long processTimerDefId=-1;
             processTimerDefId= privateProcDefProx.addProcessTimerDefinition(processTimerDefinition, _clientContext);
             procEditStruct.processStructureModified = true;
             return processTimerDefId;
         } catch (Exception ex) {
             ServerOperationFailed sof = new ServerOperationFailed(10457, ex);
             Log.println(0, "ProcessInstanceProxy.addProcessTimer: " + ex);
             throw sof;
         }
     }

     /**
      * Needs a structural edit. The user agent receives the edit struct, the private definition
      * and the vector that commit() turns into procEditStruct.deletedTimerInstId.
      */
     public synchronized void deleteProcessTimer(long timerDefinitionId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.deleteProcessTimer");
         AssureEditAndFetch();
         userAgentProxy.deleteProcessTimer(this, procEditStruct, privateProcDefProx, deletedTimerInstId, userAgentProxy, procEditStruct.procInstStruct.processInstanceId,
                                           timerDefinitionId,  _clientContext);
     }


     /**
      * Loads the struct if needed and lets the user agent compute timer status from it.
      */
     public synchronized TimerStatusAtt[] getProcessTimers()
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.getProcessTimers");
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }

         return userAgentProxy.getProcessTimers(this, procEditStruct.procInstStruct, userAgentProxy, procEditStruct.procInstStruct.processInstanceId, _clientContext);
     }


     /**
      * Needs a structural edit. The timer definition is added to the private copy, and
      * activityInstanceId is not used in this call. Failures become 10452.
      */
     public synchronized long addActivityTimer(long activityInstanceId, ActivityTimerDefinitionStruct activityTimerDefinition)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.addActivityTimer");
         try {
             AssureEditAndFetch();
             long activityTimerDefId=-1;
             activityTimerDefId = privateProcDefProx.addActivityTimerDefinition(activityTimerDefinition, _clientContext);
             procEditStruct.processStructureModified = true;
             return activityTimerDefId;
         } catch (Exception ex) {
             ServerOperationFailed sof = new ServerOperationFailed(10452, ex);
             Log.println(0, "ProcessInstanceProxy.addActivityTimer: " + ex);
             throw sof;
         }
     }

     /**
      * Needs a structural edit. It delegates with the same edit state and deleted-timer vector as
      * deleteProcessTimer.
      */
     public synchronized void deleteActivityTimer(long activityDefinitionId, long timerDefinitionId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.deleteActivityTimer");
         AssureEditAndFetch();
         userAgentProxy.deleteActivityTimer(this, procEditStruct, privateProcDefProx, deletedTimerInstId, userAgentProxy, procEditStruct.procInstStruct.processInstanceId,
                                            activityDefinitionId, timerDefinitionId, _clientContext);

     }

     /**
      * Returns null, without a server call, for activities created in the current edit. Others are
      * resolved by the user agent from the cached struct.
      */
     public synchronized TimerStatusAtt[] getActivityTimers(long activityInstanceId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.getActivityTimers");

         if (procEditStruct.procInstStruct == null) {
            fetchFromServer();
         }

         // activities added in the current edit have no timers yet
         Enumeration sElements = addActivityId.elements();
         while (sElements.hasMoreElements()) {
         long id = ((Long)sElements.nextElement()).longValue();
             if(id == activityInstanceId)
               return null;
         }

         return userAgentProxy.getActivityTimers(this, procEditStruct.procInstStruct, userAgentProxy, procEditStruct.procInstStruct.processInstanceId, activityInstanceId, _clientContext);
     }



     /**
      * Needs a structural edit. The user agent gets the edit struct and the deleted-timer vector
      * that commit later sends.
      */
     public synchronized  void deleteProcessTimerInstance(long timerInstanceId)
         throws RemoteException, ServerOperationFailed {

         Log.println(2, "ProcessInstanceProxy.deleteProcessTimerInstance");
         AssureEditAndFetch();
         userAgentProxy.deleteProcessTimerInstance(procEditStruct, deletedTimerInstId, userAgentProxy, procEditStruct.procInstStruct.processInstanceId, timerInstanceId, _clientContext);
     }


     /**
      * Activity timer instances go through the same path as process timer instances.
      */
     public synchronized void deleteActivityTimerInstance(long timerInstanceId)

         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.deleteActivityTimerInstance");
         deleteProcessTimerInstance(timerInstanceId);
     }


     /**
      * Outside a structural edit the struct is dropped so the next read reloads it. During an edit
      * the working copy is kept, so pending changes survive.
      */
     public synchronized void clearStruct() {
         Log.println(2, "ProcessInstanceProxy.clearStruct");
         if (!inEditMode) {
             procEditStruct.procInstStruct = null;
         }
     }

    

     /**
      * Removes the proxy under its current key, which uses the context at this moment. For live
      * proxies it also unregisters the SQ listener and detaches the notification filter. Errors
      * are logged with their stack, not thrown. The shared struct is not touched here.
      */
     public synchronized void destroy() {
         Log.println(2, "ProcessInstanceProxy.destroy");
         String idKey = Long.toString(_processInstanceId) + ":" +_clientContext;
         try {
             procInstCache.remove(idKey);
             if (userAgentProxy != null) {
                 WFSessionImpl wfs = (WFSessionImpl)WFSessionImpl.lookupSession(userAgentProxy);
                 wfs.unRegisterSQListener(_processInstanceId, this);
                 if (_ntfxFilterer != null) {
                     _ntfxFilterer.remove(wfs);
                 }
             }
         } catch (Exception e) {
             Log.printStack(0, e);
             Log.println(0, "ProcessInstanceProxy.destroy: " + e);
         }
     }

     /**
      * Looks up the activity in the cached struct, loading it if needed, and returns its
      * sub-process instance id.
      */
     public long getSubProcessId(long activityInstanceId)
         throws RemoteException, ServerOperationFailed {
         Log.println(2, "ProcessInstanceProxy.getSubProcessId");
         ActivityInstanceStruct ais =  getActivity(activityInstanceId);
         return ais.getSubProcessInstanceId();
     }

     /**
      * Sequence number of the cached struct, loading it if needed. invalidateIfNecessary compares
      * incoming numbers against this value.
      */
     public int getSequenceId()
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.getSequenceId");
         if (procEditStruct.procInstStruct == null) {
             fetchFromServer();
         }
         return procEditStruct.procInstStruct.sequenceId;
     }

     /**
      * A null listener is logged and ignored. The first listener starts notification filtering for
      * this instance before it is added to the multicaster chain.
      */
     public void addProcessInstanceListener(ProcessInstanceListener listener, ProcessInstance pi, WFSession wfs)
         throws Exception
     {

         Log.println(2, "ProcessInstanceProxy.addProcessInstanceListener");
         if(listener == null || !(listener instanceof ProcessInstanceListener)) {
             Log.println(0, "ProcessInstanceProxy.addProcessInstanceListener: " + listener);
             return;
         }

         if(_listeners == null) {
             startListeningToNtfx(pi, wfs);
         }
        
         _listeners = ProcessInstanceEventMulticaster.add(_listeners, listener);
     }

     /**
      * One filter per proxy. Each ProcessInstanceImpl passed in is added to it, and the cast
      * requires pi to be that class.
      */
     synchronized void startListeningToNtfx(ProcessInstance pi, WFSession wfs) throws Exception {
         if(_ntfxFilterer == null) {
             _ntfxFilterer = new NtfxFilterer(_processInstanceId, wfs);
         }

         _ntfxFilterer.addNtfxListener((ProcessInstanceImpl)pi);
     }

     /**
      * Removes the listener from the chain. Once the chain is empty, notification filtering stops
      * for the given ProcessInstance.
      */
     public void removeProcessInstanceListener(ProcessInstance pi, ProcessInstanceListener listener) throws Exception  {
         Log.println(2, "ProcessInstanceProxy.removeProcessInstanceListener");

         if(listener == null || !(listener instanceof ProcessInstanceListener)) {
             Log.println(0, "ProcessInstanceProxy.removeProcessInstanceListener: " + listener);
             return;
         }

         if (_listeners != null) {
             _listeners = ProcessInstanceEventMulticaster.remove(_listeners, listener);
         }

         if (_listeners == null) {
             stopListeningToNtfx(pi);
         }
     }

     /**
      * Detaches pi, removes the filter from the session and drops it, so the next
      * startListeningToNtfx creates a new one.
      */
     synchronized void  stopListeningToNtfx(ProcessInstance pi) throws Exception {
         _ntfxFilterer.removeNtfxListener((ProcessInstanceImpl)pi);
         _ntfxFilterer.remove(WFSessionImpl.lookupSession(userAgentProxy));
         _ntfxFilterer = null;
     }

     /**
      * Delivers the event once to the head of the multicaster chain, which passes it on to every
      * registered listener.
      */
     public void fireEvent(ProcessInstanceEvent event){
         Log.println(2, "ProcessInstanceProxy.fireEvent");
         if(_listeners != null) {
             _listeners.processInstanceChanged(event);
         }
     }


     /**
      * Refused while either edit is open; otherwise the server records the duration for the
      * activity. The cache is not refreshed afterwards.
      */
     public synchronized void recordWorkTime(long activityId,
                                             long duration)
         throws RemoteException, ServerOperationFailed
     {

         Log.println(2, "ProcessInstanceProxy.recordWorkTime");
         if (inEditMode || inEnactmentEditMode) {
             ServerOperationFailed sof =
                 new ServerOperationFailed(18320);
             sof.setParam(0, _processInstanceId);
             Log.println(0, "ProcessInstanceProxy.recordWorkTime: " + sof);
             throw sof;
         }

         userAgentProxy.piRecordWorkTime(_processInstanceId, activityId, _clientContext, duration);
     }
    

     /**
      * Not synchronized and not checked against edit mode; it passes straight to the server.
      */
     public void subProcessCompleted(long niId, String option, Properties dataItemProperties) throws RemoteException, ServerOperationFailed {
         userAgentProxy.piSubProcessCompleted(_processInstanceId, niId, option, dataItemProperties, _clientContext);
     }

     /**
      * Keeps the shared table bounded. Above MAX_NUMBER_OF_STRUCT entries it sorts the holders by
      * their natural ordering, removes the first size minus MIN_NUMBER_OF_STRUCT of them, and
      * passes their ids to the server proxy's postDummySQEvent. Example: 120 entries lead to 70
      * removals, leaving 50.
      */
     private Hashtable adjustSize(Hashtable table) {
         Log.println(2, "adjustSize("+table.size()+")");
         if(table.size() <= MAX_NUMBER_OF_STRUCT) {
             return table;
         }

         Enumeration sElements = table.elements();
         Vector tmpList = new Vector();
         while (sElements.hasMoreElements()){
             Object hldr = sElements.nextElement();
             tmpList.add(hldr);
         }
        
         ObjectCacheHolder[] hldrArray = new ObjectCacheHolder[tmpList.size()];
         tmpList.copyInto(hldrArray);

         // Example: 101 holders with MIN 50 gives 51 to remove.
         int noOfitemTobeRemoved = hldrArray.length - MIN_NUMBER_OF_STRUCT;
        
         // the first entries after sorting are the ones removed
         Arrays.sort(hldrArray);
         Vector listOfIds = new Vector();

         for(int i = 0; i <  noOfitemTobeRemoved; i++) {
             // The key is rebuilt from the holder's struct, so removal depends on each holder's
             // struct id matching the key it was stored under.
             Long piIdObj = new Long(hldrArray[i].getProcInstStruct().processInstanceId);
             table.remove(piIdObj);
             listOfIds.add(piIdObj);
         }

         Log.println(2, "adjustSize("+table.size()+") removing "+listOfIds.size()+" elements.");
         // Uses the proxy's own user agent, so this needs a live proxy, not an archived one.
         userAgentProxy.getServerProxy().postDummySQEvent(listOfIds);
         return table;
    }
}

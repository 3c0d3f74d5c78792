package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.ObjectCacheHolder;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IdAllocator;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.event.PlanEvent;
import com.belnonex.iflow.model.event.PlanListener;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;

import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Encapsulates process definition details held in the proxy object
 *
 */
public class ProcessDefinitionProxy extends NtfxFilterer implements IdAllocator
{
  private long pdid;

  private String context;

  private ProcessDefinitionStruct pdStruct;

  private boolean editMode;

  private boolean modified;

  public boolean brandNew;

  private Hashtable oldToNewIdMap;

  private List deletedActTimerDefIdList;

  private UserAgentProxy userAgentProxy;

  private PlanListener _listeners;

  private ProcessDefinitionStruct lastSavedPds;

  private static long componentId = 0;

  public static Hashtable pdCache = new Hashtable();

  public static Hashtable pdStructShare = new Hashtable();

  private static final int MAX_NUMBER_OF_STRUCT = 1000;

  private static final int MIN_NUMBER_OF_STRUCT = 800;

  private static final long MAX_DURATION = 1000 * 60 * 60;

  /**
   * Construct a ProcessDefinitionProxy, setting up data as appropriate
   *
   * @param processDefinitionId ID of the process definition to be represented
   */
  private ProcessDefinitionProxy(long processDefinitionId, UserAgentProxy userAgent, String clientContext)
      throws Exception
  {
    this.pdid = processDefinitionId;
    this.userAgentProxy = userAgent;
    this.context = clientContext;
    this.pdStruct = null;
    this.editMode = false;
    this.modified = false;
    this.brandNew = false;
    this.oldToNewIdMap = new Hashtable();

    // Register this proxy for server queue notifications about this process definition.
    WFSessionImpl wfs = (WFSessionImpl) WFSessionImpl.lookupSession(userAgent);
    wfs.registerSQListener(processDefinitionId, this);
  }

  private ProcessDefinitionProxy(ProcessDefinitionProxy nonPrivateCopy) throws Exception
  {
    this.userAgentProxy = nonPrivateCopy.userAgentProxy;
    this.context = nonPrivateCopy.context;
    this.editMode = true;
    this.modified = false;
    this.brandNew = true;
    this.oldToNewIdMap = new Hashtable();
    // The private copy works on a clone of the struct with state forced to 2. That keeps changes
    // to the copy from reaching the struct of the proxy it was copied from.
    this.pdStruct = nonPrivateCopy.pdStruct.cloneStruct();
    this.pdStruct.state = 2;
    this.pdid = pdStruct.processDefinitionId;
    WFSessionImpl wfs = (WFSessionImpl) WFSessionImpl.lookupSession(userAgentProxy);
    wfs.registerSQListener(pdid, this);
  }

  /**
   * Used when creating a PD Proxy object on the client side just prior to Save Brand New,
   * and for archived process definitions.
   * No user agent or context is associated with it yet.
   *
   * @param pds
   */
  private ProcessDefinitionProxy(ProcessDefinitionStruct pds) throws Exception
  {
    this.userAgentProxy = null; // Context switching not done yet.
    this.context = null;
    this.editMode = false;
    this.modified = false;
    this.brandNew = true;
    this.pdStruct = pds;
    this.pdid = pds.processDefinitionId;
    this.oldToNewIdMap = new Hashtable();

  }

  /**
   * private constructor.. used by makeNew
   */
  private ProcessDefinitionProxy(ProcessDefinitionStruct pds, UserAgentProxy userAgent, String clientContext)
      throws Exception
  {
    this.userAgentProxy = userAgent;
    this.context = clientContext;
    this.editMode = true;
    this.modified = true;
    this.brandNew = true;
    this.oldToNewIdMap = new Hashtable();
    this.pdStruct = pds;
    // Definition ids are reassigned before updateTriggers runs, so triggers receive the renumbered
    // process and activity ids. pdid is read only after the renumbering.
    this.pdStruct.changeDefinitionIds(this);
    this.updateTriggers(pdStruct);
    this.pdid = pdStruct.processDefinitionId;

    WFSessionImpl wfs = (WFSessionImpl) WFSessionImpl.lookupSession(userAgent);
    wfs.registerSQListener(pdid, this);
  }

  /**
   *
   * This method provides an unique id for data of this object
   *
   */
  public synchronized long getUniqueId() throws Exception
  {
    Log.println(2, "ProcessDefinitionProxy.getUniqueId");

    // The id block is shared by all proxies, so lock on a shared object.
    synchronized (neededJustForSynchronization)
    {
      if (nextIdValue < nextIdMaximum)
      { // No need to obtain ID from server.
        long nid = nextIdValue++;
        return nid;
      }

      // A proxy with no user agent cannot ask the server, so it takes ids from the local
      // componentId counter instead. makeBrandNew also uses that counter for new definition ids.
      if (userAgentProxy == null)
        return componentId++;
      // Get the next block of ids from the server
      ObjectIDRange range = userAgentProxy.getObjectIDRange(DbObjectTypeEnum.ArrowType, 20);
      nextIdValue = range.idRangeStart;
      nextIdMaximum = range.idRangeEnd;

      long nid = nextIdValue++;
      return nid;
    }
  }

  /**
   * This method provides an unique id by mapping each oldId with a new id
   */
  public synchronized long getNewId(long oldId) throws Exception
  {
    Log.println(2, "ProcessDefinitionProxy.getNewId");
    Long key = new Long(oldId);
    synchronized (oldToNewIdMap)
    {
      // Each old id is mapped to a new id only once. Later calls with the same old id return the
      // same new id, which keeps references between definitions consistent while renumbering.
      Long result = (Long) oldToNewIdMap.get(key);
      if (result == null)
      {
        result = new Long(getUniqueId());
        oldToNewIdMap.put(key, result);
      }

      return result;
    }
  }

  /**
   * The constructor for this class has been made private because we now want to enforce the use of a "factory method"
   * - so that we can ensure that there is only one proxy for a particular process definition id.
   *
   * @param processDefinitionId the ID of the process definition to be represented.
   * @param userAgentProxy the user agent, for the connection to the server.
   * @return A proxy for the required process definition
   */
  public static synchronized ProcessDefinitionProxy getProxy(long processDefinitionId, UserAgentProxy userAgentProxy,
      String clientContext) throws ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.getProxy");
    try
    {
      // Is the required proxy already in existence?
      String idKey = Long.toString(processDefinitionId) + ":" + clientContext;
      // Proxies are cached per process definition id plus client context. Example: id 42 with
      // context ctx gives the key "42:ctx". A cached proxy is returned only if it was created with
      // the same user agent and context.
      ProcessDefinitionProxy proxy = (ProcessDefinitionProxy) pdCache.get(idKey);
      if (null == proxy)
      {
        // There is no current proxy for this id in the cache.
        // Create one, and store it...
        proxy = new ProcessDefinitionProxy(processDefinitionId, userAgentProxy, clientContext);
        // The struct is loaded before the proxy goes into pdCache, so cached proxies start out
        // populated. A load failure leaves nothing in the cache.
        proxy.pdStruct = proxy.getAllDetails(null);
        pdCache.put(idKey, proxy);
      }
      else
      {
        /**
         * Check if the client context used to create this object and the
         * one supplied is the same i.e user has used the same user agent
         * and client context ,otherwise throw exception.
         */
        proxy.checkSameContext(userAgentProxy, clientContext);
      }
      return proxy;
    }catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(18815,e);
      Log.println(0, "ProcessDefinitionProxy.getProxy: " + sof);
      throw sof;
    }
  }
    /**
     * This factory method creates a proxy from the given process definition struct, which includes the ID.
     * The definition ids of the struct are reassigned, and the proxy is added to the cache.
     */
  public static synchronized ProcessDefinitionProxy makeNew(ProcessDefinitionStruct newStruct,
      UserAgentProxy userAgent, String clientContext) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.makeNew");
    try
    {
      ProcessDefinitionProxy newProxy = new ProcessDefinitionProxy(newStruct, userAgent, clientContext);
      String idKey = Long.toString(newProxy.pdStruct.processDefinitionId) + ":" + clientContext;
      pdCache.put(idKey, newProxy);
      return newProxy;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      Log.println(0, "ProcessDefinitionProxy.makeNew: " + sof);
      throw sof;
    }
  }
  /**
   * Returns a brand new process definition proxy. The process definition is NOT yet associated with a user agent or a context.
   *
   * @return ProcessDefinitionProxy
   */
  public static synchronized ProcessDefinitionProxy makeBrandNew() throws RemoteException, ServerOperationFailed
  {
        Log.println(2, "ProcessDefinitionProxy.makeBrandNew");

        try
    {
            ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
            pds.processDefinitionId = componentId++;
            ProcessDefinitionProxy newProxy = new ProcessDefinitionProxy(pds);
      return newProxy;
    }
    catch (Exception e)
    {
            ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      Log.println(0, "ProcessDefinitionProxy.makeBrandNew: " + sof);
      throw sof;
    }
  }
  /**
   * Returns a process definition proxy for an archived process definition.
   *
   * @param pds
   * @return ProcessDefinitionProxy
   */
  public static synchronized ProcessDefinitionProxy makeArchivedProcessDefinition(ProcessDefinitionStruct pds)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.makeArchivedProcessDefinition");

    try
    {
      ProcessDefinitionProxy newProxy = new ProcessDefinitionProxy(pds);
      return newProxy;
    }
    catch(Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      Log.println(0, "ProcessDefinitionProxy.makeArchivedProcessDefinition: " + sof);
      throw sof;
    }
  }

  public static synchronized ProcessDefinitionProxy createProcDefFromXMLHelper(UserAgentProxy userAgentProxy,
      String XMLString, String clientContext) throws RemoteException, ServerOperationFailed
  {
    ProcessDefinitionProxy pdp = userAgentProxy.createProcDefFromXML(XMLString, clientContext);
    return pdp;
  }

  public synchronized boolean isPrivate()
  {
    Log.println(2, "ProcessDefinitionProxy.isPrivate");
    try
    {
      fetchFromServer();
    }
    catch (Exception e)
    {
      Log.println(0, "ProcessDefinitionProxy.isPrivate: " + e);
    }
    // Even if fetching fails, pdStruct is read here. A proxy whose struct is null and cannot be
    // fetched will fail at this line.
    return (pdStruct.state == 2);
  }

  /**
   * Make a copy of this proxy and then convert the copy to become a brand new proxy.
   *
   * @return a new Private ProcessDefinitionProxy
   */
  public synchronized ProcessDefinitionProxy makePrivateProxy() throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.makePrivateProxy");
    try
    {
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // A proxy that is already private is returned itself, not copied.
      if (this.pdStruct.state == 2)
      {
        return this; // Process definition already private.
      }
      ProcessDefinitionProxy newProxy = new ProcessDefinitionProxy(this);
      return newProxy;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10460, e);
      Log.println(0, "ProcessDefinitionProxy.<constructor>: " + sof);
      throw sof;
    }
  }

  /**
   * Function to pass in the session details to a brand-new process definition proxy.
   * This is one way in which a process definition can receive a user agent and context.
   *
   * @param wfs
   */
  public void setWFSession(WFSessionImpl wfs) throws ModelInternalException
  {
    Log.println(2, "ProcessDefinitionProxy.setWFSession");
    // Only brand new proxies that have no user agent yet take the session's user agent and
    // context. An existing association is never replaced.
    if (brandNew)
    {
      if (userAgentProxy == null)
      {
        userAgentProxy = wfs.getUserAgent();
        context = wfs.getContext();
      }
    }
  }

  /**
   * This will be the thing that finishes off the creation of a new process definition:
   * the brand new definition is created on the server and a new proxy for it is returned.
   *
   * @return new ProcessDefinitionProxy
   */
  public synchronized ProcessDefinitionProxy saveBrandNew() throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.saveBrandNew");
    try
    {
      if (!brandNew)
      {
        ServerOperationFailed sof = new ServerOperationFailed(18095);
        Log.println(0, "ProcessDefinitionProxy.saveBrandNew: " + sof);
        throw sof;
      }
      if (userAgentProxy == null)
      {
        ServerOperationFailed sof = new ServerOperationFailed(18207);
        Log.println(0, "ProcessDefinitionProxy.saveBrandNew: " + sof);
        throw sof;
      }

      // Order matters here: work list UDAs are rebuilt, then definition ids are renumbered, then
      // trigger ids follow the new ids. Only after that does the struct go to the server.
      this.getWorkListUDAs(pdStruct);
      this.pdStruct.changeDefinitionIds(this);
      updateTriggers(pdStruct);
      this.userAgentProxy.createProcessDefinition(pdStruct, context);
      // New proxy with appropriate user agent and context
      ProcessDefinitionProxy newProxy = new ProcessDefinitionProxy(this.pdStruct.processDefinitionId, userAgentProxy,
          context);

      // Load the new proxy's struct through its synchronized getAllDetails before it is
      // added to pdCache, and remember a copy as the last saved state.
      newProxy.setLastSaved(newProxy.getAllDetails(null).cloneStruct());

      // ...and store it in the cache.
      String idKey = Long.toString(pdStruct.processDefinitionId) + ":" + context;
      pdCache.put(idKey, newProxy);

      return newProxy;
    }
    catch (Exception e)
    {
      if (e instanceof UnmarshalException)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10244, e);
        Log.println(0, "ProcessDefinitionProxy.saveBrandNew: " + sof);
        throw sof;
      }
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      Log.println(0, "ProcessDefinitionProxy.saveBrandNew: " + sof);
      throw sof;
    }
  }

  /**
   * Function to set the given struct as the last saved Process Definition.
   */
  public void setLastSaved(ProcessDefinitionStruct procDefStruct)
  {
    Log.println(2, "ProcessDefinitionProxy.setLastSaved");
    this.lastSavedPds = procDefStruct;
  }

  /**
   * Handles a notification from the server: on a delete event this proxy is destroyed,
   * otherwise the cached struct is invalidated if the notification carries a newer sequence id.
   */
  public synchronized void forward(NotificationData nd)
  {
    Log.println(2, "ProcessDefinitionProxy.forward");
    /**
     * Remove cache..this is used when someone deletes 
     * the process definition and Delete event is received.
     */
    if (nd.eventType == NotificationTypeEnum.Delete.value())
    {     
      destroy();
      // remove pdStructShare .
      pdStructShare.remove(new Long(pdid));
    }

    /**
     * Nothing can be done ,if the
     * struct is NULL
     */
    if (this.pdStruct == null)
    {
      return;
    }
    if (!(nd instanceof SQNotificationData))
    {
      return;
    }
    SQNotificationData sqnd = (SQNotificationData) nd;
    if (sqnd.objectType != NotificationClassEnum.ProcessDefinition.value())
    {
      return;
    }
    // Only notifications about this definition's own id may invalidate the cache. Notifications
    // for other objects or other definitions are ignored.
    if (sqnd.procDefId != pdid)
    {
      return;
    }

    // If current struct is older than sqnd sequence Id , invalidate it
    invalidateCache(sqnd.sequenceId);
  }

  /**
   * Function to check whether the Proxy object with which this ProcDefProxy
   * object is used is the same.This check is performed by ensuring that the
   * user agent and client context supplied to this object in its
   * method calls is the same as the one given at constructor level.
   */
  private void checkSameContext(UserAgentProxy otherUserAgentProxy, String clientContext) throws ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.checkSameContext");
    // The user agent test compares references. The context is compared by value, so an equal
    // string given later passes.
    if ((this.userAgentProxy.getWrappedObject() == otherUserAgentProxy.getWrappedObject())
        && (this.context == null ? clientContext == null : this.context.equals(clientContext)))
    {
      return;
    }
    ServerOperationFailed sof = new ServerOperationFailed(18822,
        "checkSameContext detected that the user agent and client context are out of sync.");
    Log.println(0, "ProcessDefinitionProxy.checkSameContext: " + sof);
    throw sof;
  }

  /**
   * Populates the process definition struct, if not yet present, from the shared
   * cache or, failing that, from the server, and stores it in the shared cache.
   */
  private void fetchFromServer() throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.fetchFromServer");
    try
    {
      // Get the requested process definition
      if (null != this.pdStruct)
      {
        return; // Already populated
      }
      // Get the requested process definition from the cache if found in it
      Long idkey = new Long(pdid);
      // The shared struct is checked first, and the server is asked only when that misses. A fresh
      // struct is put into pdStructShare after adjustSize has trimmed the table.
      ObjectCacheHolder hldr = (ObjectCacheHolder) pdStructShare.get(idkey);
      if (hldr != null)
      {
        pdStruct = hldr.getProcDefStruct();
      }
      if (null != this.pdStruct)
      {
        return; // Already populated
      }
      this.pdStruct = userAgentProxy.getProcessDefinitionStructFromServer(pdid, context);

      // The server may return null for a missing definition. That case is turned into error 10002
      // and then wrapped as 10078 by the catch below.
      if (this.pdStruct == null)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10002,
            "UserAgent.getProcessDefinition returned a null value");
        Log.println(0, "ProcessDefinitionProxy.fetchFromServer: " + sof);
        throw sof;
      }

      adjustSize(ProcessDefinitionProxy.pdStructShare);
      hldr = new ObjectCacheHolder(null, this.pdStruct);
      // put the processdefinition in cache
      pdStructShare.put(idkey, hldr);
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10078, e);
      sof.setParam(0, Long.toString(pdid));
      Log.println(0, "ProcessDefinitionProxy.fetchFromServer: " + sof);
      throw sof;
    }
  }

  /**
   * Clear the content from the proxy,if the value of sequence Id is
   * greater than that of current struct.
   * @param newSequenceId the new sequenceId for the process definition
   */
  private synchronized void invalidateCache(int newSequenceId)
  {
    Log.println(2, "ProcessDefinitionProxy.invalidateCache");
    // This runs only when the local struct is missing or older than newSequenceId. It first takes
    // the shared struct, then drops that struct as well if it is also older. Either way pdStruct
    // may end up null, and callers must refetch.
    if (this.pdStruct == null || this.pdStruct.sequenceId < newSequenceId)
    {
      this.modified = false;
      Long lPdId = new Long(pdid);
      ObjectCacheHolder hldr = (ObjectCacheHolder) pdStructShare.get(lPdId);
      if (hldr != null)
      {
        pdStruct = hldr.getProcDefStruct();
      }
      else
      {
        pdStruct = null;
      }

      if ((pdStruct != null) && (pdStruct.sequenceId < newSequenceId))
      {
        pdStructShare.remove(lPdId);
        pdStruct = null;
      }
    }
  }

  /**
   * Get the named activity definition, if it exists
   *
   * @param activityDefinitionID The ID of the desired activity definition
   * @return the corresponding activity definition
   */
  public synchronized ActivityDefinitionStruct getActivityDefinition(long activityDefinitionID) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.getActivityDefinition");
    if (null == pdStruct)
    {
      fetchFromServer();
    }
    int len = pdStruct.activityDefinitions.length;
    if (len == 0)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10215);
      Log.println(0, "ProcessDefinitionProxy.getActivityDefinition: " + sof);
      throw sof;
    }
    for (int i = 0; i < len; i++)
    {
      if (pdStruct.activityDefinitions[i].activityDefinitionId == activityDefinitionID)
      {
        return pdStruct.activityDefinitions[i];
      }
    }
    // Not found it, so fail...
    ServerOperationFailed sof = new ServerOperationFailed(10215);
    sof.setParam(0, Long.toString(activityDefinitionID));
    Log.println(0, "ProcessDefinitionProxy.getActivityDefinition: " + sof);
    throw sof;
  }

  /**
   * Add a new activity definition to this proxy.
   * The context is irrelevant.
   */
  public synchronized long addActivityDefinition(ActivityDefinitionStruct newActDefn, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.addActivityDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.addActivityDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // Generate new ids for the activity definition and for its timer definitions.

      long newActId = this.getUniqueId();
      newActDefn.activityDefinitionId = newActId;
      newActDefn.processDefinitionId = this.pdid;

      // Deal with 'null' activity timer definitions.
      if (newActDefn.timerDefinitions != null)
      {
        for (int i = newActDefn.timerDefinitions.length - 1; i >= 0; i--)
        { // New timer ids are generated too
          newActDefn.timerDefinitions[i].activityDefinitionId = newActId; // Setting the activity id
          newActDefn.timerDefinitions[i].timerDefinitionId = this.getUniqueId();
        }
      }

      // Link the activity into the array
      int len = pdStruct.activityDefinitions.length;
      ActivityDefinitionStruct newActs[] = new ActivityDefinitionStruct[len + 1];
      for (int i = 0; i < len; i++)
      { // Copy the old activities
        newActs[i] = pdStruct.activityDefinitions[i];
      }
      newActs[len] = newActDefn; // Add the new one
      modified = true;
      pdStruct.activityDefinitions = newActs;

      return newActId;

    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10014, e);
      Log.println(0, "ProcessDefinitionProxy.addActivityDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Replace the activity definition with the same id.
   */
  public synchronized void modifyActivityDefinition(ActivityDefinitionStruct modAds, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.modifyActivityDefinition");
    if (!editMode)
    {
      ServerOperationFailed sof = new ServerOperationFailed(20016);
      Log.println(0, "ProcessDefinitionProxy.modifyActivityDefinition: " + sof);
      throw sof;
    }
    if (null == pdStruct)
    {
      fetchFromServer();
    }
    int len = pdStruct.activityDefinitions.length;
    long id = modAds.activityDefinitionId;
    for (int i = 0; i < len; i++)
    { // find the activity
      if (pdStruct.activityDefinitions[i].activityDefinitionId == id)
      { // Found it
        // Change the value
        pdStruct.activityDefinitions[i] = modAds;
        modified = true;
        return;
      }
    }
    // Not found it, so fail...
    ServerOperationFailed sof = new ServerOperationFailed(10202);
    sof.setParam(0, Long.toString(id));
    Log.println(0, "ProcessDefinitionProxy.modifyActivityDefinition: " + sof);
    throw sof;
  }

  /**
   * Delete the named activity definition (if it exists)
   * The context is irrelevant.
   *
   * @param delId
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteActivityDefinition(long delId, String context) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.deleteActivityDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteActivityDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      int len = pdStruct.activityDefinitions.length;
      if (0 == len)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10215);
        Log.println(0, "ProcessDefinitionProxy.deleteActivityDefinition: " + sof);
        throw sof;
      }
      int pos = -1;
      for (int i = 0; i < len; i++)
      { // find the activity
        if (delId == pdStruct.activityDefinitions[i].activityDefinitionId)
        {
          pos = i;
          break;
        }
      }
      if (-1 == pos)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10215);
        sof.setParam(0, Long.toString(delId));
        Log.println(0, "ProcessDefinitionProxy.deleteActivityDefinition: " + sof);
        throw sof;
      }

      ActivityDefinitionStruct newActs[] = new ActivityDefinitionStruct[len - 1];
      for (int i = 0; i < pos; i++)
      { // Copy the old activities before deleted item
        newActs[i] = pdStruct.activityDefinitions[i];
      }
      for (int i = pos + 1; i < len; i++)
      { // Copy the old activities after deleted item
        newActs[i - 1] = pdStruct.activityDefinitions[i];
      }
      modified = true;
      pdStruct.activityDefinitions = newActs;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10015, e);
      sof.setParam(0, Long.toString(delId));
      Log.println(0, "ProcessDefinitionProxy.deleteActivityDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Add the given ArrowDefinitionStruct to the ProcessDefinitionStruct.
   *
   * @param newArrowDefn
   * @param context
   * @return
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized long addArrowDefinition(ArrowDefinitionStruct newArrowDefn, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.addArrowDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.addArrowDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // check the source and target activity ids are already present
      // in the existing activities
      boolean sourceOK = false;
      boolean targetOK = false;
      // Find the source and target linked activities for this arrow
      for (int i = pdStruct.activityDefinitions.length - 1; i >= 0; i--)
      {
        long actId = pdStruct.activityDefinitions[i].activityDefinitionId;
        if (actId == newArrowDefn.srcActivityDefinitionId)
          sourceOK = true;
        if (actId == newArrowDefn.targetActivityDefinitionId)
          targetOK = true;
      }
      // Halt unless both were found
      if (!sourceOK)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10059);
        sof.setParam(0, Long.toString(newArrowDefn.srcActivityDefinitionId));
        Log.println(0, "ProcessDefinitionProxy.addArrowDefinition: " + sof);
        throw sof;
      }
      if (!targetOK)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10059);
        sof.setParam(0, Long.toString(newArrowDefn.targetActivityDefinitionId));
        Log.println(0, "ProcessDefinitionProxy.addArrowDefinition: " + sof);
        throw sof;
      }
      // Work out what arrow id to use
      long newArrowId = getUniqueId();
      newArrowDefn.arrowDefinitionId = newArrowId;
      newArrowDefn.processDefinitionId = pdid;

      // Link the arrow into the array
      int len = pdStruct.arrowDefinitions.length;
      ArrowDefinitionStruct newActs[] = new ArrowDefinitionStruct[len + 1];
      for (int i = 0; i < len; i++)
      { // Copy the old arrows
        newActs[i] = pdStruct.arrowDefinitions[i];
      }
      newActs[len] = newArrowDefn; // Add the new one
      modified = true;
      pdStruct.arrowDefinitions = newActs;

      return newArrowDefn.arrowDefinitionId;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10059, e);
      sof.setParam(0, Long.toString(pdid));
      Log.println(0, "ProcessDefinitionProxy.addArrowDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Replace the arrow definition with the same id.
   *
   * @param modArrow
   * @param context
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void modifyArrowDefinition(ArrowDefinitionStruct modArrow, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.modifyArrowDefinition");
    if (!editMode)
    {
      ServerOperationFailed sof = new ServerOperationFailed(20016);
      Log.println(0, "ProcessDefinitionProxy.modifyArrowDefinition: " + sof);
      throw sof;
    }
    if (null == pdStruct)
    {
      fetchFromServer();
    }
    int len = pdStruct.arrowDefinitions.length;
    long id = modArrow.arrowDefinitionId;
    for (int i = 0; i < len; i++)
    { // find the arrow
      if (pdStruct.arrowDefinitions[i].arrowDefinitionId == id)
      { // Found it
        // Change the value
        pdStruct.arrowDefinitions[i] = modArrow;
        modified = true;
        return;
      }
    }
    // Not found it, so fail...
    ServerOperationFailed sof = new ServerOperationFailed(10202);
    sof.setParam(0, Long.toString(id));
    Log.println(0, "ProcessDefinitionProxy.modifyArrowDefinition: " + sof);
    throw sof;

  }

  /**
   * Delete the named arrow definition (if it exists)
   * The context is irrelevant.
   * @param delId - Arrow definition id to be deleted.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteArrowDefinition(long delId, String context) throws RemoteException,
      ServerOperationFailed
  {

    Log.println(2, "ProcessDefinitionProxy.deleteArrowDefinition");
    try
    {

      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteArrowDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      int len = pdStruct.arrowDefinitions.length;
      if (0 == len)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10016);
        Log.println(0, "ProcessDefinitionProxy.deleteArrowDefinition: " + sof);
        throw sof;
      }
      int pos = -1;
      for (int i = 0; i < len; i++)
      { // find the arrow
        if (delId == pdStruct.arrowDefinitions[i].arrowDefinitionId)
        {
          pos = i;
          break;
        }
      }
      if (-1 == pos)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10021);
        Log.println(0, "ProcessDefinitionProxy.deleteArrowDefinition: " + sof);
        throw sof;
      }

      ArrowDefinitionStruct newArrows[] = new ArrowDefinitionStruct[len - 1];
      for (int i = 0; i < pos; i++)
      { // Copy the old arrows before deleted item
        newArrows[i] = pdStruct.arrowDefinitions[i];
      }
      for (int i = pos + 1; i < len; i++)
      { // Copy the old arrows after deleted item
        newArrows[i - 1] = pdStruct.arrowDefinitions[i];
      }
      modified = true;
      pdStruct.arrowDefinitions = newArrows;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10061, e);
      sof.setParam(0, Long.toString(delId));
      Log.println(0, "ProcessDefinitionProxy.deleteArrowDefinition: " + sof);
      throw sof;
    }

  }

  /**
   * Returns the specified activity timer definition, or null if the timer id is -1.
   *
   * @param actDefId Activity definition ID.
   * @param actTimerDefId Activity timer definition ID.
   * @param context Not used.
   * @return
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized ActivityTimerDefinitionStruct getActivityTimerDefinition(long actDefId, long actTimerDefId,
      String context) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.getActivityTimerDefinition");
    try
    {
      ActivityDefinitionStruct act = null;

      // An id of -1 means no timer and returns null. This happens before any lookup, so it works
      // even when the activity id is unknown.
      if (actTimerDefId == -1)
        return (null);

      act = getActivityDefinition(actDefId);

      int len = act.timerDefinitions.length;
      for (int i = 0; i < len; i++)
      {
        if (act.timerDefinitions[i].timerDefinitionId == actTimerDefId)
        {
          return (act.timerDefinitions[i]);
        }
      }
      // Not found it, so fail...
      ServerOperationFailed sof = new ServerOperationFailed(10454);
      sof.setParam(0, Long.toString(actDefId));
      Log.println(0, "ProcessDefinitionProxy.getActivityTimerDefinition: " + sof);
      throw sof;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10454, e);
      sof.setParam(0, Long.toString(actTimerDefId));
      Log.println(0, "ProcessDefinitionProxy.getActivityTimerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Add an activity timer definition to the array in the process definition struct
   * corresponding to the specified activity.
   *
   * If the supplied timer id is one that was deleted earlier in this edit, the mapping
   * from that old id to the newly generated id is recorded in oldToNewIdMap.
   *
   * @param newActTimerDef - Activity Timer definition to be added.
   * @param context - Not used.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized long addActivityTimerDefinition(ActivityTimerDefinitionStruct newActTimerDef, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.addActivityTimerDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.addActivityTimerDefinition: " + sof);
        throw sof;
      }
      ActivityDefinitionStruct act = getActivityDefinition(newActTimerDef.activityDefinitionId);

      Long oldIdLong = null;
      // A timer id that was deleted earlier in this edit is looked up in the deleted list. Whether
      // it was found or not, the timer always receives a new id.
      if (newActTimerDef.timerDefinitionId != -1)
      {
        for (int i = 0; deletedActTimerDefIdList != null && i < deletedActTimerDefIdList.size(); i++)
        {
          if (newActTimerDef.timerDefinitionId == ((Long) deletedActTimerDefIdList.get(i)).longValue())
          {
            oldIdLong = (Long) deletedActTimerDefIdList.get(i);
            break;
          }
        }
      }

      newActTimerDef.timerDefinitionId = getUniqueId();

      // Link the timer into the array
      int len = (act.timerDefinitions == null) ? 0 : act.timerDefinitions.length;
      ActivityTimerDefinitionStruct newTimers[] = new ActivityTimerDefinitionStruct[len + 1];
      for (int i = 0; i < len; i++)
      { // Copy the old timers
        newTimers[i] = act.timerDefinitions[i];
      }
      newTimers[len] = newActTimerDef; // Add the new one
      modified = true;
      act.timerDefinitions = newTimers;

      // The old-to-new mapping is recorded only after the timer is linked in. If linking fails,
      // the map never points to a timer that does not exist.
      if (oldIdLong != null)
        oldToNewIdMap.put(oldIdLong, new Long(newActTimerDef.timerDefinitionId));

      return newActTimerDef.timerDefinitionId;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10452, e);
      Log.println(0, "ProcessDefinitionProxy.addActivityTimerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Modify the specific Activity Timer Definition
   *
   * @param actTimerDef - Activity Timer definition to be modified.
   * @param context - Not used.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void modifyActivityTimerDefinition(ActivityTimerDefinitionStruct actTimerDef, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.modifyActivityTimerDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.modifyActivityTimerDefinition: " + sof);
        throw sof;
      }
      ActivityDefinitionStruct act = getActivityDefinition(actTimerDef.activityDefinitionId);
      int len = act.timerDefinitions.length;
      for (int i = 0; i < len; i++)
      {
        if (act.timerDefinitions[i].timerDefinitionId == actTimerDef.timerDefinitionId)
        { // Found it
          // Change the value
          act.timerDefinitions[i] = actTimerDef;
          modified = true;
          return;
        }
      }
      // Not found it, so fail...
      ServerOperationFailed sof = new ServerOperationFailed(10454);
      Log.println(0, "ProcessDefinitionProxy.modifyActivityTimerDefinition: " + sof);
      throw sof;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10454);
      sof.setParam(0, Long.toString(actTimerDef.timerDefinitionId));
      sof.setParam(1, Long.toString(actTimerDef.activityDefinitionId));
      Log.println(0, "ProcessDefinitionProxy.modifyActivityTimerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Delete all Activity Timer Definitions of the specified Activity Definition.
   *
   * @param actDefId - Activity id whose timer definitions are to be deleted.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteAllActivityTimerDefinitions(long actDefId) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.deleteAllActivityTimerDefinitions");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteAllActivityTimerDefinitions: " + sof);
        throw sof;
      }

      ActivityDefinitionStruct act = getActivityDefinition(actDefId);

      ActivityTimerDefinitionStruct oldTmrDefs[] = act.timerDefinitions;

      // Every removed timer id is recorded, so a later addActivityTimerDefinition that reuses one
      // of those ids can map it to its new id.
      if (deletedActTimerDefIdList == null)
        deletedActTimerDefIdList = new ArrayList();

      for (int i = 0; i < oldTmrDefs.length; i++)
      {
        deletedActTimerDefIdList.add(new Long(oldTmrDefs[i].timerDefinitionId));
      }

      act.timerDefinitions = new ActivityTimerDefinitionStruct[0];

      modified = true;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10472, e);
      sof.setParam(0, Long.toString(actDefId));
      Log.println(0, "ProcessDefinitionProxy.deleteAllActivityTimerDefinitions: " + sof);
      throw sof;
    }
  }

  /**
   * Delete the specified Activity Timer Definition.
   *
   * @param actDefId
   * @param actTimerDefId
   * @param context
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteActivityTimerDefinition(long actDefId, long actTimerDefId, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.deleteActivityTimerDefinition");
    try
    {
      ActivityDefinitionStruct act = null;
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteActivityTimerDefinition: " + sof);
        throw sof;
      }

      act = getActivityDefinition(actDefId);

      int len = act.timerDefinitions.length;
      int pos = -1;
      for (int i = 0; i < len; i++)
      { // find the timer
        if (act.timerDefinitions[i].timerDefinitionId == actTimerDefId)
        {
          pos = i;
          break;
        }
      }
      if (pos < 0)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10453);
        Log.println(0, "ProcessDefinitionProxy.deleteActivityTimerDefinition: " + sof);
        throw sof;
      }

      ActivityTimerDefinitionStruct newTimers[] = new ActivityTimerDefinitionStruct[len - 1];
      for (int i = 0; i < pos; i++)
      { // Copy the old timers before deleted item
        newTimers[i] = act.timerDefinitions[i];
      }
      for (int i = pos + 1; i < len; i++)
      { // Copy the old timers after deleted item
        newTimers[i - 1] = act.timerDefinitions[i];
      }
      modified = true;
      act.timerDefinitions = newTimers;

      if (deletedActTimerDefIdList == null)
        deletedActTimerDefIdList = new ArrayList();
      deletedActTimerDefIdList.add(new Long(actTimerDefId));
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10453, e);
      sof.setParam(0, Long.toString(actTimerDefId));
      sof.setParam(1, Long.toString(actDefId));
      Log.println(0, "ProcessDefinitionProxy.deleteAllActivityTimerDefinitions: " + sof);
      throw sof;
    }
  }

  /**
   * Returns the process timer definition with the given id, or null if the id is -1.
   *
   * @param procTimerDefId
   * @return
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized ProcessTimerDefinitionStruct getProcessTimerDefinition(long procTimerDefId)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.getProcessTimerDefinition");
    ProcessTimerDefinitionStruct ptds = null;
    try
    {
      // An id of -1 returns null. Otherwise a missing struct is fetched first, as in the other
      // accessors.
      if (procTimerDefId == -1)
        return ptds;
      if (null == pdStruct)
      {
        fetchFromServer();
      }

      int len = pdStruct.timerDefinitions.length;

      StringBuffer sb = new StringBuffer(2048);
      sb.append("pdTimerDefId : ");
      for (int i = 0; i < len; i++)
      {
        sb.append(pdStruct.timerDefinitions[i].timerDefinitionId).append(", ");
        if (pdStruct.timerDefinitions[i].timerDefinitionId == procTimerDefId)
        {
          ptds = pdStruct.timerDefinitions[i];
          break;
        }
      }

      if (ptds == null)
      {
        // debug information
        StringBuffer sb1 = new StringBuffer(2048);
        showIdMap(sb1);
        ServerOperationFailed sof = new ServerOperationFailed(10454);
        sof.setParam(0, Long.toString(procTimerDefId));
        Log.println(0, "ProcessDefinitionProxy.getProcessTimerDefinition: " + sof);
        throw sof;
      }
      else
        return ptds;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10432, e);
      sof.setParam(0, Long.toString(procTimerDefId));
      Log.println(0, "ProcessDefinitionProxy.getProcessTimerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Add the given ProcessTimerDefinitionStruct to the ProcessDefinitionStruct.
   *
   * @param procTimerDefn
   * @param context
   * @return
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized long addProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDefn, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.addProcessTimerDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.addProcessTimerDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // Generate a new id for the timer definition.

      procTimerDefn.timerDefinitionId = this.getUniqueId();
      procTimerDefn.processDefinitionId = this.pdid;

      // Link the timer into the array
      int len = pdStruct.timerDefinitions.length;
      ProcessTimerDefinitionStruct newTimers[] = new ProcessTimerDefinitionStruct[len + 1];
      for (int i = 0; i < len; i++)
      { // Copy the old timers
        newTimers[i] = pdStruct.timerDefinitions[i];
      }
      newTimers[len] = procTimerDefn; // Add the new one
      modified = true;
      pdStruct.timerDefinitions = newTimers;

      return procTimerDefn.timerDefinitionId;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10457, e);
      Log.println(0, "ProcessDefinitionProxy.addProcessTimerDefinition: " + sof);
      throw sof;
    }

  }

  public synchronized void modifyProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.modifyProcessTimerDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.modifyProcessTimerDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      int len = pdStruct.timerDefinitions.length;
      long timerId = procTimerDef.timerDefinitionId;
      for (int i = 0; i < len; i++)
      {
        if (pdStruct.timerDefinitions[i].timerDefinitionId == timerId)
        {
          // Change the value
          pdStruct.timerDefinitions[i] = procTimerDef;
          modified = true;
          return;
        }
      }
      // The timer with given id is not found in the list. So
      // throw an exception.
      ServerOperationFailed sof = new ServerOperationFailed(10458);
      Log.println(0, "ProcessDefinitionProxy.modifyProcessTimerDefinition: " + sof);
      throw sof;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10458, e);
      sof.setParam(0, Long.toString(procTimerDef.timerDefinitionId));
      sof.setParam(1, Long.toString(this.pdid));
      Log.println(0, "ProcessDefinitionProxy.modifyProcessTimerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Delete all Process Timer Definitions
   *
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteAllProcessTimerDefinitions() throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.deleteAllProcessTimerDefinitions");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteAllProcessTimerDefinitions: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }

      int len = pdStruct.timerDefinitions.length;

      pdStruct.timerDefinitions = new ProcessTimerDefinitionStruct[0];

      modified = true;

    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10473, e);
      sof.setParam(0, Long.toString(pdid));
      Log.println(0, "ProcessDefinitionProxy.deleteAllProcessTimerDefinitions: " + sof);
      throw sof;
    }

  }

  /**
   * Delete the specified Process Timer Definition.
   *
   * @param procTimerDefId
   * @param context
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteProcessTimerDefinition(long procTimerDefId, String context) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.deleteProcessTimerDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteProcessTimerDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      int len = pdStruct.timerDefinitions.length;

      Long newId = null;
      // Callers may still hold a timer id that was replaced during this edit. That id is
      // translated through oldToNewIdMap to the current id before the search.
      if (oldToNewIdMap != null) newId = (Long) oldToNewIdMap.get(new Long(procTimerDefId));

      if ((newId != null) && (newId.longValue() != procTimerDefId)) procTimerDefId = newId;

      int pos = -1;
      for (int i = 0; i < len; i++)
      { // find the timer
        if (pdStruct.timerDefinitions[i].timerDefinitionId == procTimerDefId)
        {
          pos = i;
          break;
        }
      }
      if (pos < 0)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10432);
        Log.println(0, "ProcessDefinitionProxy.deleteProcessTimerDefinition: " + sof);
        throw sof;
      }

      ProcessTimerDefinitionStruct newTimers[] = new ProcessTimerDefinitionStruct[len - 1];
      for (int i = 0; i < pos; i++)
      { // Copy the old timers before deleted item
        newTimers[i] = pdStruct.timerDefinitions[i];
      }
      for (int i = pos + 1; i < len; i++)
      { // Copy the old timers after deleted item
        newTimers[i - 1] = pdStruct.timerDefinitions[i];
      }
      modified = true;
      pdStruct.timerDefinitions = newTimers;

    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10433, e);
      sof.setParam(0, Long.toString(procTimerDefId));
      Log.println(0, "ProcessDefinitionProxy.deleteProcessTimerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Get all details of the corresponding ProcessDefinitionStruct.
   *
   * @param context Not used.
   * @return ProcessDefinitionStruct
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized ProcessDefinitionStruct getAllDetails(String context) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.getAllDetails");

    if (null == pdStruct)
    {
      fetchFromServer();
    }

    return pdStruct;
  }

  /**
   * Method to replace the process definition struct. This should be issued while in edit mode.
   *
   * @param processDefinition - the new process definition struct.
   * @param notUsed Not used.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized long modifyProcessDefinition(ProcessDefinitionStruct processDefinition, String notUsed)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.modifyProcessDefinition");
    if (!editMode)
    {
      ServerOperationFailed sof = new ServerOperationFailed(20016);
      Log.println(0, "ProcessDefinitionProxy.modifyProcessDefinition: " + sof);
      throw sof;
    }
    // The replacement must be a struct of this definition; pdid stays the same.
    if (processDefinition.processDefinitionId != pdid)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10002);
      sof.setParam(0, processDefinition.processDefinitionId);
      sof.setParam(1, pdid);
      Log.println(0, "ProcessDefinitionProxy.modifyProcessDefinition: " + sof);
      throw sof;
    }
    modified = true;
    this.pdStruct = processDefinition;
    return pdid; // Don't change it
  }

  /**
   * Set new data set definition
   *
   * @param dataSetDefinition
   * @param notUsed
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void setProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition, String notUsed)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.setProcessDataSetDefinition");
    if (!editMode)
    {
      ServerOperationFailed sof = new ServerOperationFailed(20016);
      Log.println(0, "ProcessDefinitionProxy.setProcessDataSetDefinition: " + sof);
      throw sof;
    }
    if (null == pdStruct)
    {
      fetchFromServer();
    }
    modified = true;
    pdStruct.dataset = dataSetDefinition;
  }

  /**
   * Checks if the process definition is modified after it went to the edit mode.
   *
   * @return boolean (if modified true otherwise false)
   */
  public synchronized boolean isModified() throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy: isModified()");
    if (modified)
    { // it is already modified
      return modified;
    }
    else
    { // it was not modified ever before!
      if (lastSavedPds != null)
      {
        // The sequence id is copied over before the comparison, so a sequence id that moved on
        // alone does not count as a change. Only real content differences set modified.
        lastSavedPds.sequenceId = pdStruct.sequenceId;
        if (pdStruct.equalsContent(lastSavedPds))
        {
          modified = false;
        }
        else
        {
          modified = true;
        }
      }
    }
    return modified;

  }

  /**
   * This method is called just to check if the process definition is currently in the edit mode.
   *
   * @return boolean (if in edit mode true otherwise false)
   */
  public synchronized boolean isInEditMode(String context) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy: isInEditMode()");
    return (editMode);
  }
  public synchronized boolean isLockedByOthers() throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy: isLockedByOthers()");
    return (this.userAgentProxy.pdIsLockedForEdit(pdid, context));
  }

  public synchronized int comboEdit(long procInstId, String clientContext) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.comboEdit");
    int procInstStrSeqId;
    try
    {
      // The flag sent to piEdit is false for a brand new definition and true otherwise.
      // comboCancel uses the same mapping for piCancel.
      if (brandNew)
      {
        procInstStrSeqId = userAgentProxy.piEdit(procInstId, clientContext, false);
      }
      else
      {
                procInstStrSeqId = userAgentProxy.piEdit(procInstId, clientContext, true);
      }
            if (pdStruct != null) {
                lastSavedPds = pdStruct.cloneStruct();
                //pdStruct should not refer to struct stored in pdStructShare
                ProcessDefinitionStruct sharedStruct = null;
                Long idkey = new Long(pdid);
                ObjectCacheHolder hldr = (ObjectCacheHolder) pdStructShare.get(idkey);
                if (hldr != null) {
                sharedStruct = hldr.getProcDefStruct();
                }
                if (pdStruct == sharedStruct) {
                pdStruct = pdStruct.cloneStruct();
                }
            } //  if(pdStruct != null)
      editMode = true;
      return procInstStrSeqId;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(18069, e);
      sof.setParam(0, pdid);
      Log.println(0, "ProcessDefinitionProxy.setProcessDataSetDefinition: " + sof);
      throw sof;
    }
  }

  public synchronized void edit(String notUsed) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.edit");
    try
    {
      if (editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10200);
        sof.setParam(0, pdid);
        Log.println(0, "ProcessDefinitionProxy.edit: " + sof);
        throw sof;
      }
      else if (!brandNew)
      {
        if (null == pdStruct)
        {
          fetchFromServer();
        }
        // Editing is refused for state 1. adjustSize also never ages out state-1 structs. State 2
        // is the private state checked in isPrivate.
        if (pdStruct.state == 1)
        {
          ServerOperationFailed sof = new ServerOperationFailed(18352);
          sof.setParam(0, pdid);
          Log.println(0, "ProcessDefinitionProxy.edit: " + sof);
          throw sof;
        }
        userAgentProxy.checkAccessPermission(this.pdStruct, context);
        // pdEdit returns the server's sequence id. invalidateCache uses it to drop local and
        // shared structs older than that id before editing starts.
        int newSequenceId = userAgentProxy.pdEdit(pdid, context);

        // if newSequenceId > this.pdSeqId ,remove the
        // struct from cache and set pdStruct to null .
        invalidateCache(newSequenceId);
        if (null == pdStruct)
        {
          fetchFromServer();
        }
        // The baseline copy used by isModified, commit and cancel is taken only after
        // invalidateCache, so it reflects the newest struct the server reported.
        this.lastSavedPds = this.pdStruct.cloneStruct();
        //pdStruct should not refer to struct stored in pdStructShare
        Long pdIdLng = new Long(pdid);
        ObjectCacheHolder hldr = (ObjectCacheHolder) pdStructShare.get(pdIdLng);
        ProcessDefinitionStruct sharedStruct = null;
        if (hldr != null)
        {
          sharedStruct = hldr.getProcDefStruct();
        }
        // A reference check, not equality: the working copy is cloned only when it is the same
        // object held in pdStructShare. Edits must never mutate the shared struct.
        if (pdStruct == sharedStruct)
        {
          this.pdStruct = this.pdStruct.cloneStruct();
        }
        // The __usedWithLists element is removed while editing. getWorkListUDAs builds it again
        // from the isWorkItemUDA flags on commit or save.
        this.deleteWorkListUDA(pdStruct);
      }
      editMode = true;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(18069, e);
      sof.setParam(0, pdid);
      Log.println(0, "ProcessDefinitionProxy.edit: " + sof);
      throw sof;
    }
  }

  /**
   * Commit changes.
   *
   * @param notUsed Not used.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void commit(String notUsed) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.commit");
    if (!editMode)
    {
      ServerOperationFailed sof = new ServerOperationFailed(20016);
      Log.println(0, "ProcessDefinitionProxy.commit: " + sof);
      throw sof;
    }

    if (lastSavedPds != null)
    {
      // The same sequence-id alignment is done here. An edit that ends up with content equal to
      // the last saved state is treated as unmodified, and commit then cancels on the server
      // instead of committing.
      lastSavedPds.sequenceId = pdStruct.sequenceId;
      if (pdStruct.equalsContent(lastSavedPds))
      {
        modified = false;
      }
      else
      {
        modified = true;
      }
    }

    if (!modified)
    { // And it was not modified
      userAgentProxy.pdCancel(pdid, context);
    }
    else if (!brandNew)
    { // Modified and not just created
      getWorkListUDAs(pdStruct);
      // The server returns the committed struct, and it replaces the local one. The shared cache
      // is refreshed only if it already held an entry for this id, so a commit never adds a new
      // cache entry.
      pdStruct = userAgentProxy.pdCommit(pdid, pdStruct, context);
      Long idkey = new Long(pdid);
      ProcessDefinitionStruct sharedPdStruct = null;
      ObjectCacheHolder hldr = (ObjectCacheHolder) pdStructShare.get(idkey);
      if (hldr != null)
      {
        sharedPdStruct = hldr.getProcDefStruct();
      }

      if (sharedPdStruct != null)
      {
        adjustSize(pdStructShare);
        pdStructShare.put(idkey, new ObjectCacheHolder(null, pdStruct));
      }
      lastSavedPds = pdStruct;
    }
    else
    { // and if it is brandNew, then create a new process definition on the server
      // For a brand new definition, commit creates it on the server. pdStruct is then cleared so
      // the next access loads the server's version of it.
      userAgentProxy.createProcessDefinition(pdStruct, context);
      lastSavedPds = pdStruct;
      brandNew = false;
      // We cannot show this process definition as a brand new process anymore,
      // so set the pdStruct to null. Therefore the next access
      // will fetch the actual data from the server.
      pdStruct = null;
    }
    modified = false;
    editMode = false;
  }

  /**
   * Commit changes to the process instance together with the process definition.
   *
   * @param procInstId
   * @param procEditStr
   * @param clientContext
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized ProcessInstanceStruct comboCommit(long procInstId, ProcessEditStruct procEditStr,
      String clientContext) throws RemoteException, ServerOperationFailed
  {
    // Works out ProcDefModificationState for the combined commit: 2 for a brand new definition, 1
    // for a modified one, 0 when the definition part is unchanged, in which case its edit is
    // cancelled first. Only a brand new definition that is also private gets fresh definition ids
    // before the instance is committed.
    Log.println(2, "ProcessDefinitionProxy.comboCommit");
    boolean createPrivate = false;

    if (procEditStr.processStructureModified)
    {
      if (brandNew)
      {
        procEditStr.ProcDefModificationState = 2;
        if (isPrivate())
        {
          createPrivate = true;
        }
      }
      else if (modified)
      {
        procEditStr.ProcDefModificationState = 1;
      }
      else
      { // And it was not modified
        procEditStr.ProcDefModificationState = 0;
        this.cancel(clientContext);
      }
    }
    else
    {
      procEditStr.ProcDefModificationState = 0;
      this.cancel(clientContext);
    }

    try
    {
      if (createPrivate)
      {
        // Renumbering runs in a fixed order: definition ids, then trigger ids, then the instance's
        // references, then the modified activity ids. All of them resolve through getNewId, so the
        // same old id always maps to the same new id here.
        this.pdStruct.changeDefinitionIds(this);
        updateTriggers(pdStruct);
        procEditStr.procInstStruct.updateDefinitionIds(this);

        for (int i = 0; i < procEditStr.modifiedActivityId.length; i++)
        {
          long newId = this.getNewId(procEditStr.modifiedActivityId[i]);
          procEditStr.modifiedActivityId[i] = newId;
        }

        // The proxy is filed under its old id in both caches. It must be removed from them before
        // pdid is switched to the new id, or the old entries could never be found again.
        String idKey = Long.toString(pdid) + ":" + context;
        pdCache.remove(idKey);
        pdStructShare.remove(new Long(pdid));
                pdid = pdStruct.processDefinitionId;
      }
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(10220,
          "new private process definition");
      Log.println(0, "ProcessDefinitionProxy.comboCommit: " + sof);
      throw sof;
    }

    procEditStr.procDefStruct = pdStruct;
    // The old-to-new id map goes to the server with the struct, so it can relate timer ids that
    // were deleted and re-added during this edit.
    procEditStr.timerIdMap = oldToNewIdMap;

    ProcessInstanceStruct piStruct = null;

    piStruct = userAgentProxy.piCommit(procInstId, procEditStr, clientContext);
    // The shared struct for this id is dropped because the server commit makes it stale. The next
    // read fetches it again.
    pdStructShare.remove(new Long(pdid));

    modified = false;
    editMode = false;
    pdStruct = null;

    ActivityInstanceStruct[] ais = piStruct.activities;

    deletedActTimerDefIdList = null;

    return piStruct;
  }

  /**
   * Cancel the combined edit of process instance and process definition.
   *
   * @param procInstId
   * @param clientContext
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void comboCancel(long procInstId, String clientContext) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.comboCancel");

    if (brandNew)
    {
      userAgentProxy.piCancel(procInstId, clientContext, false);
    }
    else
    {
      userAgentProxy.piCancel(procInstId, clientContext, true);
    }

    // Only modified structs are dropped on cancel, so the next access refetches them. An
    // unmodified struct is kept.
    if (modified)
    {
      pdStruct = null;
      modified = false;
    }
    editMode = false;
  }
  /**
   * Cancel without committing any changes.
   *
   * @throws RemoteException
   */
  public synchronized void cancel(String notUsed) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.cancel");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.cancel: " + sof);
        throw sof;
      }

      if (lastSavedPds != null)
      {
        lastSavedPds.sequenceId = pdStruct.sequenceId;
        if (pdStruct.equalsContent(lastSavedPds))
        {
          modified = false;
        }
        else
        {
          modified = true;
        }
      }

      if (modified)
      {
        // Read the process definition struct again
        if (brandNew)
        {
          long procId = pdStruct.processDefinitionId;
          ProcessDefinitionStruct newPdStruct = new ProcessDefinitionStruct();
          newPdStruct.processDefinitionId = procId;
          pdStruct = newPdStruct;
        }
        else
        {
          pdStruct = null; // This will force it to refresh at
          // next "getAllDetails" call
        }
      }
      if (!brandNew)
      { // Remove the edit mode
        userAgentProxy.pdCancel(pdid, context);
      }
    }
    finally
    {
      modified = false;
      editMode = false;
    }
  }

  /**
   * Create an instance of the current Process Definition, which can then be started.
   *
   * @param notUsed
   * @return
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized ProcessInstanceProxy createProcess(String notUsed) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.createProcess");
    try
    {
      if (editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10200);
        sof.setParam(0, Long.toString(pdid));
        Log.println(0, "ProcessDefinitionProxy.createProcess: " + sof);
        throw sof;
      }
      long newPIId = userAgentProxy.pdCreateProcess(pdid, context);
      return ProcessInstanceProxy.getProcInstProxy(newPIId, userAgentProxy, context);
    }
    catch (Exception e)
    {
      if (e instanceof java.rmi.UnmarshalException)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10244, e);
        Log.println(0, "ProcessDefinitionProxy.createProcess: " + sof);
        throw sof;
      }
      ServerOperationFailed sof = new ServerOperationFailed(10033, e);
      Log.println(0, "ProcessDefinitionProxy.createProcess: " + sof);
      throw sof;
    }
  }

  /**
   * @param avl
   * @param dataSetAvl
   * @param attachments
   * @param notUsed
   * @return ProcessInstanceProxy
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized ProcessInstanceProxy startNewProcessWithData(ProcessInstanceAVLElement[] avl,
      NameValueStruct[] dataSetAvl, NameValueStruct[] attachments, String notUsed) throws RemoteException,
      ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.startNewProcessWithData");
    if (editMode)
    {
      ServerOperationFailed sof = new ServerOperationFailed(20018);
      Log.println(0, "ProcessDefinitionProxy.startNewProcessWithData: " + sof);
      throw sof;
    }
    long newPIId = userAgentProxy.pdStartNewProcessWithData(pdid, avl, dataSetAvl, attachments, context);
    try
    {
      return ProcessInstanceProxy.getProcInstProxy(newPIId, userAgentProxy, context);
    }
    catch (Exception e)
    {
      throw new ServerOperationFailed(e);
    }
  }

  private void showIdMap(StringBuffer sb)
  {
    Log.println(2, "ProcessDefinitionProxy.showIdMap");
    sb.append("Id Map : ");
    if (oldToNewIdMap == null)
      sb.append("Null");
    else
    {
      Enumeration e = oldToNewIdMap.keys();
      while (e.hasMoreElements())
      {
        Object key = e.nextElement();
        Object value = oldToNewIdMap.get(key);
        sb.append(key).append("->").append(value);
      }
    }
  }

  /**
   * This function returns ProcessDefinitionProxy to its initial state.
   * non-editable
   *
   *
   */
  public synchronized void clearStruct()
  {
    Log.println(2, "ProcessDefinitionProxy.clearStruct");
    // In edit mode the struct holds unsaved changes, so it is kept.
    if (!editMode)
    {
      pdStruct = null;
    }
  }

  /**
   * This function removes this proxy instance from the local cache and
   * unregisters it from server queue notifications.
   * It is used, among others, when the corresponding process definition
   * is deleted on the server.
   */
  public synchronized void destroy()
  {
    Log.println(2, "ProcessDefinitionProxy.destroy");
    // remove from local cache
    String idKey = Long.toString(pdid) + ":" + context;
    try
    {
      // Cleanup failures are ignored so the rest of destroy still runs.
      pdCache.remove(idKey);
    }
    catch (Exception e)
    {
    }
    try
    {
      WFSessionImpl wfs = (WFSessionImpl) WFSessionImpl.lookupSession(userAgentProxy);
      wfs.unRegisterSQListener(pdid, this);
    }
    catch (Exception e)
    {
    }
  }
  /**
   * Method to add an listener to this object
   *
   * @param plan
   */
  public void addPlanListener(PlanListener plan) throws Exception
  {
    Log.println(2, "ProcessDefinitionProxy.addPlanListener");
    _listeners = PlanEventMulticaster.add(_listeners, plan);
  }

  /**
   * Method to Remove the PlanListener...
   *
   * @param plan
   */
  public void removePlanListener(PlanListener plan) throws Exception
  {
    Log.println(2, "ProcessDefinitionProxy.removePlanListener");
    _listeners = PlanEventMulticaster.remove(_listeners, plan);
  }

  /**
   * Method to fire the PlanChanges
   *
   * @param event
   */
  public void fireEvent(PlanEvent event)
  {
    Log.println(2, "ProcessDefinitionProxy.fireEvent");
    if (_listeners != null)
    {
      _listeners.planChanged(event);
    }
  }

  /**
   * for Plan Changed.(if the plan is modified)
   *
   */
  public boolean isPlanChanged() throws ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.isPlanChanged");
    // A plan change can only be tested for a saved definition that has a baseline. Brand new
    // definitions, or ones with no baseline, fail with 18248.
    if (lastSavedPds != null && !brandNew)
    {
      if (null == pdStruct)
      {
        return false;
      }
      lastSavedPds.sequenceId = pdStruct.sequenceId;
      if (pdStruct.equalsContent(lastSavedPds))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    else
    {
      ServerOperationFailed sof = new ServerOperationFailed(18248, "Id = "
          + pdid);
      Log.println(0, "ProcessDefinitionProxy.isPlanChanged: " + sof);
      throw sof;
    }
  }

  /**
   * Marks the UDAs used with work lists and records their names in the
   * __usedWithLists element of the data set, rejecting repeated names.
   */
  private void getWorkListUDAs(ProcessDefinitionStruct pds) throws ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.getWorkListUDAs");
    /**
     * seggregate the uda variables according to if they are used for worklist.
     */
    DataSetDefinitionStruct ds = pds.dataset;
    DataSetDefinitionElementStruct dse[] = ds.elements;
    Vector udasVector = new Vector();
    StringBuffer udaList = new StringBuffer();
    String usedWithLists = null;
    // boolean field to seggregate UDA.
    boolean workListExist = false;

        String[] badNames = null;

    // hashtable to segrregate uda's which are used with lists
    Hashtable udalist = new Hashtable();

    // The data set is scanned in three passes. First, any element already flagged isWorkItemUDA
    // makes the flags the source of truth. Otherwise the comma list stored in __usedWithLists is
    // used. Last, a fresh __usedWithLists is rebuilt from the flagged names.
    if ((dse != null) && (dse.length > 0))
    {
            String[] names = new String[dse.length];
      for (int i = 0; i < dse.length; i++)
      {
        /**
         * check if the uda variable is used for work item..
         */
        if (dse[i].isWorkItemUDA)
        {
          usedWithLists = null;
          workListExist = true;
          break;
        }
      }// for

      /**
       * If no variable is flagged as work item UDA, the __usedWithLists
       * element is used instead.
       */
      if (!workListExist)
      {
        for (int i = 0; i < dse.length; i++)
        {
          if (dse[i].name.equals("__usedWithLists"))
          {
            usedWithLists = dse[i].value;
            break;
          } // if
        }// for
      }// !workListExist
      if ((usedWithLists != null) && (usedWithLists.length() > 0))
      {
        String[] udas = Utils.splitString(usedWithLists);
        for (int j = 0; j < udas.length; j++)
        {
          udalist.put(udas[j], udas[j]);
        }
      } // using lists != null

      int count = 0;
      for (int i = 0; i < dse.length; i++)
      {
        /**
         * Skip usedWithLists variable.. if it has been recognized to be
         * present in the DataSetDEFElem[]
         */
        if (!dse[i].name.equals("__usedWithLists"))
        {
          if (udalist.get(dse[i].name) != null)
          {
            /**
             * Variables listed in __usedWithLists are flagged as work item UDAs.
             */
            dse[i].isWorkItemUDA = true;
            // A name listed in __usedWithLists gets the work item flag and has its attribute
            // recomputed from the element.
            dse[i].attribute = DataItemRefImpl.getAttribute(dse[i]);
          }// if

          // The old __usedWithLists element is left out of udasVector. The elements array is
          // rewritten only when at least one work item UDA exists. Otherwise the old array,
          // including any old __usedWithLists, is kept as it is.
          udasVector.addElement(dse[i]);

          if (dse[i].isWorkItemUDA)
          {
                        names[i] = dse[i].name;
            if (dse[i].name == null)
            {
              throw new IllegalArgumentException("getWorkListUDAs found a UDA variable without a name (uda #" + i + ")");
            }
            if (count == 0)
            {
              udaList.append(dse[i].name);
            }
            else
            {
              udaList.append("," + dse[i].name); // Append , also
            }
            count++;
          }// if
                        // Repeated names among the flagged work item UDAs are rejected with error
                        // 20015, which lists the repeated names separated by commas.
                        badNames = UdaNameSanitizer.getRepeatIdentifiers(names);
                        if ((badNames != null) && (badNames.length > 0)) {
                            StringBuffer repeats = new StringBuffer(128);
                            for (int j = 0; j < badNames.length; j++) {
                                repeats.append(badNames[j]);
                                if (j < badNames.length - 1) {
                                    repeats.append(",");
                                }
                            }
                            ServerOperationFailed sof = new ServerOperationFailed(20015, repeats.toString());
                            Log.println(0, "ProcessDefinitionProxy.validateUDAs: " + sof);
                            throw sof;
                        }

        }// Not the uda.
      } // for
      /**
       * Add the usedWithList variable.. if available.
       */
      if (udaList.toString().length() > 0)
      {

        // The new __usedWithLists element holds the flagged names joined by commas in data-set
        // order. Example: flags on a and c give "a,c".
        udasVector.addElement(new DataSetDefinitionElementStruct("__usedWithLists",
            1, udaList.toString()));

        DataSetDefinitionElementStruct newUdas[] = new DataSetDefinitionElementStruct[udasVector.size()];
        udasVector.copyInto(newUdas);
        pds.dataset.elements = newUdas;
      }
    } // if ((dse != null)&&(dse.length > 0))
  }// end of getWorkListUDAs(PDStruct..)

  private void deleteWorkListUDA(ProcessDefinitionStruct pds) throws ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.deleteWorkListUDA");
    /**
     * Remove the __usedWithLists element from the data set, if present.
     */
    DataSetDefinitionStruct ds = pds.dataset;
    DataSetDefinitionElementStruct dse[] = ds.elements;
    Vector udasVector = new Vector();
    boolean usedWithListExist = false;
    if ((dse != null) && (dse.length > 0))
    {
      int count = 0;
      for (int i = 0; i < dse.length; i++)
      {
        if (dse[i].name.equals("__usedWithLists"))
        {
          usedWithListExist = true;
        }
        else
        {
          udasVector.addElement(dse[i]);
        }
      }

      /**
       * Replace the elements only if the usedWithList variable was found.
       */
      if (usedWithListExist)
      {
        DataSetDefinitionElementStruct newUdas[] = new DataSetDefinitionElementStruct[udasVector.size()];
        udasVector.copyInto(newUdas);
        pds.dataset.elements = newUdas;
      }
    }// (dse != null)&&( dse.length > 0))
  }// end of deleteWorkListUDA(PDStruct..)

  /**
   * Adds a trigger to a node.
   *
   * @param newTrgDef New trigger definition structure.
   * @param actDefId Activity definition ID to which the trigger is to be associated.
   * @param context
   * @return Id of the newly added Trigger.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized long addTriggerDefinition(TriggerDefinitionStruct newTrgDef, long actDefId, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.addTriggerDefinition(node)");
    try
    {

      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.addActivityDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }

      long newTrgId = getUniqueId();
      newTrgDef.id = newTrgId;
      newTrgDef.activityDefinitionId = actDefId;
      newTrgDef.processDefinitionId = pdid;

      // Link the trigger into the activity's array
      ActivityDefinitionStruct ads = getActivityDefinition(actDefId);

      int len = ads.triggerDefinitions.length;
      TriggerDefinitionStruct newTrgs[] = new TriggerDefinitionStruct[len + 1];
      for (int i = 0; i < len; i++)
      { // Copy the old triggers
        newTrgs[i] = ads.triggerDefinitions[i];
      }
      newTrgs[len] = newTrgDef; // Add the new one

      ads.triggerDefinitions = newTrgs;
      modified = true;
      return newTrgId;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21032, e);
      sof.setParam(0, "Node");
      sof.setParam(1, actDefId);
      Log.println(0, "ProcessDefinitionProxy.addTriggerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Adds a trigger to the whole plan.
   *
   * @param newTrgDef New trigger definition structure.
   * @param context
   * @return Id of the freshly added trigger.
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized long addTriggerDefinition(TriggerDefinitionStruct newTrgDef, String context)
      throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.addTriggerDefinition");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.addActivityDefinition: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      long newTrgId = getUniqueId();
      newTrgDef.id = newTrgId;
      newTrgDef.activityDefinitionId = -1;
      newTrgDef.processDefinitionId = pdid;

      // Link the trigger into the array
      int len = pdStruct.triggerDefinitions.length;
      TriggerDefinitionStruct newTrgs[] = new TriggerDefinitionStruct[len + 1];
      for (int i = 0; i < len; i++)
      { // Copy the old triggers
        newTrgs[i] = pdStruct.triggerDefinitions[i];
      }
      newTrgs[len] = newTrgDef; // Add the new one

      pdStruct.triggerDefinitions = newTrgs;
      modified = true;
      return newTrgId;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21032, e);
      sof.setParam(0, "Plan");
      sof.setParam(1, pdid);
      Log.println(0, "ProcessDefinitionProxy.addTriggerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Deletes one trigger of a node.
   *
   * @param delId Trigger definition id to be deleted.
   * @param actDefId Activity definition ID to which the trigger is associated.
   * @param context
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteTriggerDefinition(long delId, long actDefId, String context) throws RemoteException,
      ServerOperationFailed
  {

    Log.println(2, "ProcessDefinitionProxy.deleteTriggerDefinition(activity)");

    try
    {

      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition(activity): " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // get the activity.
      ActivityDefinitionStruct adStruct = getActivityDefinition(actDefId);

      int len = adStruct.triggerDefinitions.length;
      if (0 == len)
      {
        ServerOperationFailed sof = new ServerOperationFailed(21033);
        sof.setParam(0, "Node");
        sof.setParam(1, actDefId);
        Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition(activity): " + sof);
        throw sof;
      }
      int pos = -1;
      for (int i = 0; i < len; i++)
      { // find the trigger
        if (delId == adStruct.triggerDefinitions[i].id)
        {
          pos = i;
          break;
        }
      }
      if (-1 == pos)
      {
        ServerOperationFailed sof = new ServerOperationFailed(21031, Long
            .toString(delId));
        Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition(activity): " + sof);
        throw sof;
      }

      TriggerDefinitionStruct newTrgs[] = new TriggerDefinitionStruct[len - 1];
      for (int i = 0; i < pos; i++)
      { // Copy the old triggers before deleted item
        newTrgs[i] = adStruct.triggerDefinitions[i];
      }
      for (int i = pos + 1; i < len; i++)
      { // Copy the old triggers after deleted item
        newTrgs[i - 1] = adStruct.triggerDefinitions[i];
      }
      modified = true;
      adStruct.triggerDefinitions = newTrgs;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21034, e);
      sof.setParam(0, delId);
      Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition(activity): " + sof);
      throw sof;
    }
  }

  /**
   * Deletes one trigger of the whole plan.
   *
   * @param delId Trigger definition id to be deleted.
   * @param context
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteTriggerDefinition(long delId, String context) throws RemoteException,
      ServerOperationFailed
  {

    Log.println(2, "ProcessDefinitionProxy.deleteTriggerDefinition");

    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition: " + sof);
        throw sof;
      }

      if (null == pdStruct)
      {
        fetchFromServer();
      }

      int len = pdStruct.triggerDefinitions.length;
      if (0 == len)
      {
        ServerOperationFailed sof = new ServerOperationFailed(21033);
        sof.setParam(0, "Plan");
        sof.setParam(1, pdid);
        Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition: " + sof);
        throw sof;
      }
      int pos = -1;
      for (int i = 0; i < len; i++)
      { // find the trigger
        if (delId == pdStruct.triggerDefinitions[i].id)
        {
          pos = i;
          break;
        }
      }
      if (-1 == pos)
      {
        ServerOperationFailed sof = new ServerOperationFailed(21031, Long
            .toString(delId));
        Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition(activity): " + sof);
        throw sof;
      }

      TriggerDefinitionStruct newTrgs[] = new TriggerDefinitionStruct[len - 1];
      for (int i = 0; i < pos; i++)
      { // Copy the old triggers before deleted item
        newTrgs[i] = pdStruct.triggerDefinitions[i];
      }
      for (int i = pos + 1; i < len; i++)
      { // Copy the old triggers after deleted item
        newTrgs[i - 1] = pdStruct.triggerDefinitions[i];
      }
      modified = true;
      pdStruct.triggerDefinitions = newTrgs;
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21034, e);
      sof.setParam(0, delId);
      Log.println(0, "ProcessDefinitionProxy.deleteTriggerDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Deletes all the triggers of Plan.
   *
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteAllTriggerDefinitions() throws RemoteException, ServerOperationFailed
  {

    Log.println(2, "ProcessDefinitionProxy.deleteAllTriggerDefinitions");
    try
    {
      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteAllTriggerDefinitions: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // modified is set only if there was something to remove.
      if (pdStruct.triggerDefinitions != null && pdStruct.triggerDefinitions.length > 0)
      {
        pdStruct.triggerDefinitions = new TriggerDefinitionStruct[0];
        modified = true;
      }
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21035, e);
      sof.setParam(0, "Plan");
      sof.setParam(1, pdid);
      Log.println(0, "ProcessDefinitionProxy.deleteAllTriggerDefinitions: " + sof);
      throw sof;
    }
  }

  /**
   * Delete all trigger definitions of a node.
   *
   * @param actDefId
   * @throws RemoteException
   * @throws ServerOperationFailed
   */
  public synchronized void deleteAllTriggerDefinitions(long actDefId) throws RemoteException, ServerOperationFailed
  {

    Log.println(2, "ProcessDefinitionProxy.deleteAllTriggerDefinitions(activity)");

    try
    {

      if (!editMode)
      {
        ServerOperationFailed sof = new ServerOperationFailed(20016);
        Log.println(0, "ProcessDefinitionProxy.deleteAllTriggerDefinitions: " + sof);
        throw sof;
      }
      if (null == pdStruct)
      {
        fetchFromServer();
      }
      // get the activity.
      ActivityDefinitionStruct adStruct = getActivityDefinition(actDefId);
      if (adStruct.triggerDefinitions != null && adStruct.triggerDefinitions.length > 0)
      {
        adStruct.triggerDefinitions = new TriggerDefinitionStruct[0];
        modified = true;
      }
    }
    catch (Exception e)
    {
      ServerOperationFailed sof = new ServerOperationFailed(21035, e);
      sof.setParam(0, "Node");
      sof.setParam(1, actDefId);
      Log.println(0, "ProcessDefinitionProxy.deleteAllTriggerDefinitions(activity): " + sof);
      throw sof;
    }
  }

  /**
   * Assigns best possible ids to trigger definitions
   */

  private void updateTriggers(ProcessDefinitionStruct pdStruct) throws Exception
  {
    TriggerDefinitionStruct[] triggers = pdStruct.triggerDefinitions;

    // Plan-level triggers use activity id -1. Node triggers take the id of the activity that holds
    // them.
    long adId = -1l;
    long pdId = pdStruct.processDefinitionId;

    if (triggers != null && triggers.length > 0)
    {
      for (int i = 0; i < triggers.length; i++)
      {
        TriggerDefinitionStruct trigger = triggers[i];
        trigger = TriggerDefImpl.updateIds(trigger, pdId, adId);
        triggers[i] = trigger;
      }

      pdStruct.triggerDefinitions = triggers;
    }

    for (int actIndex = 0; actIndex < pdStruct.activityDefinitions.length; actIndex++)
    {
      ActivityDefinitionStruct ads = pdStruct.activityDefinitions[actIndex];
      triggers = ads.triggerDefinitions;
      if (triggers != null && triggers.length > 0)
      {
        adId = ads.activityDefinitionId;
        for (int i = 0; i < triggers.length; i++)
        {
          TriggerDefinitionStruct trigger = triggers[i];
          trigger = TriggerDefImpl.updateIds(trigger, pdId, adId);
          triggers[i] = trigger;
        }

        ads.triggerDefinitions = triggers;
      }
    }
  }

  /**
   * Set the state of the trigger
   *
   * @param trigger trigger instance of which the state is to be changed
   * @param state new state for the trigger
   *
   * @return int previous state held by the trigger
   */

  public int setTriggerState(TriggerDefinitionStruct trigger, int state) throws RemoteException, ServerOperationFailed
  {
    Log.println(2, "ProcessDefinitionProxy.setTriggerState(" + trigger.id + ", " + state + ")");

    int prevState = trigger.state;
    try
    {
      if (null == pdStruct)
      {
        fetchFromServer();
      }

      // Trigger state is sent to the server only outside edit mode. While editing, the trigger's
      // current state is returned unchanged.
      if (!this.isInEditMode(null))
      {
        userAgentProxy.checkAccessPermission(this.pdStruct, context);
        prevState = userAgentProxy.setTriggerState(trigger, state);
      }
    }
    catch (Exception e)
    {
      throw new ServerOperationFailed(e);
    }

    return prevState;
  }

  // globals for handling obtaining id numbers from the server.
  private static Long neededJustForSynchronization = new Long(876);

  // Next id of the current block
  private static long nextIdValue = 0;

  // End of the current block; -1 means no block has been obtained yet
  private static long nextIdMaximum = -1;

  /**
   * Used to trim cache size. Above the maximum size the oldest entries are removed
   * down to the minimum size; otherwise only entries older than an hour are removed.
   *
   * @param table
   * @return
   */
  private static synchronized Hashtable adjustSize(Hashtable table)
  {
    Log.println(2, "adjustSize(" + table.size() + ")");

    int noOfElements = table.size();

    // The array is sized from a single size() call. If the table shrank before the enumeration
    // finished, trailing array slots stay null.
    ObjectCacheHolder[] hldrArray = new ObjectCacheHolder[noOfElements];

    Enumeration sElements = table.elements();
    for (int i = 0; i < noOfElements; i++)
    {
      if (sElements.hasMoreElements()) hldrArray[i] = (ObjectCacheHolder) sElements.nextElement();
    }

    Arrays.sort(hldrArray);

    // With at most MAX_NUMBER_OF_STRUCT entries, only entries older than an hour are removed, and
    // structs in state 1 are kept. The scan walks entries in the order Arrays.sort puts them, and
    // it stops at the first entry younger than MAX_DURATION.
    if (table.size() <= ProcessDefinitionProxy.MAX_NUMBER_OF_STRUCT)
    {
      long elapsedTime;
      long currTime = System.currentTimeMillis();

      for (int i = 0; i < hldrArray.length; i++)
      {
        elapsedTime = currTime - hldrArray[i].getTime();
        if (elapsedTime < ProcessDefinitionProxy.MAX_DURATION) // stop if the next entry is younger than an hour.
        {
          return table;
        }
        ProcessDefinitionStruct pdStruct = hldrArray[i].getProcDefStruct();
        if (pdStruct.state != 1)
        {
          table.values().remove(hldrArray[i]);
        }
      }
      return table;
    }

    // Above the limit, entries are removed from the start of the sorted order until
    // MIN_NUMBER_OF_STRUCT remain, with no check on state or age. Example: 1005 entries means 205
    // removals.
    int noOfitemTobeRemoved = noOfElements - ProcessDefinitionProxy.MIN_NUMBER_OF_STRUCT;
    for (int i = 0; i < noOfitemTobeRemoved; i++)
    {
      table.values().remove(hldrArray[i]);
    }
    return table;
  }

}

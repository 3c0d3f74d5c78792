package com.belnonex.iflow.serveree.impl.cache;

import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.serveree.impl.analytics.AnalyticsTimerTaskHandler;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server's cache of loaded objects. Process definitions and instances are kept here only
 * when the setting ObjectCacheEnabled is true (LookupService); otherwise every use loads them
 * from the database, so a rolled-back transaction leaves no stale object behind.
 */
public class ObjectCache {

    private static AnalyticsTimerTaskHandler analyticsTimerTask;

    /** CachedObjectTypeEnum -> (Long id -> object) */
    private static Hashtable cache = new Hashtable();

    /** E-mail messages waiting to be posted. */
    private static Vector emailNotifications = new Vector();

    public static void setAnalyticsTimerTask(AnalyticsTimerTaskHandler task) {
        analyticsTimerTask = task;
    }

    /** @return the cached object, null if there is none */
    public static Object getCachedObject(CachedObjectTypeEnum type, long id) {
        // This read takes no class lock; Hashtable's own synchronization keeps each get
        // consistent.
        Hashtable objects = (Hashtable) cache.get(type);
        return objects == null ? null : objects.get(new Long(id));
    }

    /**
     * Synchronized so that two first puts for one type cannot each create a map and lose one map's
     * entries.
     */
    public static synchronized void putCachedObject(CachedObjectTypeEnum type, long id, Object object) {
        Hashtable objects = (Hashtable) cache.get(type);
        if (objects == null) {
            objects = new Hashtable();
            cache.put(type, objects);
        }
        objects.put(new Long(id), object);
    }

    public static void deleteCachedObject(CachedObjectTypeEnum type, long id) {
        Hashtable objects = (Hashtable) cache.get(type);
        // A type that was never put has no map, so there is nothing to remove.
        if (objects != null)
            objects.remove(new Long(id));
    }

    /** @return the details of the process instance: the cached object's, else the database's */
    public static ProcessInstanceStruct getProcessInstance(long processInstanceId, DbServiceSR dbs)
            throws ServerOperationFailed {
        ProcessInstanceER pi = (ProcessInstanceER) getCachedObject(CachedObjectTypeEnum.ProcInstAccess,
                processInstanceId);
        // A cached live instance answers for itself, with a null client context.
        if (pi != null)
            return pi.getAllDetails(null);
        try {
            return dbs.getProcessInstanceStruct(processInstanceId);
        } catch (DbOperationFailed dof) {
            // 10448 carries the instance id as its parameter.
            throw new ServerOperationFailed(10448, dof, Long.toString(processInstanceId));
        }
    }

    /**
     * Completes the sub-process links of a plan: an activity that names its sub-process plan
     * only by name gets the id of the published version of that plan.
     */
    public static void loadDSV(long processDefinitionId, ProcessDefinitionStruct pds, DbServiceSR dbs)
            throws ServerOperationFailed {
        try {
            for (int i = 0; pds.activityDefinitions != null && i < pds.activityDefinitions.length; i++) {
                ActivityDefinitionStruct ad = pds.activityDefinitions[i];
                // Skips activities that already have a sub-process id or that name no sub-process.
                if (ad.subProcessDefinitionId > 0 || ad.subProcessDefinitionName == null
                        || ad.subProcessDefinitionName.length() == 0)
                    continue;
                ProcessDefinitionVersionStruct version =
                        dbs.getProcessDefinitionVersionStruct(ad.subProcessDefinitionName);
                // Without a published version the id is left as it was.
                if (version != null && version.publishedProcessDefinitionId > 0)
                    ad.subProcessDefinitionId = version.publishedProcessDefinitionId;
            }
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10078, dof, Long.toString(processDefinitionId));
        }
    }

    /** Moves the e-mail messages waiting to be posted into out. */
    public static void getEmailNotifications(Vector out) {
        // The copy and the clear run under the vector's own lock, so a message added at the same
        // moment is neither lost nor handed out twice.
        synchronized (emailNotifications) {
            out.addAll(emailNotifications);
            emailNotifications.clear();
        }
    }

    /** @return the object serialized in bytes (Java serialization) */
    public static Object convertBytesToObject(byte[] bytes) throws ServerOperationFailed {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object o = ois.readObject();
            ois.close();
            return o;
        } catch (Exception e) {
            // Any failure, a missing class included, becomes 10070.
            throw new ServerOperationFailed(10070, e);
        }
    }
}

package com.belnonex.iflow.commonee;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSH;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.dmsadapter.intf.DmsSession;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.serverimpl.ProcessDefinitionERImpl;
import com.belnonex.iflow.serveree.impl.serverimpl.ProcessInstanceERImpl;
import com.belnonex.iflow.serveree.intf.ElementIteratorSH;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.TriggerHandlerSH;
import com.belnonex.iflow.serveree.intf.TriggerHandlerSR;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Where the server code finds its services. All members are static. The beans (database
 * service, element iterator, trigger handler) are looked up in the container's JNDI under the
 * names the settings give (DbServiceName, ElementIteratorName, TriggerHandlerName); the
 * directory, sign-in and document store are the classes the settings name (DirectoryImplClass,
 * DDFrameWorkImplClass, DMSImplClass). Process definitions and instances are loaded from the
 * database on each call, or taken from the ObjectCache when ObjectCacheEnabled is set.
 */
public class LookupService {

    private static DebugLog dLog = new DebugLog("LookupService");

    private static DirSession dirSession;
    private static DdFramework authService;

    /** Looks a name up in the container's JNDI. */
    static Object lookup(String name) throws NamingException {
        // A new context is made for every lookup. The finally block closes it whether the lookup
        // returns or throws.
        InitialContext ic = new InitialContext();
        try {
            return ic.lookup(name);
        } finally {
            ic.close();
        }
    }

    // ---- database ---------------------------------------------------------------------------

    /** @return a database service bean; it joins the caller's transaction */
    public static DbServiceSR getDbService() throws ServerOperationFailed {
        try {
            // Any failure becomes ServerOperationFailed 10008 and is logged before it is thrown.
            // That covers the JNDI lookup, the cast to the home and create().
            DbServiceSH home = (DbServiceSH) lookup(SystemEnvironment.vDbServiceName);
            return home.create();
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10008, e);
            dLog.prn(0, "getDbService: " + sof);
            throw sof;
        }
    }

    /** Gives the database service bean back. */
    public static void releaseConnection(DbServiceSR dbs) throws ServerOperationFailed {
        // Null does nothing, so a finally block can pass a bean that was never obtained.
        if (dbs == null)
            return;
        try {
            dbs.remove();
        } catch (Exception e) {
            throw new ServerOperationFailed(10008, e);
        }
    }

    /** Gives the database service bean back (null is allowed), logging any failure. */
    public static void releaseConnectionLogErrors(DbServiceSR dbs) {
        // The failure is only logged, so a finally block using this does not replace an exception
        // already on its way out.
        try {
            releaseConnection(dbs);
        } catch (ServerOperationFailed sof) {
            dLog.prn(0, "releaseConnectionLogErrors: " + sof);
        }
    }

    /** @return the next id of that object kind */
    public static long getDbObjectId(DbObjectTypeEnum type, DbServiceSR dbs) throws ServerOperationFailed {
        try {
            // dbs must not be null. The id comes from the given bean.
            return dbs.getNextObjectId(type);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10008, dof);
        }
    }

    // ---- process definitions and instances ---------------------------------------------------

    public static ProcessInstanceER getProcessInstance(long processInstanceId) throws ServerOperationFailed {
        // A cached instance is returned without opening the database. With the cache off, every
        // call reads the row and builds a new object.
        if (SystemEnvironment.vObjectCacheEnabled) {
            ProcessInstanceER pi = (ProcessInstanceER) ObjectCache.getCachedObject(
                    CachedObjectTypeEnum.ProcInstAccess, processInstanceId);
            if (pi != null)
                return pi;
        }
        DbServiceSR dbs = getDbService();
        try {
            ProcessInstanceStruct pis = dbs.getProcessInstanceStruct(processInstanceId);
            // A missing row gets the same code, 10448, as a database failure, with the id as text.
            if (pis == null)
                throw new ServerOperationFailed(10448, Long.toString(processInstanceId));
            ProcessInstanceER pi = new ProcessInstanceERImpl(pis);
            // Only a found instance is cached. A missing one is looked up again on the next call.
            if (SystemEnvironment.vObjectCacheEnabled)
                ObjectCache.putCachedObject(CachedObjectTypeEnum.ProcInstAccess, processInstanceId, pi);
            return pi;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10448, dof, Long.toString(processInstanceId));
        } finally {
            // Runs on every path, including the not-found throw, so the bean is always given back.
            releaseConnectionLogErrors(dbs);
        }
    }

    /** As getProcessInstance(long); the client context does not change what is found. */
    public static ProcessInstanceER getProcessInstance(long processInstanceId, String clientContext)
            throws ServerOperationFailed {
        // clientContext is ignored.
        return getProcessInstance(processInstanceId);
    }

    public static ProcessDefinitionER getProcessDefinition(long processDefinitionId) throws ServerOperationFailed {
        // Same order as for instances: cache first, then the database. Error code 10078 covers
        // both a missing row and a failed read.
        if (SystemEnvironment.vObjectCacheEnabled) {
            ProcessDefinitionER pd = (ProcessDefinitionER) ObjectCache.getCachedObject(
                    CachedObjectTypeEnum.ProcDefAccess, processDefinitionId);
            if (pd != null)
                return pd;
        }
        DbServiceSR dbs = getDbService();
        try {
            ProcessDefinitionStruct pds = dbs.getProcessDefinition(processDefinitionId);
            if (pds == null)
                throw new ServerOperationFailed(10078, Long.toString(processDefinitionId));
            ProcessDefinitionER pd = new ProcessDefinitionERImpl(pds);
            if (SystemEnvironment.vObjectCacheEnabled)
                ObjectCache.putCachedObject(CachedObjectTypeEnum.ProcDefAccess, processDefinitionId, pd);
            return pd;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10078, dof, Long.toString(processDefinitionId));
        } finally {
            releaseConnectionLogErrors(dbs);
        }
    }

    /** As getProcessDefinition(long); the client context does not change what is found. */
    public static ProcessDefinitionER getProcessDefinition(long processDefinitionId, String clientContext)
            throws ServerOperationFailed {
        return getProcessDefinition(processDefinitionId);
    }

    /**
     * Stores a new process definition in the given state and owner. A definition without an
     * id (id <= 0) gets one, which its data set, activities and arrows take over; the ids of
     * its parts are the caller's.
     */
    public static ProcessDefinitionER createProcessDefinition(ProcessDefinitionStruct pds, int state,
            String owner, String clientContext) throws ServerOperationFailed {
        DbServiceSR dbs = getDbService();
        try {
            // An id of 0 or less marks a new definition. For example, id 0 gets the next
            // ProcessDefinition id, say 57, and the data set, every activity and every arrow are
            // set to 57. A positive id is kept and the parts are left as they are.
            if (pds.processDefinitionId <= 0) {
                pds.processDefinitionId = dbs.getNextObjectId(DbObjectTypeEnum.ProcessDefinition);
                if (pds.dataset != null)
                    pds.dataset.definitionId = pds.processDefinitionId;
                // The null test sits in the loop condition, so a null array skips the loop.
                // Elements must not be null.
                for (int i = 0; pds.activityDefinitions != null && i < pds.activityDefinitions.length; i++)
                    pds.activityDefinitions[i].processDefinitionId = pds.processDefinitionId;
                for (int i = 0; pds.arrowDefinitions != null && i < pds.arrowDefinitions.length; i++)
                    pds.arrowDefinitions[i].processDefinitionId = pds.processDefinitionId;
            }
            // The caller's struct is changed in place: the new id, the state and the owner are
            // visible to the caller after return.
            pds.state = state;
            pds.owner = owner;
            dbs.createProcessDefinition(pds);
            // The new definition is not put in the ObjectCache. The first getProcessDefinition
            // call reads it from the database.
            return ProcessDefinitionERImpl.created(pds);
        } catch (DbOperationFailed dof) {
            // The message carries the plan's label rather than its id.
            ServerOperationFailed sof = new ServerOperationFailed(10400, dof, pds.label);
            dLog.prn(0, "createProcessDefinition: " + sof);
            throw sof;
        } finally {
            releaseConnectionLogErrors(dbs);
        }
    }

    // ---- beans ------------------------------------------------------------------------------

    /** Creates an element iterator bean over the rows of dbObjects; the caller removes it. */
    public static ElementIteratorSR getElementIterator(String dbObjects, CriteriaStruct[] select, String[] project,
            OrderByStruct[] orderBy, TWFFilter filter) throws ServerOperationFailed {
        try {
            // Failures become 10543 and are logged, as for the database bean.
            ElementIteratorSH home = (ElementIteratorSH) lookup(SystemEnvironment.vElemIteratorName);
            return home.create(dbObjects, select, project, orderBy, filter);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10543, e);
            dLog.prn(0, "getElementIterator: " + sof);
            throw sof;
        }
    }

    /** Creates a trigger handler bean; the caller removes it. */
    public static TriggerHandlerSR getTriggerHandler() throws ServerOperationFailed {
        try {
            TriggerHandlerSH home = (TriggerHandlerSH) lookup(SystemEnvironment.vTriggerHandlerName);
            return home.create();
        } catch (Exception e) {
            // Failures become 10066 with the method name and are not logged here.
            throw new ServerOperationFailed(10066, e, "getTriggerHandler");
        }
    }

    // ---- adapters named by the settings -------------------------------------------------------

    /** @return the directory (one object for the server: it keeps the user and group lists) */
    public static synchronized DirSession getDirectoryService() throws ServerOperationFailed {
        // Built on first use under the class lock. If construction throws, the field stays null
        // and the next call tries again.
        if (dirSession == null)
            dirSession = (DirSession) newAdapter(SystemEnvironment.vDirectoryImplClass, 10123);
        return dirSession;
    }

    /** @return the sign-in service (one object for the server) */
    public static synchronized DdFramework getAuthenticationService() throws ServerOperationFailed {
        // Same lazy creation as the directory, with error code 10125.
        if (authService == null)
            authService = (DdFramework) newAdapter(SystemEnvironment.vDDFrameWorkImplClass, 10125);
        return authService;
    }

    /** @return a document store session of the user; the class has a (user, password) constructor */
    public static DmsSession getDmsService(String user, String password) throws ServerOperationFailed {
        try {
            // Nothing is kept: each call builds a new session. getConstructor finds only a public
            // (String, String) constructor.
            return (DmsSession) Class.forName(SystemEnvironment.vDmsImplClass)
                    .getConstructor(String.class, String.class).newInstance(user, password);
        } catch (Exception e) {
            throw new ServerOperationFailed(10451, e, SystemEnvironment.vDmsImplClass);
        }
    }

    private static Object newAdapter(String className, int errorCode) throws ServerOperationFailed {
        try {
            // Needs a public constructor without arguments. A missing class, a missing constructor
            // or a constructor that throws all become errorCode with the class name.
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(errorCode, e, className);
            dLog.prn(0, "LookupService: " + sof);
            throw sof;
        }
    }
}

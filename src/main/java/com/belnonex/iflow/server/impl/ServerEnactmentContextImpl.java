package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstanceObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstantiatorObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessLocatorObject;
import com.belnonex.iflow.server.impl.jsextension.JSUDAObject;
import com.belnonex.iflow.server.impl.jsextension.JSXMLObjCache;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.serveree.impl.serverimpl.ElementLocator;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Properties;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The context a server-side script or Java action runs in: the process instance and the
 * activity instance it runs for. Building one costs nothing; the nodes build it even when they
 * run no script.
 * <p>
 * A script runs on Rhino, interpreted, in a scope of its own holding the standard objects, the
 * host object classes JSProcessInstanceObject, JSProcessInstantiatorObject,
 * JSProcessLocatorObject and JSXMLObjCache, and `uda`, the instance's data items.
 */
public class ServerEnactmentContextImpl {

    private static DebugLog dLog = new DebugLog("JSInterpreter");

    /**
     * Each new scope defines these classes, so a host object class added here becomes visible to
     * every script.
     */
    private static final Class[] HOST_OBJECTS = { JSProcessInstanceObject.class,
            JSProcessInstantiatorObject.class, JSProcessLocatorObject.class, JSXMLObjCache.class };

    ProcessInstanceER procInst;
    private long activityInstanceId;

    /** @param procInst a ProcessInstanceER of this server */
    public ServerEnactmentContextImpl(BaseProcessInstanceIntf procInst, long activityInstanceId) {
        // The cast fails with ClassCastException for any other implementation of
        // BaseProcessInstanceIntf. procInst is package-private so that LegacyIEC can reach it.
        this.procInst = (ProcessInstanceER) procInst;
        this.activityInstanceId = activityInstanceId;
    }

    /**
     * Gives the host objects the server's services and the location of the configuration XML
     * files (settings ServerBaseURL, DMSRoot); the server start calls it. The document store of
     * this edition runs in the server, so DDAdapterHost is left out: the files are read from disk.
     */
    public static void initServices() {
        // One service instance is shared by all three host object classes.
        ServerEnvServices svcs = new ServerEnvServices();
        JSProcessInstanceObject.svcs = svcs;
        JSProcessInstantiatorObject.svcs = svcs;
        JSProcessLocatorObject.svcs = svcs;
        Properties p = new Properties();
        // Properties rejects null values, so a setting that is not configured is left out rather
        // than stored.
        if (SystemEnvironment.vTWFServerBaseURL != null)
            p.setProperty("ServerBaseURL", SystemEnvironment.vTWFServerBaseURL);
        if (SystemEnvironment.vDMSRoot != null)
            p.setProperty("DMSRoot", SystemEnvironment.vDMSRoot);
        JSXMLObjCache.setSysProperties(p);
    }

    /**
     * Runs a script of the given type (ScriptTypesEnum name) for the activity instance. What the
     * plans and instances the script acted on leave to post goes out with the caller's
     * transaction.
     *
     * @return the value of the script's last statement
     * @throws ServerOperationFailed 10126 when the scope cannot be made, 10405 when the script fails
     */
    public Object evaluateScript(String script, String scriptType) throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("evaluateScript(" + scriptType + ") for activity instance " + activityInstanceId
                    + " of process instance " + procInst.getTWFElementId());
        // Every enter must be paired with exactly one exit on the same thread. The finally block
        // below ensures this.
        Context cx = Context.enter();
        // The previous touched list is kept and handed back to endTouched, so nested script runs
        // do not lose the outer list.
        Vector outer = ElementLocator.beginTouched();
        boolean done = false;
        try {
            // -1 selects Rhino's interpreter, so no class is generated for each script.
            cx.setOptimizationLevel(-1);
            // A new scope for every call means globals a script sets never reach the next script.
            // newScope's 10126 is thrown outside the inner try, so it is not rewrapped as 10405.
            Scriptable scope = newScope(cx);
            Object result;
            try {
                result = cx.evaluateString(scope, script, scriptType, 1, null);
            } catch (Exception e) {
                ServerOperationFailed sof = new ServerOperationFailed(10405, e);
                dLog.prn(0, "evaluateScript(" + scriptType + ") of process instance " + procInst.getTWFElementId()
                        + ": " + e);
                throw sof;
            }
            // Set only after the script succeeds. endTouched is told whether the run completed.
            done = true;
            return result;
        } finally {
            // The nested finally still exits the Context if endTouched throws.
            try {
                ElementLocator.endTouched(outer, done);
            } finally {
                Context.exit();
            }
        }
    }

    /** A scope with the standard objects, the host object classes and `uda` of this context. */
    private Scriptable newScope(Context cx) throws ServerOperationFailed {
        try {
            // A null scope argument makes Rhino create a new top-level scope with its standard
            // objects.
            Scriptable scope = cx.initStandardObjects(null);
            for (int i = 0; i < HOST_OBJECTS.length; i++)
                ScriptableObject.defineClass(scope, HOST_OBJECTS[i]);
            JSUDAObject uda = new JSUDAObject();
            uda.setParentScope(scope);
            uda.setEnactmentContext(new LegacyIEC(this));
            scope.put("uda", scope, uda);
            return scope;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10126, e);
            dLog.prn(0, "newScope: " + sof);
            throw sof;
        }
    }
}

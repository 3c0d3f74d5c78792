package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.wfapp.WFAppManifest;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.Dashboard;
import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;
import com.belnonex.iflow.server.dataobjects.WorkItemDetailStruct;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class represents a Work Flow Session. Used to connect with and
 * disconnect from the workflow server and to set up the environment of the
 * client's application or applet.
 */
public class WFSessionImpl implements WFSession {

    protected boolean reconnect =  false;
    // A session logs in only once unless it is reconnecting
    boolean logedInOnce = false;
    long _userId = -1;  // Client ID
    String _server = null; // Server name used for login
    String _context = null; // A context based on userId
    Vector procInstsToClose = new Vector();

    // These save the information e.g. username/password
    public String _password = null;
    public String _userName = null;
    public UserAgentProxy _userAgent = null;
    public UserAgentServiceProxy _uasp = null;
    public Properties sysProps = null;
    public static String serverType=null;
    public static String serverRoot=null;
    public static boolean RUN_IN_WEB_CONTAINER = false; // running in web container?

    String serverProxyKey = "SERVER_PROXY";
    String userAgentProxyKey = "USERAGENT_PROXY";

    public WFSessionImpl() {
        Log.println(2,"WFSessionImpl");
    }

    /**
     * Set up the environment using an applet.
     *
     * @param applet
     * @throws WFInternalException
     */
    public WFSessionImpl(Applet applet)
        throws WFInternalException {
        this();
        initForApplet(applet);
    }

    /**
     * Set up the environment using an applet.
     *
     * @param applet
     * @param props
     * @throws WFInternalException
     */
    public WFSessionImpl(Applet applet, Properties props)
        throws WFInternalException {
        this();
        initForApplet(applet, props);
    }

    protected String getContext(String userName, long userId) {
        return Long.toString(userId);
    }

    /**
     * Connects the client application to the server. It should be called only
     * after <code>initForApplet</code> or <code>initForApplication</code> has
     * set up the environment. While the server object is not yet available the
     * login is retried for up to three minutes.
     *
     * @param server
     *            The server name
     * @param userName
     *            The user name of the client
     * @param password
     *            The password related to the user name
     * @throws WFInternalException
     * @throws WFServerException
     */
    public synchronized void logIn(String server, String userName, String password)
        throws WFServerException, WFInternalException {

        Log.println(2,"WFSessionImpl.logIn");

        // The user name must be non-null and at most 64 characters. A null server or password is
        // also rejected with 19508 before any state is changed.
        if ((userName == null) || (userName.length() > 64) ||
        		(server == null) || (password == null))
            throw new WFInternalException(19508);

        // Login retries stop once this deadline passes: 180000 ms, or three minutes, after the
        // first attempt. Only NoSuchObjectException is retried; every other failure is rethrown at
        // once.
        long time = 180000L + System.currentTimeMillis();
        int retryCount = 1;
        while (true) {
            try {
                // A second login on a session that already has a context is refused unless
                // reconnect() has set the reconnect flag. The check sits inside the try, so the
                // refusal is also wrapped by the catch below and reaches the caller as a
                // WFServerException or a WFInternalException.
                if (_context != null && !(reconnect)) { // you can re-connect explicitly
                    throw new WFInternalException(18831, userName);
                }
                // Even after logOut has cleared _context, logedInOnce stays true. A logged-out
                // session therefore cannot log in again except through reconnect().
                if (logedInOnce && !(reconnect))
                {
                    throw new WFInternalException(10239);
                }
                // These credentials are stored before the login is attempted, so they stay set even
                // if the login fails; a login refused above keeps the session's own. reconnect()
                // relies on these stored values.
                _userName = userName;
                _password = password;
                _server = server;
                if (WFObjectFactory.uaServiceProxy != null) {
                    // The last argument passes the current _userAgent, which is null on a first
                    // login and the old proxy on a reconnect. The returned table must hold the
                    // server proxy and the user agent proxy under serverProxyKey and
                    // userAgentProxyKey.
                    Hashtable srvrInfo = WFObjectFactory.uaServiceProxy.proxyLogin(_server, sysProps, _userName, _password, this, _userAgent, false);
                    _uasp = (UserAgentServiceProxy)srvrInfo.get(serverProxyKey);
                    _userAgent = (UserAgentProxy)srvrInfo.get(userAgentProxyKey);
                }
                else {
                    throw new WFInternalException(18801, "Invalid UserAgentServerProxy class.");
                }
                // The server type and root are static, so the most recent login of any session in
                // this JVM overwrites them for every session.
                serverType = _userAgent.getServerOption("ServerType");
                SystemEnvironment.vServerType = serverType;
                serverRoot = _userAgent.getServerOption("ServerRoot");

                _userId = _userAgent.getClientId();
                // The context is built from the server-assigned client id. The cache keys matched
                // in clearPdCache and clearPiCache end with this value.
                _context = getContext(userName, _userId);

                // check if running in web container
                if (sysProps != null && "yes".equalsIgnoreCase(sysProps.getProperty("DeployMessageDrivenBeans"))) {
                    // This flag is static and is only ever set to true here, never reset to false.
                    RUN_IN_WEB_CONTAINER = true;
                }
                break;
            }
            catch (Exception e) {
                boolean bRetry = false;
                if (e instanceof NoSuchObjectException &&
                    System.currentTimeMillis() < time) {
                    // The wait grows by 5 seconds on each retry, so it runs 5 s, 10 s, 15 s and so
                    // on. Within the three-minute window that allows about eight retries, since
                    // 5+10+...+40 is 180 s. Sleeping and then looping again starts a new login
                    // attempt.
                    try { Thread.sleep(retryCount++ * 5 * 1000); } catch (Exception ee) {}
                    bRetry = true;
                }
                if (!bRetry) {
                    Log.printStack(0, e);
                    Log.println(0,
                    "WFSessionImpl.logIn: " + e);
                    // Server-side failures (IflowException, ModelException) are reported as
                    // WFServerException. Anything else, including an invalid-argument or
                    // already-logged-in refusal, becomes WFInternalException 18816.
                    if((e instanceof IflowException) || (e instanceof ModelException))
                        throw new WFServerException(e);
                    else
                        throw new WFInternalException(18816, e);
                }
            }
        }
        // This is reached only after a successful break out of the retry loop.
        logedInOnce = true;
    }

    /** Called when logging out */
    protected synchronized void logout(UserAgentProxy uaProxy, long userId, boolean doForce)
        throws WFInternalException, WFServerException {

        Log.println(2,"WFSessionImpl.logout");

        try {
            if (WFObjectFactory.uaServiceProxy != null) {
                // Before the remote logout, this drops the cached definition and instance proxies
                // whose key ends with this session's context.
                clearPdPiCache(false);
                if (uaProxy != null) {
                    // A forced logout keeps the credentials, context and proxies so the session
                    // can still reconnect. Only a normal logout clears them.
                    if (doForce) {
                        WFObjectFactory.uaServiceProxy.proxyLogout(_server, sysProps, uaProxy, userId, true);
                    }
                    else {
                        WFObjectFactory.uaServiceProxy.proxyLogout(_server, sysProps, uaProxy, userId, false);
                        _userName = null;
                        _context = null;
                        _userId = -1;
                        _password = null;
                        _server = null;
                    }
                }
            }
            else {
                throw new WFInternalException(18801, "Invalid UserAgentServerProxy class.");
            }
        }
        catch(Exception e) {
            Log.println(0,
            "WFSessionImpl.logout: " + e);
            throw new WFInternalException(18820, e);
        }
        finally {
            // The proxies are dropped even when the remote logout throws, but only on a normal
            // logout.
            if (!doForce)
            {
                _uasp = null;
                _userAgent = null;
            }
        }
    }

    /**
     * Disconnect the client application from the server
     *
     * @throws WFInternalException
     * @throws WFServerException
     */
    public synchronized void logOut()
        throws WFInternalException, WFServerException {

        Log.println(2,"WFSessionImpl.logOut");

        // This is always a normal logout, which clears credentials, context and proxies.
        logout(_userAgent, _userId, false);
    }


    /**
     * Set naming context naming service prefix. Does nothing apart from
     * logging the call.
     *
     * @throws ModelInternalException
     */
    public synchronized void setNamingContext(String strNamingContext)
        throws ModelInternalException {

        Log.println(2,"WFSessionImpl.setNamingContext");
    }

    /**
     * Set naming context naming service prefix. Does nothing apart from
     * logging the call.
     *
     * @throws ModelException
     */
    public synchronized void setNamingContext2(String strRmiNamingContext)
        throws ModelException {

        Log.println(2,"WFSessionImpl.setNamingContext2");
    }

    /**
     * Sets the server IOR file. Does nothing apart from logging the call.
     *
     * @param strIORFilename
     *            String representing the IOR filename.
     * @throws ModelInternalException
     */
    public synchronized void setServerIOR(String strIORFilename)
        throws ModelInternalException {

        Log.println(2,"WFSessionImpl.setServerIOR");
    }

    /**
     * Returns a list of available workflow servers.
     *
     * @return Returns an array of strings representing names of the available
     *         servers.
     * @throws WFServerException
     *             When any kind of server exception occurs
     * @throws WFInternalException
     *             When any kind of client exception occurs
     * @throws ModelInternalException
     *             errors upgrading exception
     */
    public synchronized String[] getServerList()
        throws WFServerException, WFInternalException, ModelInternalException {

        Log.println(2,"WFSessionImpl.getServerList");

        // fall back to the environment properties
        if (sysProps == null) {
            // Without initForApplet/initForApplication, this uses the properties resolved last by
            // any session.
            sysProps = WFObjectFactory.envProp;
        }

        String[] serverNames = getListOfServers(sysProps);
        return serverNames;
    }

    /**
     * Returns the user name associated with this session.
     *
     * @return The user name of the session.
     * @throws ModelInternalException
     *             errors upgrading exception
     */
    public synchronized String getUserName()
        throws ModelInternalException {

        Log.println(2,"WFSessionImpl.getUserName");

        // Throughout this class, a null _userName is the test for "not logged in".
        if (_userName == null) {
            ModelInternalException sof = new ModelInternalException(18807, "No user session found");
            Log.println(0,
            "WFSessionImpl.getUserName: " + sof);
            throw sof;
        }
        return _userName;
    }

    /**
     * Returns the client ID number that was given to this client during the
     * login operation.  A client requests events from the server based on this
     * ID.
     *
     * @return The ID of the client
     */
    public synchronized long getClientId( )
    {
        Log.println(2,"WFSessionImpl.getClientId");
        return _userId;
    }

    /** Returns the user agent element */
    public synchronized UserAgentProxy getUserAgent()
        throws ModelInternalException {

        if (_userName == null) {
            ModelInternalException sof = new ModelInternalException(18807, "No user session found");
            Log.println(0,
            "WFSessionImpl.validateProcessDef: " + sof);
            throw sof;
        }
        return _userAgent;
    }


    /**
     * This currently returns the same user agent as getUserAgent().
     */
    synchronized UserAgentProxy getAdminUserAgent()
        throws ModelInternalException {

        if (_userName == null) {
            ModelInternalException sof = new ModelInternalException(18807, "No user session found");
            Log.println(0,
            "WFSessionImpl.validateProcessDef: " + sof);
            throw sof;
        }
        return _userAgent;
    }

    /** Returns the client context.  */
    public synchronized String getContext()
    {
        return _context;
    }

    /**
     * Function to Set up the environment for an applet
     * @param applet -- Applet object
     * @throws WFInternalException
     */
    public synchronized void initForApplet(Applet applet)
        throws WFInternalException {
        Log.println(2,"WFSessionImpl.initForApplet");
        try {
            sysProps = resolveProperties(applet,null,null);
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException(18801, e);
            wfie.setParam(0,"WfSessionImpl.initForApplet - no properties");
            Log.println(0,
            "WFSessionImpl.initForApplet: " + wfie);
            throw wfie;
        }
    }

    /**
     * Function to Set up the environment for an applet
     * @param applet -- Applet object
     * @param props -- Properties object
     * @throws WFInternalException
     */
    public synchronized void initForApplet(Applet applet,Properties props)
        throws WFInternalException {
        Log.println(2,"WFSessionImpl.initForApplet");
        try {
            sysProps = resolveProperties(applet,props,null);
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException(18801, e);
            wfie.setParam(0,"WfSessionImpl.initForApplet - with properties");
            Log.println(0,
            "WFSessionImpl.initForApplet: " + wfie);
            throw wfie;
        }
    }

    /**
     *  Function to Set up the environment for an application
     *  @throws WFInternalException
     */
    public synchronized void initForApplication()
        throws WFInternalException {
        Log.println(2,"WFSessionImpl.initForApplication()");

        try {
            // During reconnect the existing properties are kept, so the transport is not
            // re-resolved and the proxy class is not reloaded.
            if (!reconnect) {
                sysProps = resolveProperties(null,null,null);
            }
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException(18801, e);
            wfie.setParam(0,"WfSessionImpl.initForApplication - no properties");
            Log.println(0,
            "WFSessionImpl.initForApplication: " + wfie);
            throw wfie;
        }
    }

    /**
     *  Function to Set up the environment for an application
     *  @param args - String[] of arguements from the command line
     *  @param props - Properties object
     *  @throws WFInternalException
     */
    public synchronized void initForApplication(String[] args, Properties props)
        throws WFInternalException {
        Log.println(2,"WFSessionImpl.initForApplication(args,props)");

        // Null properties are rejected with 19508, the same code logIn uses for a bad argument.
        if (props == null) {
            throw new WFInternalException(19508);
        }
        try {
            sysProps = resolveProperties(null,props,args);
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException(18801, e);
            wfie.setParam(0,"WfSessionImpl.initForApplication - with properties");
            Log.println(0,
            "WFSessionImpl.initForApplication: " + wfie);
            throw wfie;
        }
    }


    /** Validate the Process Definition */
    synchronized String validateProcessDef(ProcessDefinitionStruct pds)
        throws WFInternalException, WFServerException, ModelException {

        try {
            if (_userName == null) {
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0,
                "WFSessionImpl.validateProcessDef: " + sof);
                throw sof;
            }
            // Any failure here, including the not-logged-in ModelException, is reported as
            // WFInternalException 18828.
            return _userAgent.validateProcessDefinition(pds, _context);
        }
        catch(Exception e) {
            WFInternalException wfie = new WFInternalException(18828, e);
            Log.println(0,
            "WFSessionImpl.validateProcessDef: " + wfie);
            throw wfie;
        }
    }

    /** Get Process Instance of the given niId */
    synchronized ProcessInstanceProxy getProcessInstance(long niId)
        throws ModelInternalException,WFServerException,WFInternalException {

        if (_userName == null) {
            ModelInternalException sof = new ModelInternalException(18807, "No user session found");
            Log.println(0,
            "WFSessionImpl.getProcessInstance: " + sof);
            throw sof;
        }
        ProcessInstanceProxy process = null;
        try {
            process = ProcessInstanceProxy.getProcessInstanceHelper(_userAgent, niId, _context);
        }
        catch(Exception e) {
            WFInternalException wfie = new WFInternalException(18812, e);
            wfie.setParam(0,Long.toString(niId));
            Log.println(0,
            "WFSessionImpl.getProcessInstance: " + wfie);
            throw wfie;
        }
        return process;
    }

    /**
     * Get work item for the give niId and assignee
     *
     * @param niId
     *            The Network Instance Id of the work item
     * @param assignee
     *            The work item assignee
     * @return Returns a work item detail structure
     * @throws ModelInternalException
     *             errors upgrading exception
     * @throws WFServerException
     *             When any kind of server exception occurs
     * @throws WFInternalException
     *             When any kind of client exception occurs
     */
    synchronized WorkItemDetailStruct getWorkItem(long niId,
    		String assignee) throws ModelInternalException, WFServerException,
    		WFInternalException {

        WorkItemDetailStruct widStruct = null;
        try {
            if (_userName == null) {
                ModelInternalException sof = new ModelInternalException( 18807 );
                throw sof;
            }
            widStruct = _userAgent.getWorkItem(niId, assignee, _context);
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException( 10512, e);
            wfie.setParam(0, Long.toString( niId ));
            Log.println(0,
            "WFSessionImpl.getWorkItem: " + wfie);
            throw wfie;
        }
        return widStruct;
    }

    /**
     * Performs a look-up with the given work item ID to get work item
     *
     *
     * @param wiId
     *            The work item ID
     * @return Returns a work item detail structure
     * @throws ModelInternalException
     *             errors upgrading exception
     * @throws WFServerException
     *             When any kind of server exception occurs
     * @throws WFInternalException
     *             When any kind of client exception occurs
     */
    public synchronized WorkItemDetailStruct getWorkItem(long wiId)
        throws ModelInternalException, WFServerException, WFInternalException
    {
        WorkItemDetailStruct widStruct = null;
        try {
            if (_userName == null) {
                ModelInternalException sof = new ModelInternalException( 18807 );
                throw sof;
            }
            widStruct = _userAgent.getWorkItemWIId(wiId, _context);
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException( 10512, e);
            wfie.setParam(0, Long.toString( wiId ));
            Log.println(0,
            "WFSessionImpl.getWorkItem: " + wfie);
            throw wfie;
        }
        return widStruct;
    }

    /**
     * Adds the passed ProcessId to the list of process instances to be closed
     * when the method <code>closeProcessInstances</code> is called.
     *
     * @param niId
     *            of the process instance to be added
     * @throws ModelInternalException
     *             errors upgrading exception
     * @throws WFServerException
     *             When any kind of server exception occurs
     * @throws WFInternalException
     *             When any kind of client exception occurs
     */
    public synchronized void addToClosedProcInstsList (long niId)
        throws ModelInternalException, WFServerException, WFInternalException {
        Log.println(2,"WFSessionImpl.addToClosedProcInstsList");
        // Ids are queued in call order and duplicates are kept, so the same instance can be closed
        // twice.
        procInstsToClose.addElement(new Long(niId));
    }


    /** Closes the process instances queued by addToClosedProcInstsList */
    public synchronized void closeProcessInstances()
        throws WFServerException, WFInternalException, ModelInternalException {

        Log.println(2,"WFSessionImpl.closeProcessInstances");
        Long procInstId = null;
        try {
            if (_userName == null) {
                ModelInternalException sof = new ModelInternalException(18807);
                Log.println(0,
				"WFSessionImpl.closeProcessInstances: " + sof);
                throw sof;
            }
            // Each id is removed only after its close succeeds. If one close fails, that id and
            // all later ones stay queued, and the next call starts again from the failed id.
            while (!procInstsToClose.isEmpty()) {
                procInstId = (Long)procInstsToClose.elementAt(0);
                _userAgent.closeProcessInstance(procInstId, _context);
                procInstsToClose.removeElementAt(0);
            }
        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException(18810, e);
            // The id is null only when the failure came before the first close, for example when
            // no one is logged in.
            if (procInstId != null) {
                wfie.setParam(0, procInstId.toString());
            }
            else {
                wfie.setParam(0, "null");
            }
            Log.println(0,
            "WFSessionImpl.closeProcessInstances: " + wfie);
            throw wfie;
        }
    }

    /** Get Directory Service from the User-agent server */
    synchronized DirectoryServiceProxy getDirectory() throws WFInternalException
    {

         Log.println(2,"WFSessionImpl.getDirectory");
        if (_userName == null) {
            Log.println(0, "WFSessionImpl.getDirectory: useragent null");
            throw new WFInternalException(18807);
        }
        return new DirectoryServiceProxy(_userAgent, _context);
    }


    /** Get Dms Service from the User-agent server */
    synchronized DmsServiceProxy getDMS() throws WFInternalException
    {

        Log.println(2,"WFSessionImpl.getDMS");
        if (_userName == null) {
            Log.println(0, "WFSessionImpl.getDMS: useragent null");
            throw new WFInternalException(18807);
        }
        return new DmsServiceProxy(_userAgent, _context);
    }

    // Currently not implemented
    public synchronized void shutdown(boolean safe) throws ModelException {
        Log.println(2,"WFSessionImpl.shutdown");
    }

    public synchronized void deletePlan(long niId) throws ModelException {

        Log.println(2,"WFSessionImpl.deletePlan");

        try {
            // When no one is logged in, this returns without error instead of throwing like the
            // other methods.
            if (_userName == null) {
                Log.println(0, "WFSessionImpl.deletePlan: Not logged in");
                return;
            }
            _userAgent.deleteProcessDefinition(niId, _context);

            // Only the cache entry for this plan and context is removed. Its key has the form
            // "<pid>:<context>", e.g. "42:1007".
            clearPdCache(niId);

        }
        catch (Exception e) {
            WFInternalException wfie = new WFInternalException(10406, e);
            wfie.setParam(0, Long.toString(niId));
            Log.println(0,
            "WFSessionImpl.deletePlan: " + wfie);
            throw wfie;
        }
    }

    public synchronized String getServerOption(String parmName) throws ModelException {

        Log.println(2,"WFSessionImpl.getServerOption");

        try {
            if (parmName == null) {
                ModelException sof = new ModelException(19508L,"parmName is null");
                Log.println(0,
                "WFSessionImpl.getServerOption: " + sof);
                throw sof;
            }
            if (_userName == null) {
                ModelException sof = new ModelException(18807L,"No user session found");
                Log.println(0,
                "WFSessionImpl.getServerOption: " + sof);
                throw sof;
            }
            String optiondata = _userAgent.getServerOption(parmName);
            return optiondata;
        }
        catch (Exception e) {
            ModelException sof = new ModelException(e, 11005L, "parmName: " + parmName);
            Log.println(0,
            "WFSessionImpl.getServerOption: " + sof);
            throw sof;
        }
    }


    public synchronized ElementIteratorProxy openListCompositeFilter(int filter,
        SelectElement[] fieldSelects,UdaSelectElement[] udaSelects,
        OrderByElement[] fieldOrder,UdaOrderByElement[] udaOrder, String context)
        throws ModelInternalException,WFInternalException,WFServerException {

        Log.println(2,"WFSessionImpl.openListCompositeFilter");

        ElementIteratorProxy ei = null;
        try {
            if (_userName == null) {
                ModelInternalException sof = new ModelInternalException(18807);
                Log.println(0,
				"WFSessionImpl.openListCompositeFilter: " + sof);
                throw sof;
            }
            // The int filter is converted with FilterEnum.from_int. The given context is passed
            // through as is, not this session's _context.
            ei = _userAgent.openListCompositeFilter(FilterEnum.from_int(filter), fieldSelects, udaSelects, fieldOrder, udaOrder, context);
        }
        catch (Exception e) {
            WFInternalException sof = new WFInternalException(10428, e);
            Log.println(0,
			"WFSessionImpl.openListCompositeFilter: " + sof);
            throw sof;
        }
        return ei;
    }


    public synchronized void closeList(long id, String context) throws WFInternalException, WFServerException
    {
        Log.println(2,"WFSessionImpl.closeList");

        try {
            if (_userName == null) {
                ModelException sof = new ModelException(18807L,"No user session found");
                Log.println(0,
                "WFSessionImpl.validateProcessDef: " + sof);
                throw sof;
            }
            _userAgent.closeList(id,context);
        }
        catch (Exception e) {
            WFInternalException sof = new WFInternalException( 18204, e);
            Log.println(0,
			"WFSessionImpl.openListCompositeFilter: " + sof);
            throw sof;
        }
    }


    /** Returns a process instance, given a work item detail structure. */
    public synchronized ProcessInstanceProxy getProcessInstanceFromWIDStruct(WorkItemDetailStruct widStruct)
        throws ModelInternalException, WFServerException {

        Log.println(2,"WFSessionImpl.getProcessInstanceFromWIDStruct");

        if (_userName == null) {
            ModelInternalException sof = new ModelInternalException(18807,"No user session found");
            Log.println(0,
			"WFSessionImpl.validateProcessDef: " + sof);
            throw sof;
        }

        ProcessInstanceProxy pip = ProcessInstanceProxy.getProcessInstanceFromWIDStructHelper
            (widStruct, _userAgent, _context);

        return pip;
    }

    protected void clearPdPiCache(boolean fullClear) {

        Log.println(2,"WFSessionImpl.clearPdPiCache");
        try {
            // clear PD's first, then PI's
            clearPdCache(fullClear);
            clearPiCache(fullClear);
        }
        catch (Exception e) { }
    }


    private void clearPdCache(boolean fullClear)
    {
        Log.println(2,"WFSessionImpl.clearPdCache");

        if (ProcessDefinitionProxy.pdCache == null) return;

        try {
            for (Enumeration keys = ProcessDefinitionProxy.pdCache.keys(); keys.hasMoreElements();) {
                String pdKey = (String)keys.nextElement();
                // Without a full clear, only keys "<id>:<context>" of this session's context
                // are removed.
                if (fullClear || (!fullClear && pdKey.endsWith(":" + _context))) {
                    // Removing through the table while walking keys() is done on Hashtable's
                    // enumeration, which does not fail fast. Each removed proxy is destroyed.
                    ProcessDefinitionProxy pdp = (ProcessDefinitionProxy)ProcessDefinitionProxy.pdCache.remove(pdKey);
                    if (pdp != null) pdp.destroy();
                }
            }
        }
        catch (Exception e) { }

    }

    private void clearPdCache(long pid)
    {
        Log.println(2,"WFSessionImpl.clearPdCache");

        if (ProcessDefinitionProxy.pdCache == null) return;

        String idKey = Long.toString(pid) + ":" + _context;
        try {
            ProcessDefinitionProxy pdp = (ProcessDefinitionProxy)ProcessDefinitionProxy.pdCache.remove(idKey);
            if (pdp != null) pdp.destroy();
        }
        catch (Exception e) { }
    }

    private void clearPiCache(boolean fullClear)
    {
        Log.println(2,"WFSessionImpl.clearPiCache");

        if (ProcessInstanceProxy.procInstCache == null) return;
        try {
            for (Enumeration keys = ProcessInstanceProxy.procInstCache.keys(); keys.hasMoreElements();) {
                String piKey = (String)keys.nextElement();
                if (fullClear || (!fullClear && piKey.endsWith(":" + _context))) {
                    ProcessInstanceProxy pip = (ProcessInstanceProxy)ProcessInstanceProxy.procInstCache.remove(piKey);
                    if (pip != null) pip.destroy();
                }
            }
        }
        catch (Exception e) { }
    }

  public static WFSession lookupSession(UserAgentProxy userAgentProxy)
  {
      WFSession ws = userAgentProxy.getWFSession();
      return ws;
  }

    /**
     * This returns false instead of throwing for a lost connection or any other failure, including
     * when no one is logged in. A true result means the remote getClientId call succeeded.
     */
    public boolean validateSession()
        throws ModelException {
        // a failing remote call means the server connection is lost
        try {
            if (_userName == null) {
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0, "WFSessionImpl.validateProcessDef: " + sof);
                throw sof;
            }
            _userAgent.getClientId();
            return true;
        }
        catch (MarshalException ce) {
            Log.printStack(0, ce);
        }
        catch (ConnectException ce) {
            Log.printStack(0, ce);
        }
        catch (NoSuchObjectException nsoe) {
            Log.printStack(0, nsoe);
        }
        catch (Exception sof)
        {
            Log.printStack(0, sof);
        }
        return false;
    }

    public void reconnect()
        throws ModelException {
        try {
            // The flag lets logIn run again on a session that is already logged in. The finally
            // clears it even when the login fails, so a normal second logIn is refused again.
            reconnect = true;
            initForApplication();
            logIn(_server,_userName,_password);
            // This runs only after a successful relogin. Cached proxies survive, so objects held
            // by callers stay valid and reload their data from the new connection.
            invalidateCache();
        } finally {
            reconnect = false;
        }
    }


    private void invalidateCache()
        throws ModelException {
        // the cached proxies are kept; only their structures are cleared

        Enumeration pdProxyEnum = ProcessDefinitionProxy.pdCache.elements();
        while (pdProxyEnum.hasMoreElements()) {
            ProcessDefinitionProxy pdProxy = (ProcessDefinitionProxy)pdProxyEnum.nextElement();
            pdProxy.clearStruct();
        }
        ProcessDefinitionProxy.pdStructShare.clear();

        Enumeration piProxyEnum = ProcessInstanceProxy.procInstCache.elements();
        while (piProxyEnum.hasMoreElements()) {
            ProcessInstanceProxy piProxy = (ProcessInstanceProxy)piProxyEnum.nextElement();
            piProxy.clearStruct();
        }
        ProcessInstanceProxy.piSharedStruct.clear();
    }

    /**
     * Save Notification set
     * @param ownerAndKey - a key for the notification set
     * @param ntfx        - the notification set
     */
    public void saveNtfx(Object ownerAndKey, NtfxFilterer ntfx)
            throws WFInternalException {
        Log.println(2, "WFSessionImpl: saveNtfx)");
        // This uses the cached server proxy, or looks it up from the server name and properties if
        // none is cached.
        UserAgentServiceProxy uasp = getServer(_server,sysProps);
        uasp.addNtfxFilterer(ownerAndKey, ntfx);
    }

    /**
     * Remove an existing Notification set
     * @param ownerAndKey - a key for the notification set
     */
    public void removeNtfx(Object ownerAndKey)
    {
        Log.println(2, "WFSessionImpl: removeNtfx)");
        // Failures while removing a notification set are ignored.
        try{
            UserAgentServiceProxy uasp = getServer(_server,sysProps);
            uasp.removeNtfxFilterer(ownerAndKey);
        }
        catch (Exception e)
        {}
    }

    /**
     * Cache the listener in the NtfxFilterer.
     * @param id - the id of the client object
     * @param filterer  - the filter
     * @throws WFInternalException
     */
    public void registerSQListener(long id, NtfxFilterer filterer)
            throws WFInternalException {
        UserAgentServiceProxy uasp = getServer(_server,sysProps);
        uasp.registerSQListener(id, filterer);
    }

    /**
     * Remove the listener from the NtfxFilterer.
     * @param id - the id of the client object
     * @param filterer  - the filter
     * @throws WFInternalException
     */
    public void unRegisterSQListener(long id, NtfxFilterer filterer)
            throws WFInternalException {
        UserAgentServiceProxy uasp = getServer(_server,sysProps);
        uasp.unRegisterSQListener(id, filterer);
    }

    /** Function to get the version history for a particular plan
     * @param strPlanName - String of plan name
     * @throws ModelException
     * @return PlanVersionHistoryElement array containing PlanVersionHistory
     */
    public PlanVersionHistoryElement[] getPlanVersionHistory(String strPlanName)
            throws ModelException
    {
        Log.println(2, "WFAdminSessionImpl.getPlanVersionHistory");
        PlanVersionHistoryElementImpl[] verHistoryElementImpl = null;
        // A null plan name is rejected with 19508 before the login check.
        if (strPlanName == null)
            throw new ModelInternalException( 19508 );

        try{

            if( _userName == null ){
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0, "WFSessionImpl.validateProcessDef: " + sof);
                throw sof;
            }
            ProcDefVersionHistoryStruct[] pdVerStruct = _userAgent.getPlanVersionHistory(strPlanName, _context);
            // The result array has the same length as the server result, so an empty history gives
            // an empty array.
            verHistoryElementImpl=new PlanVersionHistoryElementImpl[pdVerStruct.length];
            for(int i=0; i<pdVerStruct.length; i++){
                PlanVersionHistoryElementImpl verHistImpl = new PlanVersionHistoryElementImpl();
                verHistImpl.setPlanId(pdVerStruct[i].procDefId);
                verHistImpl.setMajorVersion(pdVerStruct[i].majorVersion);
                verHistImpl.setMinorVersion(pdVerStruct[i].minorVersion);
                verHistImpl.setParentVersion(pdVerStruct[i].parentVersion);
                verHistImpl.setOwner(pdVerStruct[i].creator);
                verHistImpl.setCreationTime(pdVerStruct[i].creationTime);
                verHistImpl.setVersionComment(pdVerStruct[i].versionComment);
                verHistImpl.setState(pdVerStruct[i].state);
                verHistoryElementImpl[i]=verHistImpl;
            }
            return verHistoryElementImpl;
        }catch (Exception e) {
            throw new WFInternalException(e, 10300, "WFAdminSessionImpl.getPlanVersionHistory");
        }
    }

    /*
     * Method to process the event
     * @ param strTriggerEvent - String with xml event content
     * @ return TriggerResult - result of the call
     */
    public TriggerResult processTriggerEvent(String strTriggerEvent) throws ModelException
    {
        Log.println(3, "WFSessionImpl.processTriggerEvent");

        try {
            // fail if the user is not logged in
            if( _userName == null ){
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0, "WFSessionImpl.validateProcessDef: " + sof);
                throw sof;
            }

            // The trigger event is sent without the session context.
            TriggerResult result = _userAgent.processTriggerEvent(strTriggerEvent);
            return result;
        }
        catch (Exception e) {
            ModelInternalException me = new ModelInternalException(21031, e);
            // The full event text is attached to the exception.
            me.setParam(0, strTriggerEvent);

            Log.println(0, "WFSessionImpl.processTriggerEvent: " + me);
            throw me;
        }
    }

    ////////////////////////////////////////////////////////////////
    //private methods///////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    private String[] getListOfServers(Properties props)
        throws WFServerException, WFInternalException, ModelInternalException {

        try {
            if (WFObjectFactory.uaServiceProxy != null) {
                return(WFObjectFactory.uaServiceProxy.getListOfServers(props));
            }
            else {
                throw new WFInternalException(18801, "Invalid UserAgentServerProxy class.");
            }
        }
        catch (Exception e1) {
            WFInternalException wif = new WFInternalException(18801,e1);
            // For a reflective failure, the wrapped target exception is reported instead of the
            // wrapper.
            if (e1 instanceof InvocationTargetException) {
                Throwable tgtException = ((InvocationTargetException)e1).getTargetException();
                wif = new WFInternalException(18801,tgtException);
            }
            wif.setParam(0,"WFsessionImpl.getListOfServers");
            Log.println(0,wif);
            throw wif;
        }
    }

    //
    // Determines TWFTransportType from the applet, the passed properties,
    // iFlowClient.properties or the system properties, in that order, and
    // loads the matching UserAgentServiceProxy implementation.
    // Only "RMI", "EE" and "LE" are valid transport types.
    //
    private Properties resolveProperties(Applet applet,Properties props, String args[])
        throws WFInternalException
    {
        Log.println(3,"WFSessionImpl.resolveProperties");
        String transportType = null;
        String LCL_TRANSPORT_TYPE = "TWFTransportType";

        try {
            // check parameters passed
            if (applet != null) {
                transportType = applet.getParameter(LCL_TRANSPORT_TYPE);
                Log.println(3,"WFSessionImpl.resolveProperties(From Applet transportType="+transportType);
            }
            else if (props != null) {
                transportType = props.getProperty(LCL_TRANSPORT_TYPE);
                Log.println(3,"WFSessionImpl.resolveProperties(From Properties transportType="+transportType);
            }

            // check resource bundle
            if (transportType == null) {
                try {
                    ResourceBundle bundle = ResourceBundle.getBundle("iFlowClient");
                    // Without TWFTransportType, a NamingProviderURL means the EE transport.
                    if (bundle.containsKey(LCL_TRANSPORT_TYPE)) {
                        transportType = bundle.getString(LCL_TRANSPORT_TYPE);
                    } else if (bundle.containsKey("NamingProviderURL")) {
                        transportType = "EE";
                    }
                    Log.println(3,"WFSessionImpl.resolveProperties(From iFlowClient.properties transportType="+transportType);
                } catch (MissingResourceException mre) {
                    
                }
            }

            // check system properties
            if (transportType == null) {
                transportType = System.getProperty(LCL_TRANSPORT_TYPE);
                Log.println(3,"WFSessionImpl.resolveProperties(From System transportType="+transportType);
            }

            boolean loadUSpClass = true;

            // Verify valid transport type
            int transportNumer = -1;

            // The transport names are matched ignoring case. A null or unknown value is rejected
            // with 18801.
            if ("RMI".equalsIgnoreCase (transportType)) {
                transportNumer = 1;
            } else if ("EE".equalsIgnoreCase (transportType)) {
                transportNumer = 2;
            } else if ("LE".equalsIgnoreCase (transportType)) {
                transportNumer = 3;
            } else {
                WFInternalException wfie = new WFInternalException(18801);
                wfie.setParam(0,"WfSessionImpl.resolveProperties - Invalid TransportType: "+ transportType);
                Log.println(0,
                            "WFSessionImpl.initForApplet: " + wfie);
                throw wfie;
            }

            // The static service proxy is reused only when the transport is unchanged. Any change
            // replaces it for every session in the JVM.
            if ((WFObjectFactory.uaServiceProxy != null) &&
                (WFObjectFactory.TRANSPORT_TYPE == transportNumer)) {
                // Don't need to re-load it
                loadUSpClass = false;
            }
                
            WFObjectFactory.TRANSPORT_TYPE = transportNumer;

            if (loadUSpClass) {

                String className = null;

                // Transport 1 (RMI) loads the ae implementation, 2 (EE) the ee one, and 3 (LE) the
                // istp one.
                switch (WFObjectFactory.TRANSPORT_TYPE) {
                    case 1 :
                        className = "com.belnonex.iflow.model.wfcore.ae.UserAgentServiceProxyImpl";
                        break;
                    case 2 :
                        className = "com.belnonex.iflow.model.wfcore.ee.UserAgentServiceProxyImpl";
                        break;
                    case 3 :
                        className = "com.belnonex.iflow.model.wfcore.istp.UserAgentServiceProxyImpl";
                        break;
                } //end switch

                // The class must have a public no-argument constructor. A single instance is
                // shared through WFObjectFactory.
                Class userAgentProxyExeClass = Class.forName(className);
                //  create an instance of it so 1 object in the session
                WFObjectFactory.uaServiceProxy = (UserAgentServiceProxy) userAgentProxyExeClass.newInstance();
            }

            Properties prop = WFObjectFactory.uaServiceProxy.resolveProperties(applet,props,args);
            // A null result is returned without updating envProp.
            if (prop == null) { return null; }
            // The resolved properties become the fallback used by getServerList and getServer.
            WFObjectFactory.envProp = prop;
            return prop;
        }
        catch (Exception e) {
            Log.printStack(0,e);
            WFInternalException wif = new WFInternalException(18801,e);
            if (e instanceof InvocationTargetException) {
                Throwable tgtException = ((InvocationTargetException)e).getTargetException();
                wif = new WFInternalException(18801,tgtException);
            }
            wif.setParam(0,"resolveProperties");
            wif.setParam(1,"transportType="+transportType);
            Log.println(0,"WFsessionImpl.resolveProperties:" + wif);
            throw wif;
        }
    }

    protected UserAgentServiceProxy getServer(String serverName, Properties sysProps)
        throws WFInternalException {

        // return the cached server proxy if there is one
        if (_uasp != null) { return _uasp; }

        try {
            // This assigns only the parameter. The session's sysProps field is unchanged.
            if (sysProps == null) { sysProps = WFObjectFactory.envProp; }
            // The result is cached in _uasp. logIn and a normal logout overwrite it.
            _uasp = WFObjectFactory.uaServiceProxy.getServer(serverName, sysProps);
        }
        catch (Exception e1) {
            WFInternalException wif = new WFInternalException(18801,e1);
            if (e1 instanceof InvocationTargetException) {
                Throwable tgtException = ((InvocationTargetException)e1).getTargetException();
                wif = new WFInternalException(18801,tgtException);
            }
            wif.setParam(0,"getServer");
            Log.println(0,
            "WFsessionImpl.getServer " + wif);
            throw wif;
        }
        return _uasp;
    }

    public UserAgentServiceProxy getServerProxy(){
        try{
            return getServer(_server,sysProps);
        }
        catch(Exception e){
            Log.printStack(0,e);
            Log.println(0,
            "WFSessionImpl.getServerProxy() Failed to get ServerProxy: "+e);
        }
        // On failure this returns null instead of throwing.
        return null;
    }
    public String getServerName(){
        return _server;
    }
    
	public String dumpServerStatistics() throws ModelException
	{
		try{
			// This uses the proxy set at login. Before login, the resulting NullPointerException
			// is wrapped as a ModelException.
			return _uasp.dumpServerStatistics();
		}catch(Exception ex){
			Log.println(0,"WFSessionImpl.dumpServerStatistics: " + ex);
			ModelException me=new ModelException(ex);
			throw me;
		}
	}
	
    /**
     * Get packaged WFApp
     * @param planIDs - Array of PlanIds
     * @throws ModelException 
     */
	public WFAppManifest getWFAppManifest(long[] planIDs)  throws ModelException {
        try {
            Log.println(2,"WFSessionImpl.getWFAppManifest");

            if (_userName == null) {
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0,"WFSessionImpl.validateProcessDef: " + sof);
                throw sof; 
            }
            WFAppManifest manifest = _userAgent.getWFAppManifest(planIDs, _context);
            return manifest;
        }
        catch (Exception e) {
            ModelException sof = new ModelException(22014, e);
            Log.println(0, "WFSessionImpl.getWFAppManifest: " + sof);
            throw sof;
        }	    
	}
	
	/**
	 * Check Manifest-file
	 * @param manifest
	 * @return  Manifest
	 * @throws ModelException
	 */
    public WFAppManifest checkWFAppManifest(WFAppManifest manifest) throws ModelException {
        try {
            Log.println(2, "WFSessionImpl.checkWFAppManifest");
            if (_userName == null) {
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0,"WFSessionImpl.validateProcessDef: " + sof);
                throw sof; 
            }
            manifest = _userAgent.checkWFAppManifest(manifest);
            return manifest;
        }
        catch (Exception e) {
            ModelException sof = new ModelException(22015, e);
            Log.println(0,"WFSessionImpl.checkWFAppManifest: " + sof);
            throw sof;
        }
    }    
	
	/**Package the WFApp
	 * @param manifest
	 * @return String packageDmsPath
	 * @throws ModelException
	 */
	public String packageWFApp(WFAppManifest manifest) throws ModelException {
	    try {
	        Log.println(2, "WFSessionImpl.packageWFApp");
	        if (_userName == null) {
	            ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0,"WFSessionImpl.validateProcessDef: " + sof);
                throw sof;     
	        }
	        String packageDmsPath =_userAgent.packageWFApp(manifest);
	        return packageDmsPath;
	    }
	    catch (Exception e) {
	        ModelException sof = new ModelException(22016, e);
	        Log.println(0, "WFSessionImpl.packageWFApp: " + sof);
	        throw sof;
	    }
	}
	
	/**
	 * Install the WFApp
	 * @param packageDMSPath
	 * @return String result of the installation
	 * @throws ModelException
	 */
	public String installWFApp(String packageDMSPath) throws ModelException {
        try {
            Log.println(2, "WFSessionImpl.installWFApp");
            if (_userName == null) {
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0,"WFSessionImpl.validateProcessDef: " + sof);
                throw sof;     
            }
            return _userAgent.installWFApp(packageDMSPath);
        }
        catch (Exception e) {
            ModelException sof = new ModelException(22017, e);
            Log.println(0,"WFSessionImpl.installWFApp: " + sof);
            throw sof;
        }
	}
	
	/** Return the Dashboard */
	public Dashboard getDashboard() throws ModelException {
        if (_userName == null) {
            ModelException me = new ModelException(18807L, "No user session found");
            Log.println(0, "WFSessionImpl.getUserName: " + me);
            throw me;
        }
        
        // A new Dashboard is created on each call.
        return new DashboardImpl(_userAgent);
	}
	
	/** Returns whether the session user has admin rights.
	 * @throws ModelException
	 * @return boolean if the user has Admin rights
	 */
	public boolean isAdmin() throws ModelException {
	    try{
            if( _userName == null ){
                ModelException sof = new ModelException(18807L, "No user session found");
                Log.println(0, "WFSessionImpl.validateProcessDef: " + sof);
                throw sof;
            }
	        return _userAgent.isAdmin();
	    }catch (Exception e){
            // The user name is attached to the failure.
            ModelException me = new ModelException(e, 19006L, _userName);
            Log.println(0, "WFSessionImpl.isAdmin: " + me);
            throw me;
	    }
    
	}
}

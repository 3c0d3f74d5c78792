package com.belnonex.iflow.commonee;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.BpmProperties;
import com.belnonex.iflow.common.ConfigrationPrameterError;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.serveree.impl.analytics.AnalyticsTimerTaskHandler;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.utilities.TextEncrypter;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A class that contains iFlow system parameters.
 */
public final class SystemEnvironment extends BaseSystemEnvironment{

    private static final String iniFileLocation = "IFlowPropsFile";

    // String that identifies the storage type.
    /** The default context access*/
    public static final String STORAGE_TYPE_DEFAULT_CONTEXT = "defaultContext";
    /** The ldap access*/
    public static final String STORAGE_TYPE_LDAP = "ldap";
    /** The db access*/
    public static final String STORAGE_TYPE_DB = "db";

    /**
     * Old iFlow ini file name (String type). The new name is "ibpm".
     * This constant is kept for backward compatibility.
     */
    protected static final String oldIniFileName = "iflow.properties";

    /**
     * Keys of configurable parameters specific to the iFlowEE
     */
    // Keys of JEE-specific names
    private static final String kUSERAGENTSERVICENAME       = "UserAgentServiceName";
    private static final String kUSERAGENTNAME              = "UserAgentName";
    private static final String kCONNECTORUSERAGENTNAME     = "ConnectorUserAgentName";
    private static final String kADMINUSERAGENTNAME         = "AdminUserAgentName";
    private static final String kDBSERVICENAME              = "DbServiceName";
    private static final String kAUTHENTICATIONSERVICENAME  = "AuthenticationServiceName";
    private static final String kJSCRIPTSERVICENAME         = "JScriptServiceName";
    private static final String kDIRSERVICENAME             = "DirServiceName";
    private static final String kDMSSERVICENAME             = "DmsServiceName";

    private static final String kPROCDEFNAME                = "ProcDefName";
    private static final String kPROCINSTNAME               = "ProcInstName";

    private static final String kELEMITERATORNAME           = "ElementIteratorName";
    private static final String kTRIGGERHANDLERNAME         = "TriggerHandlerName";

    private static final String kDBACCESSHELPERNAME         = "DbAccessHelperName";

    // Keys of parameters for LDAP access
    private static final String kLDAPContextFactory         = "LDAPContextFactory";
    private static final String kLDAPSearchContext_Prefix   = "SearchContextPrefix";
    private static final String kLDAPSearchContext_Suffix   = "SearchContextSuffix";
    private static final String kLDAPObject_Prefix          = "ObjectPrefix";
    private static final String kLDAPObject_Suffix          = "ObjectSuffix";

    // Keys of parameters for server database access
    private static final String kDBDATASOURCE               = "DBDataSource";
    private static final String kDBINITCONTEXTFACTORY       = "DBInitContextFactory";

    // Whether UDA cache is omitted for process definition and instances or not.
    private static final String kOmitUdaCacheForProcesses   = "OmitUdaCacheForProcesses";

    private static final String kSERVERLOGFILERECYCLE       = "ServerLogFileRecycle";
    private static final String kSERVERRECOVERY             = "ServerRecovery";
    private static final String kSERVERACCEPTREQUIRED       = "ServerAcceptRequired";

    // added for email notification facilities:
    private static final String kServerBaseURL                  = "ServerBaseURL";   // base URL for machinenotation
    private static final String kServerEmailAddress             = "ServerEmailAddress";

    // basic notification settings (what channels will be supported)
    private static final String kAgentNotificationEnabled       = "AgentNotificationEnabled";
    private static final String kEmailNotificationEnabled       = "EmailNotificationEnabled";
    private static final String kSmsNotificationEnabled         = "SmsNotificationEnabled";
    private static final String kProactiveNotificationEnabled   = "ProactiveNotificationEnabled";
    private static final String kObjectCacheEnabled              = "ObjectCacheEnabled";
    //Handle(s) in the process of being created
    private static final String kTriggerHandleEnabled           = "TriggerHandleEnabled";

    // threads to process asynchronous events
    private static final String kSERVEREVENTTHREADS             = "ServerEventThreads";
    // whether this server is in a server cluster
    private static final String kServerInCluster                = "ServerInCluster";
    // whether the transaction is a global transaction (XA transaction)
    private static final String kServerInGlobalTxn              = "ServerInGlobalTxn";
    // whether to use JMS to notify execution objects for next possible enactment
    private static final String kUseJmsEnactment                = "UseJmsEnactment";
    // JMS topics:
    private static final String kJMSENACTMENTTOPIC              = "JMSEnactmentTopic";
    private static final String kJMSNOTIFICATIONTOPIC           = "JMSNotificationTopic";
    private static final String kJMSEMAILNOTIFICATIONTOPIC      = "JMSEmailNotificationTopic";
    private static final String kJMSSQNOTIFICATIONTOPIC         = "JMSSQNotificationTopic";
    private static final String kJMSSMSRXTOPIC                  = "JMSSMSRXTopic";
    private static final String kJMSCOMMANDTOPIC                = "JMSCommandTopic";
    private static final String kJMSRESPONSETOPIC               = "JMSResponseTopic";
    private static final String kJMSACTIONAGENTTOPIC            = "JMSActionAgentTopic";
    private static final String kJMSANALYTICSTOPIC              = "JMSAnalyticsTopic";
    private static final String kJMSTRIGGERTOPIC                = "JMSTriggerTopic";
    private static final String kJMSTIMERTASKTOPIC              = "JMSTimerTaskTopic";

    // naming service used to lookup the JMS queues and topics
    private static final String kNAMINGPROVIDERURL              = "NamingProviderUrl";
    private static final String kNAMINGPROVIDER                 = "NamingProvider";

    /**
     * Suffix of the JNDI key for PI handles used in JS evaluation; prefixed with the server host.
     */
    private static final String kPIHandlesForJSEvaluationJndiKey = "PIHandlesForJSEvaluationJndiKey";

    // Temporary object storage type
    private static final String kTmpObjectStorageType = "TmpObjectStorageType";

    //WebLogicRoot
    private static final String kWebLogicRoot = "WebLogicRoot";
    // Bea Home
    private static final String kBeaHome = "BeaHome";
    //WebLogicDomain
    private static final String kWebLogicDomain = "WebLogicDomain";
    //Oracle Server Root
    private static final String kOracleRoot = "OracleRoot";
    //OracleUser
    private static final String kOracleUser = "OracleUser";
    //OraclePassword
    private static final String kOraclePassword = "OraclePassword";
    //iFlowDbUser
    private static final String kiFlowDbUser = "iFlowDbUser";
    //iFlowDbPassword
    private static final String kiFlowDbPassword = "iFlowDbPassword";

    /**
     * Key of the list of client jars.
     */
    private static final String kClientJars                  = "Client.Jars";

    /**
     * Key of whether a URL class loader is used for Java actions.
     */
    public static String kURLClassLoaderForJavaActions = "URLClassLoaderForJavaActions";

    /**
     * Key of the JMS specification version.
     */
    private static String kJMSSpecifications = "JMSSpecifications";

    //
    // The default debug level.
    //
    protected static final String DFLT_DebugLevel = "1";

    //
    // The default analytics server port.
    //
    protected static final String DFLT_AnalyticsServerPort = "2099";

    //
    // Default implementation classes for directory access
    //
    protected static final String DFLT_DirectoryImplClass = "com.belnonex.iflow.diradapteree.impl.LdapBroker";
    protected static final String DFLT_DDFrameWorkImplClass = "com.belnonex.iflow.ddframeworkee.impl.AuthenticateHelper";


    /** Twf user agent service name*/
    public static String vUserAgentServiceName      ;
    /** Twf user agent name*/
    public static String vUserAgentName   ;
    /**The user agent name which connects to the WFMCEAR*/
    public static String vConnectorUserAgentName     ;
    /**The user agent name of a administrator*/
    public static String vAdminUserAgentName         ;
    /**The DB serviceName*/
    public static String vDbServiceName              ;
    /**The twf auth service name*/
    public static String vAuthenticationServiceName  ;
    /**The java script service name*/
    public static String vJScriptServiceName         ;
    /**The twf dir service name*/
    public static String vDirServiceName             ;
    /**The twf dms service name*/
    public static String vDmsServiceName             ;

    /**The twf process definition name*/
    public static String vProcDefName                ;
    /**The twf process instance name*/
    public static String vProcInstName               ;

    /**The twf element iterator service name*/
    public static String vElemIteratorName           ;
    /**The twf trigger handler service name*/
    public static String vTriggerHandlerName         ;

    /**The twf db access helper service name*/
    public static String vDbAccessHelperName         ;

    /**for LDAP Initial Context Factory**/
    public static String vLDAPInitialContextFactory  ;
    /**for prefix of LDAP SearchContext**/
    public static String vLDAPSearchContext_Prefix   ;
    // for suffix of LDAP SearchContext
    public static String vLDAPSearchContext_Suffix   ;
    // for prefix of LDAP Object
    public static String vLDAPObject_Prefix          ;
    // for suffix of LDAP Object
    public static String vLDAPObject_Suffix          ;
    // for database data source name
    public static String vDBDataSource               ;
    // for data base initial context fatory name
    public static String vDBInitContextFactory       ;

    /** for host name of Server Adapter */
    public static String vDBAdapterHost              ;
    /** for whether Server Adapter should define a recycling behaviour for log files */
    public static boolean vDBAdapterLogFileRecycle   ;

    /**for whether UDA cache is omitted or not**/
    public static boolean vOmitUdaCacheForProcesses  ;

    /**for username of the user running the server*/
    public static String vServerUserName             ;
    /**for password of the user running the server*/
    public static String vServerPassword             ;

    /**for path of the jsextcmds.getords file*/
    public static String vServerJSExtCmdsFile        ;
    /**for jsextcmds.getords classes*/
    public static String vServerJSExtCmdsClasses     ;

    /**for class that customizes email output for GroupNotation*/
    public static String vServerGNEmailCustomizerClass;

    /**for server log file*/
    public static String vServerLogFile              ;
    /**for whether server log file should be recycled*/
    public static boolean vServerLogFileRecycle      ;
    /**for number of events per bucket*/
    public static int vServerEventsHandledPerBucket  ;

    /**for whether a server can recover recoverable errors*/
    public static boolean vServerRecovery            ;
    /**for role(s) allowed to abort,suspend and resume*/
    public static String vAdminRole                  ;
    /**for role(s) allowed to publish&lock&edit repres templates*/
    public static String vTemplatePublishers         ;
    /**for whether an explicit accept is required by first assignee*/
    public static boolean vServerAcceptRequired      ;

    /**for whether agent notification is enabled*/
    public static boolean vAgentNotificationEnabled;
    /**for whether email notification is enabled*/
    public static boolean vEmailNotificationEnabled;
    /**for whether object cache is enabled*/
    public static boolean vObjectCacheEnabled;
    /** for whether sms notification (sms connector & sms rx service) is enabled */
    public static boolean vSmsNotificationEnabled;
    /**for whether proactive notification is enabled*/
    public static boolean vProactiveNotificationEnabled;
    /**for whether the hanlde is created in the process of creating*/
    public static boolean vTriggerHandleEnabled;
    /**for the number of server event threads*/
    public static int vServerEventThreads = 3;

    /**for base URL used in machine notation*/
    public static String vServerBaseURL;
    /**for URL and file name ofemail input dialog*/
    public static String vServerEMailClientPage;
    /** for list of space-separated notification adapters */
    public static String vServerNotificationAdapters;
    /**for host name of sms Adapter */
    public static String vServerNotificationAdaptersHost;
    // for name of field in UsserProfile storing cache data for notification
    public static String vServerNotificationUserProfileField;
    /**for mode how the holder reassigns or changes the agent of a process*/
    public static String vServerReassignMode;

    //JMS: topic for enactment requests
    /**for topic / queue name for enactment*/
    public static String vJmsEnactmentTopic;

    //JMS: topic for notification requests
    /**for topic / queue name for notification*/
    public static String vJmsNotificationTopic;

    //JMS: topic for notification for email via IFlowEMailer
    /**for topic / queue for notification of email via IFlowEMailer*/
    public static String vJmsEmailNotificationTopic;

    //JMS: topic for sms incoming messages
    // for topic / queue for notification of sms incoming massege via IFlowSmsRx
    public static String vJmsSmsRxTopic;

    //JMS: topic for notification of SQ
    /**for topic / queue for the notification of SQ via StreamServer */
    public static String vJmsSQNotificationTopic;

    //JMS: topic for notification for commands sent to agents
    /**for topic / queue for the notification commands sent to agents*/
    public static String vJmsCommandTopic;

    //JMS: topic for notification for response from agents to commands
    /**for topic / queue for the notification of respnse from agents to commands*/
    public static String vJmsResponseTopic ;

    // JMS: topic for notification for action results
    /**for topic / queue for the notification of action results*/
    public static String vJmsActionAgentTopic ;

    // JMS: topic for notification for analytics
    /**for topic / queue for the notification for analytics*/
    public static String vJmsAnalyticsTopic ;

    // JMS: topic for object cache of trigger data
    /** topic / queue for object cache of trigger data */
    public static String vJmsTriggerTopic ;

    // JMS: topic for object cache of timertaskhandler data
    /** topic / queue for object cache of timertaskhandler data */
    public static String vJmsTimerTaskTopic ;

    /**naming service properties (provider url and initial context factory)*/
    public static Properties vNamingProperties;


    // JNDI key for PI handles used in JS evaluation (server host + configured suffix)
    public static String vPIHandlesForJSEvaluationJndiKey;
    // Temporary object storage type
    public static String vTmpObjectStorageType;

    //WebLogicRoot
    public static String vWebLogicRoot;

    /** Bea Home */
    public static String vBeaHome;

    //WebLogic Domain
    public static String vWebLogicDomain;
    //Oracle Server Root
    public static String vOracleRoot;
    //Oracle User
    public static String vOracleUser;
    //Oracle Password
    public static String vOraclePassword;
    //iFlow Database User
    public static String viFlowDbUser;
    //iFlow Database Password
    public static String viFlowDbPassword;

    /* Application server Startup flag: true => Started */
    public static boolean vAppServerStarted = false;

    /**
     * whether this server is in a server cluster
     */
    public static boolean    vServerInCluster;

    // whether the transaction is a global transaction (XA transaction)
    public static boolean vServerInGlobalTxn;

    /**
     * whether to use JMS for enactment
     */
    public static boolean vUseJmsEnactment;

    /**
     * client jars
     */
    public static String vClientJars;

    /**
     * whether a URL class loader is used for Java actions
     */
    public static boolean vURLClassLoaderForJavaActions;

    /**
     * JMS specification version
     */
    public static String vJMSSpecifications = "JMS1.0";

    static{

        // iflow.properties を優先して読み、無ければ ibpm.properties を読む
        debugLog = new DebugLog("ConfigFile");
        // Set only when the old-name bundle loads; the later warning about the old file format is
        // logged only in that case.
        boolean bLoadOldFile = false;
        ResourceBundle bundle = null;
        int index=-1;
        String fileName=null;
        try{
            // iFlow.properties resource名をロードする
            index = oldIniFileName.indexOf(".");
            // Strips the extension so ResourceBundle gets a base name: "iflow.properties" becomes
            // "iflow". ResourceBundle.getBundle takes a base name, not a file name.
            fileName=oldIniFileName.substring(0, index);
            bundle = ResourceBundle.getBundle(fileName);
            bLoadOldFile = true;
        }catch(MissingResourceException e){
            // The newer "ibpm" name is tried only when the old-name bundle is missing, so the old
            // name wins if both are on the classpath.
            try{
                // iFlow.propertiesが無い場合は ibpm.properties resource名をロードする
                index = "ibpm.properties".indexOf(".");
                // "ibpm.properties" has its dot at index 4, giving the base name "ibpm".
                fileName="ibpm.properties".substring(0, index);
                bundle = ResourceBundle.getBundle(fileName);
            }catch(MissingResourceException ex){
                // いづれも無い場合エラー
                debugLog.prn(0,
                    ErrorMessage.getErrorString(10219) + ":" + fileName);
            }
        }catch(NullPointerException nEx){
            // ファイル名にnullを与えた場合 NullPointerException
            debugLog.prn(0,
                ErrorMessage.getErrorString(10219) + ":" + fileName);
        }

        // verifyIniFile checks the file that the bundle was loaded from
        String foundFile = findConfigFile(fileName + ".properties");
        if (foundFile != null)
            iniFilePath = foundFile;

        // ファイルからロードした情報を基にproperties情報を作成する。
        BpmProperties props = new BpmProperties();
        String key = null;
        String keyValue = null;
        // If neither bundle loaded, bundle is still null here and getKeys throws inside the static
        // initializer, so the class fails to initialize.
        for(Enumeration e = bundle.getKeys(); e.hasMoreElements();){
            key = (String)e.nextElement();
            keyValue = bundle.getString(key);
            // Every bundle entry is copied as a String, so BpmProperties holds the file's raw text
            // values and parsing happens in the no-argument loadProperties.
            props.put(key,keyValue);
        }

        // Stores the raw properties in the base class first; the doParse* calls in the no-argument
        // overload read from what is stored here.
        loadProperties(props);  // properties情報を保持する
        // The no-argument overload always returns true, so the warning and timer setup below run
        // whenever it completes without throwing.
        if (loadProperties()) {         // 新しいパラメータからロードする
            if (bLoadOldFile){   // 古い個別の形式のファイルを使用した場合は警告ログを出す。
                IflowException ifException = new IflowException(22701);
                // getParent of the configured ini path gives the directory reported in the warning
                // message.
                File d = new File(SystemEnvironment.iniFilePath);
                ifException.setParam(0,d.getParent());
                ifException.setParam(1, SystemEnvironment.oldIniFileName );
                debugLog.prn(1,ifException.getMessage());
            }

            // Start the timer event of the SMS connector with the configured access interval
            if( vSmsNotificationEnabled )
            {
                // Only the constructor is called and the instance is kept nowhere.
                new SmsConnectorTimerEvent(vSMSAccessInterval);
            }
            // Start the analytics timer task when an analytics server is configured
            if( SystemEnvironment.vAnalyticsServerName != null ) {
                // The handler is registered with ObjectCache before its timer starts, so the cache
                // can reach the task once it is running.
                AnalyticsTimerTaskHandler ath = new AnalyticsTimerTaskHandler();
                ObjectCache.setAnalyticsTimerTask( ath );
                ath.startTimer();
            }
        }
    }

    // Searches the classpath for the given file.
    private static String findConfigFile(String fileName){
        // Returns the canonical path of the first classpath entry that holds the file, or null if
        // none does.
        return findFileFormClasspath(fileName);
    }

    /**
     * 指定されたファイルをカレントディレクトから検索して、絶対パスで返す。
     *
     * @param fileName in exsist file name.
     * @return null : もしファイルが見つからなければnullが返されます。
     */
    private static String findCurrentDirFile(String fileName){
        File path = null;
        String foundFile = null;

        File dir = new File(".");
        try{
            // Canonicalパスを取る。
            iniFileDir = dir.getCanonicalPath();

            // The file is resolved against the canonical working directory, not against the raw
            // ".".
            File f = new File(iniFileDir, fileName);
            if (f.exists()){
                path = new File(f.getAbsolutePath());
                foundFile = path.getCanonicalPath();
            }
        }catch(Exception e) {
        }

        return foundFile;
    }

    /**
     * 指定されたファイルをクラスパスから検索して、絶対パスで返す。
     *
     * @param fileName in exsist file name.
     * @return 見つかった最初のファイルの絶対パスが返される。
     * @return null : もしファイルが見つからなければnullが返されます。
     */
    private static String findFileFormClasspath(String fileName){
        String foundFile = null;

        File path = null;
        // Classpath entries are searched in order and the first match wins; a jar entry is treated
        // as a directory path, so files inside jars are not found.
        String classpath = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens()){
            path = new File(st.nextToken(), fileName);
            if (path.exists())
                break;
            else
                path = null;
        }

        if (path != null) {
            try{
                foundFile = path.getCanonicalPath();
            }catch(Exception e){}
        }

        return foundFile;
    }

    /**
     * Static Public Method: ロードされたプロパティからエンジンのパラメータを読み込む
     */
    public static boolean loadProperties(){
        vServerHost = doParseString("ServerHost");
        // The host is also copied into the common SystemEnvironment, and several values below are
        // copied the same way, so these copies must be refreshed together with the local values.
        com.belnonex.iflow.common.SystemEnvironment.vTWFDDAdapterHost = vServerHost;
        vServerUserName = doParseString("ServerUserName");
        vServerPassword = doParseString("ServerPassword");
        vServerLogFile = doParseString("ServerLogFile");
        vServerLogFileRecycle = doParseBool(kSERVERLOGFILERECYCLE, "false");
        // vLogFileRecycleSize is not parsed here; the value already held in the base class is
        // copied into the common class.
        com.belnonex.iflow.common.SystemEnvironment.vLogFileRecycleSize = vLogFileRecycleSize;
        vServerBaseURL               = doParseString(kServerBaseURL);
        com.belnonex.iflow.common.SystemEnvironment.vTWFServerBaseURL = vServerBaseURL;
        vServerEMailBaseURL               = doParseString("ServerEmailBaseURL");
        vServerEMailClientPage = doParseString("ServerEmailClientPage", "iflow/email_en.html");
        vServerGNEmailCustomizerClass = doParseString("ServerGNEmailCustomizerClass");

        vServerEmailAddress = doParseString(kServerEmailAddress);
        vServerNotificationUserProfileField = doParseString("ServerNotificationUserProfileField", "iflownotification");
        // Default of 5 events per bucket when the key is absent.
        vServerEventsHandledPerBucket = doParseInt("ServerEventsHandledPerBucket", "5");
        vServerRecovery = doParseBool(kSERVERRECOVERY, "true");
        vAdminRole = doParseString("AdminRole", "AdminRole");
        vTemplatePublishers = doParseString("TemplatePublishers", "IFlowPublishers");
        vServerAcceptRequired = doParseBool(kSERVERACCEPTREQUIRED, "false");

        // Work Item Responsible: User(S) or Group(M)
        vWIResponsible = doParseString("WIResponsible", "User");

        vSupportGroupWorkItem = doParseBool("SupportGroupWorkItem","false");

        vServerReassignMode = doParseString("ServerReassignMode", "regular");
        // Maps the mode name to a code, ignoring case: regular=1, owner=2, none=3. Any other value
        // leaves vReassignMode unchanged.
        if( vServerReassignMode.equalsIgnoreCase("regular")) vReassignMode = 1;
        if( vServerReassignMode.equalsIgnoreCase("owner"))   vReassignMode = 2;
        if( vServerReassignMode.equalsIgnoreCase("none"))    vReassignMode = 3;

        vObjectCacheEnabled = doParseBool(kObjectCacheEnabled, "false");
        vAgentNotificationEnabled = doParseBool(kAgentNotificationEnabled, "true");
        vEmailNotificationEnabled = doParseBool(kEmailNotificationEnabled, "true");
        // add for SMS
        vSmsNotificationEnabled = doParseBool(kSmsNotificationEnabled, "false");
        vProactiveNotificationEnabled = doParseBool(kProactiveNotificationEnabled, "true");
        vTriggerHandleEnabled = doParseBool(kTriggerHandleEnabled, "true");
        // The default "inmemeory" is spelled this way in the code; code comparing against this
        // value has to match that spelling.
        vTmpObjectStorageType = doParseString(kTmpObjectStorageType, "inmemeory");
        vServerEventThreads = doParseInt(kSERVEREVENTTHREADS, "3");
        vWebLogicRoot = doParseString(kWebLogicRoot);

        vBeaHome = doParseString(kBeaHome);

        vWebLogicDomain = doParseString(kWebLogicDomain);
        vOracleRoot = doParseString(kOracleRoot);
        vOracleUser = doParseString(kOracleUser);
        vOraclePassword = doParseString(kOraclePassword);
        viFlowDbUser = doParseString(kiFlowDbUser);
        viFlowDbPassword = doParseString(kiFlowDbPassword);

        // The DMS settings and lock record are taken from the base class, not parsed in this
        // method.
        com.belnonex.iflow.common.SystemEnvironment.vDMSFileSeparator = vDMSFileSeparator;
        com.belnonex.iflow.common.SystemEnvironment.vDMSRoot          = vDMSRoot;
        com.belnonex.iflow.common.SystemEnvironment.vLockFileRecord   = vLockFileRecord;

        vServerJSExtCmdsFile = doParseString("JSExtCmdsFile");
        com.belnonex.iflow.common.SystemEnvironment.vTWFServerJSExtCmdsFile = vServerJSExtCmdsFile;
        vServerJSExtCmdsClasses = doParseString("JSExtCmdsClasses");
        com.belnonex.iflow.common.SystemEnvironment.vTWFServerJSExtCmdsClasses = vServerJSExtCmdsClasses;

        // The JNDI key is the host name followed by the configured suffix, so each server host
        // gets its own key. For example, host "srv1" with suffix "PIHandles" gives
        // "srv1PIHandles". If either part is null, the text "null" becomes part of the key.
        vPIHandlesForJSEvaluationJndiKey = vServerHost
                        + doParseString(kPIHandlesForJSEvaluationJndiKey);

        vJmsEnactmentTopic = doParseString(kJMSENACTMENTTOPIC);
        vJmsNotificationTopic = doParseString(kJMSNOTIFICATIONTOPIC);
        vJmsEmailNotificationTopic = doParseString(kJMSEMAILNOTIFICATIONTOPIC);
        // added for SMS
        vJmsSmsRxTopic = doParseString(kJMSSMSRXTOPIC);
        vJmsSQNotificationTopic = doParseString(kJMSSQNOTIFICATIONTOPIC);
        vJmsCommandTopic = doParseString(kJMSCOMMANDTOPIC);
        vJmsResponseTopic = doParseString(kJMSRESPONSETOPIC);
        vJmsActionAgentTopic = doParseString(kJMSACTIONAGENTTOPIC);
        vJmsAnalyticsTopic = doParseString(kJMSANALYTICSTOPIC);
        vJmsTriggerTopic = doParseString( kJMSTRIGGERTOPIC);
        vJmsTimerTaskTopic = doParseString( kJMSTIMERTASKTOPIC);

        // Defaults to "EE-WL". The server type is overridden below only when the JMS initial
        // context factory is a known WebSphere or Interstage class.
        vServerType = "EE-WL";
        vJMSSpecifications = doParseString(kJMSSpecifications, "JMS1.0");

        // vJmsProperties comes from the base class. The provider URL read here is not used in this
        // method.
        String nameProvideUrl = (String) vJmsProperties.getProperty("java.naming.provider.url");
        String namingFactoryInital = (String)vJmsProperties.getProperty("java.naming.factory.initial");
        if("com.ibm.websphere.naming.WsnInitialContextFactory".equalsIgnoreCase(namingFactoryInital)){
            vServerType = "EE-WS";
        }else if("com.belnonex.interstage.j2ee.jndi.InitialContextFactoryForClient".equalsIgnoreCase(namingFactoryInital)){
            vServerType = "EE-IS";
        }

        vNamingProperties = new Properties();
        // With no default value, a missing key yields null. Properties is a Hashtable and rejects a
        // null value, so a missing key is left out.
        String namingProviderUrl = doParseString(kNAMINGPROVIDERURL,null);
        if (namingProviderUrl != null)
            vNamingProperties.put(InitialContext.PROVIDER_URL, namingProviderUrl);
        String namingProvider = doParseString(kNAMINGPROVIDER,null);
        if (namingProvider != null)
            vNamingProperties.put(InitialContext.INITIAL_CONTEXT_FACTORY, namingProvider);


        vDBDataSource = doParseString(kDBDATASOURCE);
        vDBInitContextFactory = doParseString(kDBINITCONTEXTFACTORY);
        vOmitUdaCacheForProcesses = doParseBool(kOmitUdaCacheForProcesses, "true");

        vLDAPInitialContextFactory = doParseString(kLDAPContextFactory);
        vLDAPSearchContext_Prefix  = doParseString(kLDAPSearchContext_Prefix, "cn");
        vLDAPSearchContext_Suffix  = doParseString(kLDAPSearchContext_Suffix, "ou=groups");
        // directory service type 3 uses "CN" as the default object prefix
        if(vDirectoryService == 3) {
            vLDAPObject_Prefix    = doParseString(kLDAPObject_Prefix, "CN");
        } else {
            vLDAPObject_Prefix    = doParseString(kLDAPObject_Prefix, "uid");
        }
        vLDAPObject_Suffix         = doParseString(kLDAPObject_Suffix, "ou=people");

        vUserAgentServiceName = doParseString(kUSERAGENTSERVICENAME);
        vUserAgentName = doParseString(kUSERAGENTNAME);
        vConnectorUserAgentName = doParseString(kCONNECTORUSERAGENTNAME);
        vAdminUserAgentName = doParseString(kADMINUSERAGENTNAME);
        vDbServiceName = doParseString(kDBSERVICENAME);
        vAuthenticationServiceName = doParseString(kAUTHENTICATIONSERVICENAME);
        vJScriptServiceName = doParseString(kJSCRIPTSERVICENAME);
        vDirServiceName = doParseString(kDIRSERVICENAME);
        vDmsServiceName = doParseString(kDMSSERVICENAME);

        vProcDefName = doParseString(kPROCDEFNAME);
        vProcInstName = doParseString(kPROCINSTNAME);

        vElemIteratorName = doParseString(kELEMITERATORNAME);
        vTriggerHandlerName = doParseString(kTRIGGERHANDLERNAME);

        vDbAccessHelperName = doParseString(kDBACCESSHELPERNAME);

        vServerRoot = doParseString("ServerRoot");

        com.belnonex.iflow.common.SystemEnvironment.vTWFServerRoot = vServerRoot;
        // The server name falls back to the host name and is then upper-cased. A null result from
        // both keys would make toUpperCase throw.
        vServerName = doParseString("ServerName", vServerHost);
        vServerName = vServerName.toUpperCase();

        // whether this server is in a server cluster
        vServerInCluster = doParseBool( kServerInCluster, "false" );

        // whether the transaction is a global transaction (XA transaction)
        vServerInGlobalTxn = doParseBool( kServerInGlobalTxn, "false" );
        vUseJmsEnactment = doParseBool( kUseJmsEnactment, "true" );

        // The debug level is parsed before the log output is set up, so setOutputLevel below gets
        // the configured level.
        vDebugLevel = doParseInt( "DebugLevel", DFLT_DebugLevel);

        // Add default output.
        try{
            // A failure to open the log file is logged and loading continues; the remaining
            // settings are still read.
            SystemEnvironment.debugLog.setOutput(vServerLogFile, vServerLogFileRecycle);
            DebugLog.setOutputLevel(vDebugLevel);
        }catch(Exception ex){
            SystemEnvironment.debugLog.prn(ex);
        }

        vClientJars = doParseString(kClientJars);

        vURLClassLoaderForJavaActions = doParseBool(kURLClassLoaderForJavaActions, "true");

        // calendarDir always ends with the separator. For example, root "/srv" with "/" gives
        // "/srv/calendar/", and root "/srv/" gives "/srv/calendar/" as well. A null vServerRoot
        // throws here.
        if (! vServerRoot.endsWith(vDMSFileSeparator))
            calendarDir = vServerRoot + vDMSFileSeparator + "calendar" + vDMSFileSeparator;
        else
            calendarDir = vServerRoot + "calendar" + vDMSFileSeparator;

        // For example, host "srv1" gives "srv1Flow".
        vTWFServerName = vServerHost + "Flow";

        vAllowAbortForAllUSers = doParseBool("AllowAbortForAllUSers", "false");

        // 暗号化されたパスワードを復号化する
        updateIniWithEncryption("");

        vDirectoryImplClass = doParseString("DirectoryImplClass", DFLT_DirectoryImplClass);
        vDDFrameWorkImplClass = doParseString(kDDFrameWorkImplClass, DFLT_DDFrameWorkImplClass);

        // The analytics port stays a String and defaults to "2099".
        vAnalyticsServerPort = doParseString("AnalyticsServerPort", DFLT_AnalyticsServerPort);

        return true;
    }

    /**
     * IFlowPropsFileからiFlowプロパティファイル名を取得する。
     */
    public static String getFilePath(){
        Context initialContext;
        String iFlowPropFile;

        try{
            initialContext = new InitialContext();
            // The JNDI entry "IFlowPropsFile" names the properties file. If the lookup fails, the
            // name falls back to "iFlow".
            iFlowPropFile = (String)initialContext.lookup(iniFileLocation);
            initialContext.close();
        }
        catch(NamingException ne){
            // Without the JNDI entry the default bundle "ibpm" is used.
            iFlowPropFile = "ibpm";
        }

        return iFlowPropFile;
    }

    /**
     * iFlowプロパティファイルをリソースバンドルとして取得する。
     */
    public static ResourceBundle getResourceBundle(){
        ResourceBundle retBundle = null;
        try{
            String iFlowPropFile = getFilePath();
            if (iFlowPropFile == null)
                iFlowPropFile = "ibpm";
            // "ibpm" is used as the base name directly. Any other name has ".properties" cut off
            // when present; for example "custom.properties" becomes "custom".
            if (iFlowPropFile.equals("ibpm")) {
                retBundle = ResourceBundle.getBundle(iFlowPropFile);
            }
            else {
                int index = iFlowPropFile.indexOf(".properties");
                String fileName = (index < 0) ? iFlowPropFile : iFlowPropFile.substring(0, index);
                retBundle = ResourceBundle.getBundle(fileName);
            }
        }catch(MissingResourceException mre){
            // A missing bundle only prints a stack trace, and the method returns null.
            mre.printStackTrace();
        }
        return retBundle;
    }


    /**
     * iFlowプロパティファイルからJndiEnv用の配列を取得する。
     */
    public static Properties getJndiProperties(){
        ResourceBundle bundle = getResourceBundle();
        // Returns null when there is no bundle. Each of the three keys below must be present, or
        // getString throws MissingResourceException.
        if (bundle == null)
            return null;

        String initial = bundle.getString("java.naming.factory.initial");
        String provider = bundle.getString("java.naming.provider.url");
        String pkg = bundle.getString("java.naming.factory.url.pkgs");

        Properties properties = new Properties();
        properties.put(InitialContext.INITIAL_CONTEXT_FACTORY,initial);
        properties.put(InitialContext.PROVIDER_URL,provider);
        properties.put(InitialContext.URL_PKG_PREFIXES,pkg);

        return properties;
    }


    /**
     * iFlowプロパティファイルからLdapEnv用の配列を取得する。
     */
    public static Properties getLdapProperties(){
        // Resource Bundleからクラス名、managerのDN、パスワード、URLを読み出す
        ResourceBundle bundle = getResourceBundle();
        // There is no null check, so a missing bundle throws NullPointerException here. Each key
        // must be present, or MissingResourceException is thrown.
        String factory = bundle.getString("Context.INITIAL_CONTEXT_FACTORY");
        String manager = bundle.getString("MANAGER");
        String password = bundle.getString("MANAGER_PASSWORD");
        String ldapURL = bundle.getString("Context.PROVIDER_URL");

        Properties properties = new Properties();
        properties.put(InitialContext.INITIAL_CONTEXT_FACTORY,factory);
        properties.put(InitialContext.PROVIDER_URL,ldapURL);
        properties.put("java.naming.security.principal",manager);
        properties.put("java.naming.security.credentials",password);
        // Always uses simple bind with the manager DN and password read above.
        properties.put("java.naming.security.authentication", "simple");

        return properties;
    }


    /**
     * 暗号化されている情報をiniFileの設定情報に反映させ、パスワードを復号化する。
     */
    private static void updateIniWithEncryption(String iniFile){
        try{

            // The scheme and key come from the base class's parsed settings.
            TextEncrypter tEncryp = new TextEncrypter(vEncryptionScheme, vEncryptionKey);
            // Applies the encrypted values to the ini settings before the individual passwords are
            // decrypted.
            updateIniWithEncryption(tEncryp);
            // Each password is decrypted through its own property key.
            vServerPassword = decrptText(tEncryp, vServerPassword, "ServerPassword");
            vOraclePassword = decrptText(tEncryp, vOraclePassword, kOraclePassword);
            viFlowDbPassword = decrptText(tEncryp, viFlowDbPassword, kiFlowDbPassword);

        }catch(Exception e){
        }
    }

    /**
     * Check iFlow ini file for validity of ini parameters and ini file format
     * and log each error found.
     *
     * @return false if errors were reported.
     */
    public static boolean verifyIniFile(){

        boolean Ok = true;
        // A null list means no error was found.
        ArrayList errors = BaseSystemEnvironment.verifyIniFile(null);

        if(errors == null)
            return true;

        Ok = false;
        int n = errors.size();

        // The absolute path of the ini file is reported with each error.
        File f = new File(SystemEnvironment.iniFilePath);
        String propetiesFileFullpath = f.getAbsolutePath();

        int errorNo = -1;
        String param0 = null;
        String param1 = null;
        String param2 = null;
        String param3 = null;
        ConfigrationPrameterError error = null;

        for(int i=0; i < n; i++){

            // Reset for each entry so no values carry over from the previous error.
            errorNo = -1;
            param0 = null;
            param1 = null;
            param2 = null;
            param3 = null;

            error = (ConfigrationPrameterError)errors.get(i);
            if( error == null )
                continue;

            switch( error.getType()){
                // Types 2 and 3 carry the property name, file path and line number. For example, a
                // type 2 error on line 12 sets param2 to "12". Other types keep errorNo at -1 and
                // all params null, yet a message is still logged.
                case 2:
                    errorNo = 22703;
                    param0 = error.getPropertyName();
                    param1 = propetiesFileFullpath;
                    param2 = String.valueOf(error.getLineNo());
                    break;
                case 3:
                    errorNo = 22704;
                    param0 = error.getPropertyName();
                    param1 = propetiesFileFullpath;
                    param2 = String.valueOf(error.getLineNo());
                    break;
                default:
            }

            ServerOperationFailed sof = new ServerOperationFailed(errorNo);
            sof.setParam(0, param0);
            sof.setParam(1, param1);
            sof.setParam(2, param2);
            sof.setParam(3, param3);
            // Each error is logged at level 1 and none is thrown, so every error in the list is
            // reported.
            debugLog.prn(1, sof.getMessage());
        }

        return Ok;
    }

}

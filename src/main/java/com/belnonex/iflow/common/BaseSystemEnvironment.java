package com.belnonex.iflow.common;

import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.utilities.TextEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Base class for loading system environment properties.
 * Two methods are available for access:
 * findProperty returns whether the property has been set in the iniFile (to disambiguate against the initialized default)
 * getProperty returns the property or an initialized default value when not set
 */

public class BaseSystemEnvironment
implements Serializable
{

	// Delimiters and sizing for UDAs
	public static final String WI_UDA_REC_DLT = "\u00fe"; // 'thorn' symbol
	/**
	 * Record and field delimiters are single characters above the ASCII range, so they rely on a
	 * character set that can represent them.
	 */
	public static final String WI_UDA_FLD_DLT = "\u00ff"; // 'Latin small letter y with dieresis' symbol
	public static final int WI_UDA_MAX_REC_LENGTH = 4000;
	public static final String EXCEEDED_MAX_UDA_LENGTH = "__EXCEEDED_MAX_UDA_LENGTH__";
	
	//
	// Process Engine Settings file
	//
	public static final String iniFileName = "ibpm.properties";
	protected static String iniFilePath = iniFileName;
	protected static String iniFileDir = null;
	public static BpmProperties sysSettings = null;

	/**
	 * Hashtable is synchronized per call, but the whole load sequence is not atomic with respect
	 * to other threads.
	 */
	public static Hashtable rulesetMap = new Hashtable();	
	static Hashtable saveKeys = new Hashtable();

	
	// add new var Get routine below along with Var below along with new parm
	public static String calendarDir = "";

	public static boolean initErrors = false;
	
	protected static DebugLog debugLog;
	
	public static final String defaultFTPUser               = "ibpm_server";
	public static final String defaultFTPPassword           = "ibpm_server";
	public static final String defaultSwapLinkageUserName   = "ibpm_server";
	public static final String defaultSwapLinkagePassword   = "ibpm_server";

	// possible values for the WIResponsible property, these control the responsible property of the workitem
	// object, when running the server
	public static final String WI_RESPONSIBLE_ALL           = "All";
	public static final String WI_RESPONSIBLE_USER          = "User";
	public static final String WI_RESPONSIBLE_GROUP         = "Group";	
	public static final String defaultWIResponsible           = WI_RESPONSIBLE_USER;
	public static final String defaultGroupWiIdentifier     = "_GROUP_";

	/**
	 * Used as the default string for kServerMaxUnhandledEvents. It is not final, so it must hold a
	 * valid integer before loadProperties runs.
	 */
	public static String DFLT_ServerMaxUnhandledEvents      = "10000";
	// add new kVAR get routine below along with defined kVar below kName below that
	public static final String BUSINESSCAL = "__businessCalendar";
	
	// Different Directory Services which might be supported
	public static final int DIRECTORY_JNDI                  = 1;	 // Java Naming and Directory Interface
	public static final int DIRECTORY_NT                    = 2;	 // Windows NT Domain 
	public static final int DIRECTORY_AD                    = 3;	 // Active Directory
	public static final int DIRECTORY_SSX                   = 4;

	// there are 3 different ways to deal with an active work items assigned
	// to a user when that user is made inactive or removed
	public static final int REASSIGN_MODE_REGULAR = 1; // work items will be assigned to another user
	public static final int REASSIGN_MODE_OWNER   = 2; // work items will be assigned to the owners of the process
	public static final int REASSIGN_MODE_NONE    = 3; // work items should remain assigned to the inactive users
	
	protected static String DFLT_RequestSuccessNotify = "false";
	protected static String DFLT_SMSAccessInterval = "300000";
	/**
	 * Default directory service is the JNDI code, so vDirectoryService is 1 when unset.
	 */
	protected static final String DFLT_TWFDirectoryService = new Integer(DIRECTORY_JNDI).toString();
	protected static final String kAllowAbortForAllUSers = "AllowAbortForAllUSers";
	protected static final String kBUILD = "Build";
	protected static final String kDBUseDBProcedures = "DBUseDBProcedures";
	protected static final String kSecuritySwitch = "SecuritySwitch";
	protected static final String kVERSION = "Version";
	protected static final String kServerBaseURL = "ServerBaseURL";
	protected static final String kServerEMailBaseURL = "ServerEmailBaseURL";
	protected static final String kServerEMailClientPage = "ServerEmailClientPage";
	protected static final String kServerEmailAddress = "ServerEmailAddress";
	protected static final String kSERVEREVENTSHANDLEDPERBUCKET = "ServerEventsHandledPerBucket";
	protected static final String kSERVERGNEMAILCUSTOMIZERCLASS = "ServerGNEmailCustomizerClass";
	protected static final String kSERVERJSEXTCMDSCLASSES = "JSExtCmdsClasses";
	protected static final String kSERVERJSEXTCMDSFILE = "JSExtCmdsFile";
	protected static final String kSERVERHOST = "ServerHost";
	protected static final String kServerName = "ServerName";
	protected static final String kSERVERLOGFILE = "ServerLogFile";
	protected static final String kServerNotificationUserProfileField = "ServerNotificationUserProfileField";
	protected static final String kSERVERPASSWORD = "ServerPassword";
	protected static final String kServerReassignMode = "ServerReassignMode";
	protected static final String kServerRoot = "ServerRoot";
	protected static final String kSERVERUSERNAME = "ServerUserName";
	protected static final String kTemplatePublishers = "TemplatePublishers";
	public static final String kServerMaxUnhandledEvents = "ServerMaxUnhandledEvents";
	protected static final String kDEBUGLEVEL = "DebugLevel";
	protected static final String kErrorMessageFile = "ErrorMessageFile";
	protected static final String kLOGFILERECYCLESIZE = "LogFileRecycleSize";
	protected static final String kAnalyticsCubeNames= "AnalyticsCubeNames";
	protected static final String kAnalyticsServerName = "AnalyticsServerName";
	protected static final String kAnalyticsServerPort = "AnalyticsServerPort";
	protected static final String kAnalyticsHistoryDays = "AnalyticsHistoryDays";
	// add new kVAR get routine below along with defined kVar below kName below that
	protected static String kDDFrameWorkImplClass = "DDFrameWorkImplClass";
	protected static final String kSMTPPassword = "SMTPPassword";
	protected static final String kSMTPServerHost = "SMTPServerHost";
	protected static final String kSMTPServerPort = "SMTPServerPort";
	protected static final String kSMTPUserName = "SMTPUserName";
	protected static final String kSwapLinkageUserName = "SWAPLinkageUserName";
	protected static final String kSwapLinkagePassword = "SWAPLinkagePassword";
	protected static final String kDmsImplClass = "DMSImplClass";
	protected static final String kDMSFileSeparator = "DMSFileSeparator";
	protected static final String kDMSFileTransferProtocol = "DMSFileTransferProtocol";
	protected static final String kDMSRoot = "DMSRoot";
	protected static final String kLOCKFILERECORD = "LockFileRecord";
	protected static final String kEncryptionKey = "EncryptionKey";
	protected static final String kEncryptionScheme = "EncryptionScheme";
	protected static String kFileListenerLogFile = "FileListenerLogFile";
	protected static String kFileListenerConfigFile = "FileListenerConfigFile";
	protected static final String kJMSFACTORY = "JMSFactory";
	protected static final String kJMSNOTIFICATION = "JmsNotification";
	protected static final String kJMSNAMINGPROVIDER = "JMSNamingProvider";
	protected static final String kJMSNAMINGPROVIDERURL = "JMSNamingProviderURL";

	protected static String kKPIListenerLogFile = "KPIListenerLogFile";
	protected static String kKPIListenerConfigFile = "KPIListenerConfigFile";

	protected static final String kAdminRole = "AdminRole";	
	protected static final String kDirectoryImplClass = "DirectoryImplClass";
	protected static final String kLDAPAccessUserID = "LDAPAccessUserID";
	protected static final String kLDAPAccessUserPassword = "LDAPAccessUserPassword";
	protected static final String kLDAPDBSuffix = "LDAPDBSuffix";
	protected static final String kLDAPFilter = "LDAPFilter";
	protected static final String kLDAPGroupCacheAgeSec = "LDAPGroupCacheAgeSec";
	protected static final String kLDAPGroupsDN = "LDAPGroupsDN";
	protected static final String kLDAPServer = "LDAPServer";
	protected static final String kLDAPUseDefUsersGrps = "LDAPUseDefUsersGroups";
	protected static final String kLDAPUsersDN = "LDAPUsersDN";
	protected static final String kRequiredUserAttribute = "RequiredUserAttribute";

	protected static final String kDirectoryService = "DirectoryService";
	protected static final String kSMSAccessHost = "SMSAccessHost";
	protected static final String kSMSAccessId = "SMSAccessId";
	protected static final String kSMSAccessInterval = "SMSAccessInterval";
	protected static final String kSMSAccessPassWord = "SMSAccessPassWord";
	protected static final String kSMSConnectorAddress = "SMSConnectorAddress";

	protected static final String kSmsMaxLength = "SMSMaxLength";
	protected static final String kSmsMessageLength = "SMSMessageLength";

	protected static final String kSMSMultiPart = "SMSMultiPart";
	protected static final String kSMSPinAuthentication = "SMSPINAuthentication";

	protected static final String kSMSRequestSuccessNotify = "SMSRequestSuccessNotify";

	protected static final String kSMSSMTPServerHost = "SMSSMTPServerHost";

	//
	// Uddi Specific settings
	//
	public static final String kUddiBusinessName   = "UDDIBusinessName";
	public static final String kUddiInquiryURL     = "UDDIInquiryURL";
	public static final String kUddiPublishURL     = "UDDIPublishURL";
	public static final String kMetaDataRepositoryURL = "MetadataRepositoryURL";
	public static final String kUddiPublisherUserName = "UDDIPublisherUserName";
	public static final String kUddiPublisherPassword = "UDDIPublisherPassword";
	public static final String kMetaDataRepositoryUserName = "MetadataRepositoryUserName";
	public static final String kMetaDataRepositoryPassword = "MetadataRepositoryPassword";
	
	//
	// URM specific properties
	//
	protected static String    kURMConfigFilePath = "URMConfigFilePath";
	protected static String    kURMDomain = "URMDomain";
	
	//
	// WebService Connect Proxy HTTP specific settings
	//
	public static String kWSHttpProxyHost  = "WSHttpProxyHost";
	public static String kWSHttpProxyPort  = "WSHttpProxyPort";
	
	public final static String CLIENT_PARAM_PREFIX = "client.";

	// Settings values
	public static final String kWIResponsible = "WIResponsible";
	public static final String kSupportGroupWorkItem = "SupportGroupWorkItem";
	public static final String kForceUdaOptimization = "ForceUdaOptimization";
	public static final String kMsSqlDbRowLockMechanism = "MsSqlDbRowLockMechanism";
	public static final String kMsSqlEnableQueryTimeOut = "MsSqlEnableQueryTimeOut";
	// whether to validate the process name field length or not
	public static final String kValidateProcessNameLength = "ValidateProcessNameLength";
    // whether to validate the form path field length or not
    public static final String kValidateFormPathLength = "ValidateFormPathLength";
	// add new kVAR get routine below along with defined kVar below kName below that
    
    public static String kElementsInMemory = "ElementsInMemory";
    public static String kPreparedStatementCacheSize = "PreparedStatementCacheSize";


	// Variables for dynamically set values
	// add new var Get routine below along with Var below along with new parm
	public static boolean vAllowAbortForAllUSers;
	public static String vBuild;
	public static boolean vDBUseDBProcedures;
	public static int vReassignMode;
	public static boolean vSecuritySwitch;
	public static String vServerEMailBaseURL;
	public static String vServerEmailAddress;
	public static String vServerHost;
	public static String vServerName;
	public static String vServerRoot;
	public static String vServerType;
	public static String vTWFServerName;
	public static String vVersion;
	public static int vServerMaxUnhandledEvents;
	public static boolean vValidateProcessNameLength;
    public static boolean vValidateFormPathLength;


	/**
	 * These defaults apply only until loadProperties assigns the fields.
	 */
	public static int  vDebugLevel = 0;
	public static String  vErrorMessageFile;
	public static int  vLogFileRecycleSize = 0;
	public static boolean vDBAdapterDebug;
	public static int vDBANumConnection;
	public static String vDBAdapterLogFile;
	public static String vDBADriver;
	public static String vDBADriverUrl;
	public static String vDBALoginName;
	public static String vDBALoginPassword;
	// add new var Get routine below along with Var below along with new parm
	public static String vDDFrameWorkImplClass;
	public static Properties vJmsProperties;
	public static boolean vJmsNotification = false;
	public static String vJmsFactory;
	public static int vSMSAccessInterval;
	public static int vSmsMaxLength;
	public static int vSmsMessageLength;
	public static int vSMSMultiPart;
	public static boolean vSmsPinAuthentication;
	public static boolean vSMSRequestSuccessNotify;
	public static String vSMSAccessHost;
	public static String vSMSAccessId;
	public static String vSMSAccessPassWord;
	public static String vSMSConnectorAddress;
	public static String vSMSSMTPServerHost;
	public static String vSwapLinkageUserName;
	public static String vSwapLinkagePassword;
	public static long vAnalyticsHistoryDays;
	public static String vAnalyticsServerName;
	public static String vAnalyticsServerPort;
	public static String vAnalyticsCubeNames;
	public static String vDmsImplClass;
	public static String vDMSFileTransferProtocol;
	public static String vDMSRoot;
	public static String vDMSFileSeparator;
	public static String vLockFileRecord;
	public static String vFileListenerLogFile;
	public static String vFileListenerConfigFile;
	public static String vKPIListenerConfigFile;
	public static String vKPIListenerLogFile;

	public static String vDirectoryImplClass;
	public static String vLDAPAccessUserID;
	public static String vLDAPAccessUserPassword;
	public static String vLDAPFilter;
	public static int vLDAPGroupCacheAgeSec;
	public static String vLDAPGroupsDN;
	public static String vLDAPUseDefUsersGrps;
	public static String vLDAPUsersDN;
	public static String vRequiredUserAttribute;

	//default intialization context value
	public static String vLDAPProviderUrl;
	public static String vLDAPPeople_Node;

	public static int vDirectoryService;
	public static String vLDAPServer;
	public static String vLDAPDBSuffix;

	public static String vSMTPPassword;
	public static String vSMTPServerHost;
	public static String vSMTPServerPort;
	public static String vSMTPUserName;
	public static String vEncryptionKey;
	public static String vEncryptionScheme;

	//
	// UDDI specific Settings
	//
	public static String  vUddiBusinessName;
	public static String  vUddiInquiryURL;
	public static String  vUddiPublishURL;
	public static String  vMetaDataRepositoryURL;
	public static String  vUddiPublisherUserName;
	public static String  vUddiPublisherPassword;
	public static String  vMetaDataRepositoryUserName;
	public static String  vMetaDataRepositoryPassword;

	//
	// URM specific properties
	//
	public static String    vURMConfigFilePath;
	public static String    vURMDomain;

	public static String vWIResponsible;
	public static boolean vSupportGroupWorkItem;
	public static boolean vForceUdaOptimization;
	public static String vMsSqlDbRowLockMechanism;
	public static boolean vMsSqlEnableQueryTimeOut;

	//
	// WebService Connect Proxy HTTP specific settings
	//
	public static String vWSHttpProxyHost;
	public static String vWSHttpProxyPort;
    public static int vElementsInMemory;
    public static int vPreparedStatementCacheSize;

	private static final String kUDAValueValidationCheck = "UDAValueValidationCheck";
	public static String vUDAValueValidationCheck;

	public static void loadProperties(BpmProperties props)
	{
		boolean	    success = true;

		// Later lookups and error messages read from this field, so it must be assigned before any
		// doParse call. debugLog must also be set before this method runs, since a bad value is
		// logged through it.
		sysSettings = props;
		// Put all props into saveKeys table so the ones never read can be reported as unrecognized
		Enumeration allKeys = sysSettings.propertyNames();
		while (allKeys.hasMoreElements()) {
			String key = (String)allKeys.nextElement();
			// filter java props
			if (key.equalsIgnoreCase("java.naming.factory.initial"))
			{
				continue;
			}
			saveKeys.put(key.toLowerCase(), sysSettings.getProperty(key));
		}
		// parse the properties file to set up the system environment to default or user specified values
		//

		// add new kVAR get routine below along with defined kVar below kName below that
		vBuild = doParseString(kBUILD);
		vSecuritySwitch = doParseBool(kSecuritySwitch,"false");
		vVersion = doParseString(kVERSION);
		vServerMaxUnhandledEvents = doParseInt(kServerMaxUnhandledEvents, DFLT_ServerMaxUnhandledEvents);
		vValidateProcessNameLength = doParseBool(kValidateProcessNameLength, "true");
        vValidateFormPathLength = doParseBool(kValidateFormPathLength, "true");
		// add new var get routine below along with var defined below along with new parm
		vLDAPAccessUserPassword = doParseString(kLDAPAccessUserPassword);
		vLDAPAccessUserID = doParseString(kLDAPAccessUserID);
		vRequiredUserAttribute = doParseString(kRequiredUserAttribute);
		// One hour expressed in seconds.
		vLDAPGroupCacheAgeSec = doParseInt(kLDAPGroupCacheAgeSec, "3600");
		vLDAPUseDefUsersGrps = doParseString(kLDAPUseDefUsersGrps, "yes");
		vLDAPGroupsDN = doParseString(kLDAPGroupsDN);
		vLDAPUsersDN = doParseString(kLDAPUsersDN);

		vLDAPFilter = doParseString(kLDAPFilter, "cn=*");
		vLDAPServer = doParseString(kLDAPServer);
		vLDAPDBSuffix = doParseString(kLDAPDBSuffix);

		// default intialization context value
		vLDAPProviderUrl = doParseString(kLDAPServer);
		vLDAPPeople_Node = doParseString(kLDAPDBSuffix);
		vDirectoryService = doParseInt(kDirectoryService, DFLT_TWFDirectoryService);

		vSwapLinkageUserName = doParseString(kSwapLinkageUserName, defaultSwapLinkageUserName);
		vSwapLinkagePassword = doParseString(kSwapLinkagePassword, defaultSwapLinkagePassword);
		vSMTPServerHost = doParseString(kSMTPServerHost, "");
		vSMTPPassword = doParseString(kSMTPPassword, "");
		vSMSSMTPServerHost = doParseString(kSMSSMTPServerHost, "");
		vSMSAccessHost = doParseString(kSMSAccessHost, "");
		vSMSAccessId = doParseString(kSMSAccessId, "");
		vSMSAccessPassWord = doParseString(kSMSAccessPassWord, "");
		vSMSAccessInterval = doParseInt(kSMSAccessInterval, DFLT_SMSAccessInterval);
		vSMSRequestSuccessNotify = doParseBool(kSMSRequestSuccessNotify, DFLT_RequestSuccessNotify);
		vSMSConnectorAddress = doParseString(kSMSConnectorAddress);

		vSmsPinAuthentication =	doParseBool(kSMSPinAuthentication, "false");
		vSMSMultiPart = doParseInt(kSMSMultiPart, "1");
		vSmsMessageLength = doParseInt(kSmsMessageLength, "160");
		// Default maximum is three times the default message length of 160.
		vSmsMaxLength = doParseInt(kSmsMaxLength, "480");

		vErrorMessageFile = doParseString(kErrorMessageFile);
		vLogFileRecycleSize = doParseInt(kLOGFILERECYCLESIZE, "0");

		vDMSFileSeparator = doParseString(kDMSFileSeparator, "\\");
		vDmsImplClass = doParseString(kDmsImplClass, "com.belnonex.iflow.dmsadapter.impl.DmsSessionImpl");
		vDMSRoot = doParseString(kDMSRoot, "/");
		vDMSFileTransferProtocol = doParseString(kDMSFileTransferProtocol, "RMI");
		vLockFileRecord = doParseString(kLOCKFILERECORD, "lockfilerecord.txt");
		vJmsNotification =	doParseBool(kJMSNOTIFICATION, "false");
		vJmsFactory = doParseString(kJMSFACTORY, "");
		vJmsProperties = new Properties();
		// vJmsProperties is replaced with a new object on every load. Both entries are always
		// present and become "" when unset, so a reader cannot tell "unset" from "empty" by
		// checking for the key.
		vJmsProperties.put("java.naming.factory.initial",doParseString(kJMSNAMINGPROVIDER, ""));
		vJmsProperties.put("java.naming.provider.url", doParseString(kJMSNAMINGPROVIDERURL, ""));
		vEncryptionKey = doParseString(kEncryptionKey, "Need to encrypt IBPM password");
		vEncryptionScheme = doParseString(kEncryptionScheme, "DESede");
		vAnalyticsServerName = doParseString(kAnalyticsServerName);
		// Parsed with the int parser and widened to the long field, so values outside the int
		// range end in the error path.
		vAnalyticsHistoryDays = doParseInt(kAnalyticsHistoryDays, "90");
		vAnalyticsCubeNames = doParseString(kAnalyticsCubeNames,"Work In Progress,Productivity,Cycle time,Work Load,Activity Load,Activity Performance");
		vFileListenerLogFile = doParseString(kFileListenerLogFile);
		vFileListenerConfigFile = doParseString(kFileListenerConfigFile);
		vKPIListenerLogFile = doParseString(kKPIListenerLogFile);
		vKPIListenerConfigFile = doParseString(kKPIListenerConfigFile);

		vDBUseDBProcedures =	doParseBool(kDBUseDBProcedures, "true");
		vSMTPServerPort = doParseString(kSMTPServerPort, "");
		vSMTPUserName = doParseString(kSMTPUserName, "");

		//
		// Uddi Specific Settings
		//
		vUddiBusinessName     = doParseString(kUddiBusinessName, "");
		vUddiInquiryURL       = doParseString(kUddiInquiryURL, "");
		vUddiPublishURL       = doParseString(kUddiPublishURL, "");
		vMetaDataRepositoryURL = doParseString(kMetaDataRepositoryURL, "");
		vUddiPublisherUserName= doParseString(kUddiPublisherUserName, "");
		vUddiPublisherPassword= doParseString(kUddiPublisherPassword, "");
		vMetaDataRepositoryUserName= doParseString(kMetaDataRepositoryUserName, "");
		vMetaDataRepositoryPassword= doParseString(kMetaDataRepositoryPassword, "");

		vURMConfigFilePath    = doParseString(kURMConfigFilePath, "");
		// A null default makes doParseString return "" when the key is unset, so vURMDomain is
		// never null after loading.
		vURMDomain            = doParseString(kURMDomain, null);
		vForceUdaOptimization = doParseBool(kForceUdaOptimization, "false");
		vMsSqlDbRowLockMechanism = doParseString(kMsSqlDbRowLockMechanism, "FOR UPDATE");
		vMsSqlEnableQueryTimeOut = doParseBool(kMsSqlEnableQueryTimeOut, "true");

		//
		// WebService Connect Proxy HTTP specific settings
		//
		vWSHttpProxyHost = doParseString(kWSHttpProxyHost, "");
		vWSHttpProxyPort = doParseString(kWSHttpProxyPort, "");
		
		vPreparedStatementCacheSize = doParseInt(kPreparedStatementCacheSize, "250");
		// The value is kept as a string, not parsed as a boolean, so any text is accepted here
		// unchanged.
		vUDAValueValidationCheck = doParseString(kUDAValueValidationCheck,"true");
	}

	
	/**
	 * Indicate whether the property has been set in the ini-file.
	 */
	protected static boolean findProperty(String key)
	{
		 String value = sysSettings.getProperty(key);	
		 return (value != null);
	}	
	
	/**
	 * Returns the property if it has been set in the ini-file, 
	 * otherwise returns null
	 */
	protected static String getProperty(String key)
	{
	   	 return  getProperty(key,null);	
	}
	
	/** 
	 * Returns the property if it has been set in the ini-file, 
	 * otherwise returns the default value
	 */
	protected static String getProperty(String key, String defaultValue)
	{
		 // The key is removed in lower case to match how loadProperties stored it. Without this,
		 // every key read would also be listed as unrecognized.
		 saveKeys.remove(key.toLowerCase());
		 String value = sysSettings.getProperty(key);	
		 if ( value == null ){
		 	return defaultValue;
		 }
		 return value;
	}

	// ----------------------------
	// parsing methods
	// ----------------------------
	protected static String doParseString(String iniValue, String defaultValue)
	{
		String result = getProperty(iniValue, defaultValue);
		if ( ((result == null) && (defaultValue == null))){
			return "";
		} else 	if (((result == null) && (defaultValue != null))){
			return defaultValue;
		} else {
			return result.trim();
		}
	}

	/**
	 * Unlike the two-argument form, this returns null when the key is unset. Callers must check
	 * for null before using the result.
	 */
	protected static String doParseString(String iniValue)
	{	    
	 	String result = getProperty(iniValue);
		if ( result == null ) return result;
		return result.trim();
	}

	protected static boolean doParseBool(String iniValue , String defaultValue)
	{
		// Accepts "true"->true or "false"->false with case insensitivity
		// or returns default value of "true" or "false"
		boolean result = true;
		// The default is substituted before trimming, so the default must not be null.
		String parm = getProperty(iniValue, defaultValue).trim();
		// Only "true" or "false", in any case, is taken from the file. Values such as "yes" or "1"
		// fall back to the default and log message 10029, but they do not set initErrors.
		if ( parm.equalsIgnoreCase("true") | parm.equalsIgnoreCase("false") ){
			result = new Boolean(parm).booleanValue();
		} else {
			result = new Boolean(defaultValue).booleanValue();
			String lmsg = ErrorMessage.getErrorString(10029) + " -> '" + 
			iniValue + "=" +  sysSettings.getProperty(iniValue) + "'. Default value of '"+ defaultValue + "' will be used.";
			debugLog.prn(0, lmsg);
		}
		return result;
	}
	
	protected static int doParseInt(String iniValue, String defaultValue)
	{
		int result = 0;
		try{
			// Accepts only a valid integer; a value containing a space is re-read untrimmed
			String parm = getProperty(iniValue, defaultValue).trim();
			// After trimming, an inner space, as in "10 000", makes the raw file value be re-read.
			// That value still contains the space, so parseInt throws and control reaches the
			// catch. A value from the file that cannot be parsed yields the default.
			if ( parm.indexOf(' ') > 0 ){
				parm = getProperty(iniValue);
			}
			// An empty value, for example "Key=" in the file, skips parsing and returns 0 without
			// logging.
			if ( parm.length() > 0){
				result = Integer.parseInt(parm);
			}
		} catch ( Exception e){
			// Flags the whole load as having errors so startup can report it.
			initErrors = true;
			String lmsg = ErrorMessage.getErrorString(10540) + " -> '" + 
			iniValue + "=" +  sysSettings.getProperty(iniValue) + "'. Default value of '"+ defaultValue + "' will be used.";
			debugLog.prn(0, lmsg);
			result = Integer.parseInt(defaultValue);
		}
		return result;
	}
	
	protected static long doParseLong(String longValue, String defaultValue)
	{
		long result = 0;
		try{
			// Accepts only a valid long; a value containing a space is re-read untrimmed
			String parm = getProperty(longValue, defaultValue).trim();
			// Same space handling as doParseInt: "10 000" is re-read raw and fails in parseLong.
			if ( parm.indexOf(' ') > 0 ){
				parm = getProperty(longValue);
			}
			if ( parm.length() > 0){
				result = Long.parseLong(parm);
			}

		} catch ( Exception e){
			initErrors = true;
			String lmsg = ErrorMessage.getErrorString(10540) + " -> '" + 
			longValue + "=" +  sysSettings.getProperty(longValue) + "'. Default value of '"+ defaultValue + "' will be used.";
			debugLog.prn(0, lmsg);
		}

		// Zero is treated as "not set". A missing, empty, unparsable or literal 0 value all end up
		// as the parsed default. For example, "Key=0" with default "90" returns 90. The default
		// must therefore be a valid long.
		if ( result == 0 ){
			result = Long.parseLong(defaultValue);
		}
		return result;
	}	
		

	protected static String decrptText(TextEncrypter tEncryp, String eString, String key)
	{
		String value;
		// Null or blank values are returned unchanged without calling the decrypter.
		if ( eString != null && eString.trim().length() > 0 ) {
			value = eString;
			try{
				value = value.trim();
				value = tEncryp.decrypt(value);
				return value;

			} catch (Exception e){
				// The value is masked in the log line, so only the key name and the exception text
				// appear.
				String lmsg = ErrorMessage.getErrorString(10238)+ " -> " + key + "=" + "****"
				+ "  Error: " + e;
				debugLog.prn(1, lmsg);
				// On failure the original untrimmed text is returned. The setting keeps its stored
				// form and loading continues.
				return eString;
			}
		}
		return eString;	
	}

	
	/**
	 * Decrypts the encrypted passwords read from the settings file.
	 */
	protected static void updateIniWithEncryption(TextEncrypter tEncryp)	
	{
		vLDAPAccessUserPassword =decrptText(tEncryp, vLDAPAccessUserPassword, "LDAPAccessUserPassword"); 
		// The built-in default is plain text, so it is decrypted only when the file supplied a
		// different value. doParseString's default guarantees this field is not null here.
		if (!vSwapLinkagePassword.equals(defaultSwapLinkagePassword)){
			vSwapLinkagePassword =decrptText(tEncryp, vSwapLinkagePassword, "SWAPLinkagePassword"); 
		}
		vSMTPPassword =decrptText(tEncryp, vSMTPPassword, "SMTPPassword"); 
		vSMSAccessPassWord =decrptText(tEncryp, vSMSAccessPassWord, "SMSAccessPassWord"); 
		vUddiPublisherPassword =decrptText(tEncryp, vUddiPublisherPassword, "UDDIPublisherPassword"); 
		vMetaDataRepositoryPassword = decrptText(tEncryp, vMetaDataRepositoryPassword, "MetadataRepositoryPassword");
	}
	
		
	/** Sets the property file path and name so
	 * a user preference can be taken instead of the default name.
	 * @param path the property file
	 */
	public static void setIniFilePath(String path)
	{
		// A copy of the argument is stored, and a null path fails here. This path is the one
		// verifyIniFile checks against.
		iniFilePath = new String(path) ;
	}

	/** Returns the property file path and name.
	 * @return path the property file 
	 */
	public static String setIniFilePath()
	{
		return iniFilePath;
	}	
	
	/**
	* Returns a client property from the settings file, or null if the name lacks the client prefix or is not set
	* @param String param 	param name 
	* @return String	param value 
	*/
	public static String getClientProperty(String param)
	{
		// Logged at level 2 with the requested name before any checks.
		debugLog.prn(2, "SystemEnvironment.getClientProperty(" + param+ ")");
		// The prefix check ignores case, but the lookup below uses param as given. "Client.X"
		// passes the check but matches only a key spelled "Client.X" in the file.
		String keyLowerCase = param.toLowerCase();
		if ( !keyLowerCase.startsWith(CLIENT_PARAM_PREFIX)  ) {
			return null;
		}
		try {
			// Reading through getProperty marks the key as recognized, so client keys that are
			// actually requested are not reported as unrecognized.
			String result = getProperty(param);
			if (result == null){
				return null;
			}
			return result.trim();
		} catch ( MissingResourceException mre ) {
			return null;
		}
	}		
	
	
	 /**
	 * Return the property file path, preferring the old file name if that file exists
	 * @return IniFilePath 	the properties file
	 */
	protected static String getIniFilePath(String dir, String fileName, String oldFileName)
	{
		String  iniFilePath = null;
		
		// If the old file name exists in dir, it wins even when the new file is also present. The
		// returned path is absolute in both branches, and the new file is not required to exist.
		File old = new File(dir,oldFileName);
		if (old.exists()){
			iniFilePath = old.getAbsolutePath();
		}else{
			File newProp = new File(dir,fileName);
			iniFilePath = newProp.getAbsolutePath();
			}
		return iniFilePath;
	}
	/**
	 * Utility method to check for old version files in the given directory
	 * @param dir  standard directory value
	 * @param fileName the old version file name
	 * @return false if the old file exists
	 */
	protected static boolean checkOldIniFile(String dir, String fileName)
	{
		boolean Ok = true;
		File f = new File(dir, fileName);
		// Finding an old-named file logs message 22701 with the absolute directory and file name,
		// and makes the result false. The file itself is not touched.
		if (f.exists()) {
			IflowException ifException = new IflowException(22701); 
			File d = new File(dir);
			ifException.setParam(0, d.getAbsolutePath());
			ifException.setParam(1, fileName);
			debugLog.prn(1, ifException.getMessage());
			Ok = false;
		}
		return Ok;
	}
	/**
	 * Verifies that the ini file content matches the SystemEnvironment definition
	 * @param ObsoleteParmList List of Obsolete Parms defined as property
	 * @return ArrayList A List of error message, or null if no error
	 */
	public static ArrayList verifyIniFile(ArrayList ObsoleteParmList)
    {
    	ArrayList errors = null;
    	try {
    		ArrayList UnrecognizedParmList = null;
    		// Must be called after loadProperties and after every component has read its keys.
    		// Otherwise settings that are still to be read show up as unrecognized.
    		int unrecognizedParmNum = saveKeys.size();
    		// When every key was read, null is passed instead of an empty list.
    		if( unrecognizedParmNum > 0) {
    			UnrecognizedParmList = new ArrayList(unrecognizedParmNum);
    		    Enumeration keysNotUsed = saveKeys.keys();
    		    while(keysNotUsed.hasMoreElements()) {
    		    	String key = (String)keysNotUsed.nextElement();
    		    	UnrecognizedParmList.add(key);
    		    }
     		}
    		// An IOException while reading the file is swallowed, and null is returned. A null
    		// result therefore means either no errors or that the file could not be read.
    		errors = BpmProperties.verifyPropertiesFile(iniFilePath,
                                        UnrecognizedParmList,
                                        ObsoleteParmList);
    	} catch ( IOException e) {}
    	return errors;
    }
}

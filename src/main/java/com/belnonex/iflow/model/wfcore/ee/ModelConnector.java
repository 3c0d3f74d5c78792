/*
 * Builds the client's connection settings and connects it to the workflow server through JNDI and
 * JMS. resolveProperties takes its settings from applet parameters, from a caller-supplied
 * Properties, or from the iFlowClient resource bundle via loadProperties, and copies the proxy
 * cache size, reconnect counter and auto-reconnect flag into static fields. resolveServer looks up
 * the user agent service home in a naming context from the static ctxtTable, which populateCtxt
 * fills with one InitialContext per provider URL. It then creates the remote service and hands it
 * to the proxy. createNtfxAdapter opens the JMS notification listeners, and old listeners must be
 * closed with destroyNtfxAdapter first. resolveProperties, resolveServer and the adapter methods
 * are static synchronized, so they serialize on the class; getListOfServers is not synchronized.
 */
package com.belnonex.iflow.model.wfcore.ee;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.wfcore.JmsNtfxAdapterEE;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.serveree.intf.UserAgentServiceSH;
import com.belnonex.iflow.serveree.intf.UserAgentServiceSR;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * The connector provided by the application server for this platform. The
 * connector handles all navigation between the User Agent and the
 * Work Flow Server
 */
public class ModelConnector
{
  /**
   * Key that stores the number of notification dispatcher threads; both property sources store "1"
   * when it is absent.
   */
  protected static final String NOTIFICATIONTHREAD = "NumberOfDispatcherThread";
  private static final String _serverNameSuffix = "Flow";
  private static final String TRANSPORTTYPEKEY = "TWFTransportType";
  private static final String PROXYCACHESIZEKEY = "ProxyCacheSize";
  /**
   * <P>Name of the naming provider</P>
   */
  private static final String RMINAMINGPROVIDERKEY = "java.naming.provider.url";
  /**
   * <P>Name of the naming factory</P>
   */
  private static final String RMINAMINGFACTORYKEY = "java.naming.factory.initial";
  /**
   * <P>Client properties file</P>
   */
  private static final String CLIENT_PROPERTIES_FILES = "iFlowClient";
  /**
   * Key for the auto-reconnect flag; its value is parsed with Boolean.valueOf, so anything other
   * than a case-insensitive "true" yields false.
   */
  private static final String AUTO_RECONNECT = "iFlowAutoReconnect";
  //Defaults no of time to reconnect to server
  public static  int SERVER_RECONNECT_CNTR = 30;
  /**
   * Shared map from provider URL string to its JNDI Context; populateCtxt clears and refills it,
   * while resolveServer and getListOfServers read it.
   */
  private static Hashtable ctxtTable= new Hashtable();
  /**
   * Set by resolveProperties or loadProperties from the auto-reconnect setting; it stays true
   * unless a source supplies a value other than "true".
   */
  public static boolean autoReconnect = true;
  
  /**
   * Filled by resolveServer on first use, so the home interface class is loaded only once.
   */
  static Class userAgentServiceSHClass;
  
  
  /**
   * <p>
   * Takes applet or properties and resolves as provided
   * if neither provided gets properties from file
   * </p>
   *
   * @param applet - Applet that is calling the method
   * @param props - properties
   *
   * @return Properties
   */
  protected static synchronized Properties resolveProperties(Applet applet, Properties props, String[] args) throws
  WFInternalException
  {
    Log.println(2, "resolveProperties(" + applet + ", " + (props == null ? null : props.keySet()) + ", " + args + ")");
    // make sure dispatcher thread no is initialized
    final int NTFX_DISPATCHER_THREADS_DEFAULT = 1;
    int dispThrdNo = NTFX_DISPATCHER_THREADS_DEFAULT;
    //Resolve properties
    if (applet == null)
    {
      if (props == null)
        props = loadProperties();
      else
      {
        // With caller-supplied props the key defaults to "true", so props that lack it reset
        // autoReconnect to true even if it was false.
        autoReconnect = (Boolean.valueOf(props.getProperty(AUTO_RECONNECT, "true").trim()).booleanValue());
      }
    }
    else
    {
      // its an applet, take the parameters from it
      if (props == null)
        props = new Properties();
      // Properties extends Hashtable, so putting a null value throws NullPointerException; a
      // missing NamingProvider, NamingProviderURL, JmsFactory, topic or service name parameter
      // therefore ends as WFInternalException 18801.
      try
      {
        props.put("NamingProvider", applet.getParameter("NamingProvider"));
        props.put("NamingProviderURL", applet.getParameter("NamingProviderURL"));

        String jmsNaming = applet.getParameter("JmsNamingProvider");
        String jmsNamingUrl = applet.getParameter("JmsNamingProviderURL");

        if (jmsNaming != null)
            props.put("JmsNamingProvider", jmsNaming);

        if (jmsNamingUrl != null)
            props.put("JmsNamingProviderURL", jmsNamingUrl);

        String jmsSp = applet.getParameter("JMSSpecifications");
        // Both the applet path and the file path fall back to JMS1.0 when the setting is absent.
        if (jmsSp == null)
          jmsSp = "JMS1.0";

        props.put("JMSSpecifications", jmsSp);
        // JMS factory name from the applet parameter
        props.put("JmsFactory", applet.getParameter("JmsFactory"));

        props.put("JmsNotificationTopic", applet.getParameter("JmsNotificationTopic"));
        props.put("JmsSQNotificationTopic", applet.getParameter("JmsSQNotificationTopic"));
        props.put("UserAgentServiceName", applet.getParameter("UserAgentServiceName"));
        // Optional authentication type
        String value = applet.getParameter("AutheticationType");
        if (value != null)
          props.put("AutheticationType", value);
        // Optional authentication username
        value = applet.getParameter("AuthenticationUser");
        if (value != null)
          props.put("AuthenticationUser", value);
        // Optional authentication password
        value = applet.getParameter("AuthentictionPassword");
        if (value != null)
          props.put("AuthentictionPassword", value);

        // A non-numeric thread count makes parseInt throw NumberFormatException, which is wrapped
        // as error 18801 below; an absent count stores the default "1".
        value = applet.getParameter(NOTIFICATIONTHREAD);
        if (value != null) {
          dispThrdNo = Integer.parseInt(value);
          props.put(NOTIFICATIONTHREAD, value);
        } else {
          props.put(NOTIFICATIONTHREAD, String.valueOf(NTFX_DISPATCHER_THREADS_DEFAULT));
        }
        //       Load the UrlSeparator Property for parsing server Urls.
            value = applet.getParameter("UrlSeparator");
            if (value != null) {
              props.put("UrlSeparator",value);
            }

            // Unlike the caller-props branch, this branch leaves autoReconnect unchanged when the
            // applet omits the parameter.
            value = applet.getParameter( AUTO_RECONNECT );
            if ( value != null )
            {
              props.put( AUTO_RECONNECT, value );
              autoReconnect = (Boolean.valueOf(value.trim()));
            }

             value = applet.getParameter( PROXYCACHESIZEKEY );
            // only if set
            if ( value != null )
            {
                props.put( PROXYCACHESIZEKEY, value);
            }

            value = applet.getParameter("ServerReconnectCounter");
            if ( value != null){
               props.put("ServerReconnectCounter", value);
            }
            value = applet.getParameter("DisableNotification");
            // By default notifications are enabled
            if (value != null)
              props.put("DisableNotification", value);
            else
              props.put("DisableNotification", "false");

          }
          catch (Exception e)
          {
            WFInternalException sof = new WFInternalException(18801, e);
            Log.println(0, "ModelConnector.init: " + sof);
            throw sof;
          }
        }

        // Applies to all three sources. For example, ProxyCacheSize "100" sets
        // MAX_NUMBER_OF_STRUCT to 100 and MIN_NUMBER_OF_STRUCT to 50, and integer division turns
        // "7" into 7 and 3; a missing value makes parseInt(null) throw, the exception is
        // swallowed, and the proxy limits stay as they were.
        try
        {
          String cacheSize = props.getProperty(PROXYCACHESIZEKEY);
          int cacheSizeValue = Integer.parseInt(cacheSize);
          ProcessInstanceProxy.MAX_NUMBER_OF_STRUCT  = cacheSizeValue;
          ProcessInstanceProxy.MIN_NUMBER_OF_STRUCT = cacheSizeValue/2;
        }
        catch(Exception e)
        {
          //do nothing
        }
        // Same pattern: "10" sets SERVER_RECONNECT_CNTR to 10, while an absent or non-numeric
        // value leaves the current counter in place.
        try
        {
          String serverReconnect = props.getProperty("ServerReconnectCounter");
          SERVER_RECONNECT_CNTR = Integer.parseInt(serverReconnect);
        }
        catch(Exception e)
        {
          //do nothing
        }
        return (props);
      }

      /**
       * Establish connection to the server, and find the UserAgentService
       * Object.
       */
      protected static synchronized void resolveServer(String server, Properties props, UserAgentServiceProxyImpl uasp) throws WFInternalException
      {
        Log.println(2, "resolveServer()");
        UserAgentServiceSH uaServiceSH = null;
        UserAgentServiceSR uasr = null;
        Object obj = null;
        try
        {
          // A context already cached for the requested server is used directly; otherwise
          // getListOfServers rebuilds the whole table and its first key becomes the target.
          Context initContext = (Context)ctxtTable.get(server);
          String[] servers = null;
          String url = null;
          if(initContext == null){
            // Always try with the first entry of the url list.
                if(servers == null) servers = getListOfServers(props);
        // servers[0] is the first key in Hashtable enumeration order; if the table was empty it is
        // the "NO SERVER IS AVAILABLE" placeholder, whose table lookup yields null and raises
        // WFServerException 18819.
        url = servers[0];
              initContext = (Context)ctxtTable.get(url);
              if(initContext == null){
                WFServerException sof = new WFServerException(18819, url);
                throw sof;
              }
          }

          String str = props.getProperty("UserAgentServiceName");
          try
          {
              obj = initContext.lookup(str);
          }
          catch (Exception lookUpException)
          {
              // A failed lookup gets one retry: getListOfServers rebuilds the table, reconnecting
              // every URL, and the lookup is repeated on the first key; a second failure
              // propagates to the outer catch.
              try
              {
                  if(servers == null) servers = getListOfServers(props);
                  initContext = (Context)ctxtTable.get(servers[0]);
                  if (initContext == null)
                  {
                      WFServerException sof = new WFServerException(18819, url);
                      throw sof;
                  }
                  obj = initContext.lookup(str);
              }
              catch (Exception retryLookUpException)
              {
                  throw retryLookUpException;
              }
          }
          // The looked-up object is narrowed to the home interface, and create() yields the remote
          // user agent service; a null result is treated as a server error.
          uaServiceSH = (UserAgentServiceSH)PortableRemoteObject.narrow(obj,
                      (userAgentServiceSHClass == null ?
                   (userAgentServiceSHClass = loadClass("com.belnonex.iflow.serveree.intf.UserAgentServiceSH")) :
                   userAgentServiceSHClass));
                uasr = uaServiceSH.create();
                if(uasr == null){
                    WFServerException sof = new WFServerException(18819, "Server UserAgentService");
                    throw sof;
                }
        }
        catch (Exception e)
        {
            // Every Exception from lookup, narrowing or creation, including the WFServerException
            // 18819 cases, is reported as WFInternalException 18351 carrying the requested server
            // name.
            WFInternalException wie = new WFInternalException(e, 18351, server);
          Log.println(0, "ModelConnector.resolveServer: " + e);
          throw wie;
        }
    //set the wrapped object
    uasp.setWrappedObject(uasr);
    }


    /**
     * The body is empty, so both arguments are ignored.
     */
    protected void setServerIOR(Properties props, String iorFilename) throws ModelInternalException
    {
    }
  /**
   * Establish connection to the server list and get all UAS instance.
   */
  protected static String[] getListOfServers(Properties props) throws Exception {
    Log.println(2, "getListOfServers()");
    // Each call reconnects every configured URL, so contexts from earlier calls are discarded and
    // the table holds only URLs reachable now.
    populateCtxt(props);
    //Now make the array
    int size = ctxtTable.size();
    if(size > 0){
      String[] servers = new String[size];
      // Key order comes from Hashtable enumeration and need not match the order of URLs in
      // NamingProviderURL.
      Enumeration keys = ctxtTable. keys();
      for(int i=0; i<size;i++){
       servers[i] = (String)keys.nextElement();
      }
      return servers;
    }
    // Placeholder returned when no context is stored, so callers always receive a non-empty array.
    String[] servers = {"NO SERVER IS AVAILABLE"};
    return servers;
  }

  protected static synchronized void destroyNtfxAdapter(JmsNtfxAdapterEE jmsListener)
  {
    // A null listener is ignored, so callers may pass an adapter that was never created.
    if (jmsListener!=null) {
      jmsListener.closeConnection();
    }
  }

  /**
   * Creates the notification listener for the asynchronous communication
   * from the work flow server to the client.
   * NOTE - does NOT close old one, that should be done first
   */
  protected static synchronized JmsNtfxAdapterEE[] createNtfxAdapter(Properties props, Queue[] eventQ) throws WFInternalException
  {
    Log.println(2, "createNtfxAdapter()");
    // The array is sized from eventQ, but only indices 0 and 1 are filled: index 0 listens on
    // JmsNotificationTopic and feeds eventQ[0], and index 1 listens on JmsSQNotificationTopic and
    // feeds eventQ[1]. With fewer than two queues, the ArrayIndexOutOfBoundsException becomes
    // WFInternalException 11000; any slots beyond index 1 stay null.
    JmsNtfxAdapterEE[] jmsListener = new JmsNtfxAdapterEE[eventQ.length];
    try
    {
      String ntfxTopic = props.getProperty("JmsNotificationTopic");
      jmsListener[0] = new JmsNtfxAdapterEE(props, ntfxTopic, eventQ[0]);

      String sqNtfxTopic = props.getProperty("JmsSQNotificationTopic");
      jmsListener[1] = new JmsNtfxAdapterEE(props, sqNtfxTopic, eventQ[1]);
      return jmsListener;
    }
    catch (Exception e)
    {
      WFInternalException sof = new WFInternalException(11000, e);
      Log.println(0, "ModelConnector.createNtfxAdapter: " + sof);
      // A failure that is already an IflowException is wrapped with the one-argument constructor
      // instead of error 11000; the 11000 instance is still built and logged in both cases.
      if (e instanceof IflowException)
        throw new WFInternalException(e);
      else throw sof;
    }
  }

  /**
   * Load properties from file
   */
  private static Properties loadProperties() throws WFInternalException
  {
    Log.println(2, "loadProperties()");
    String sKey = null;
    Enumeration sElements = null;
    String sKeyVal = null;
    Properties envProps = new Properties();
    ResourceBundle sysSettings = null;

    try
    {
      // A missing bundle throws MissingResourceException, which is reported as WFInternalException
      // 10219; an empty bundle also raises 10219, rethrown as is because it is already a
      // WFInternalException.
      sysSettings = ResourceBundle.getBundle(CLIENT_PROPERTIES_FILES);
      sElements = sysSettings.getKeys();
      if(!(sElements.hasMoreElements())){
        WFInternalException sof = new WFInternalException(10219);
        throw sof;
      }
      // This pass only logs each key and its value, masking the password; the second try block
      // copies the values into envProps.
      while (sElements.hasMoreElements())
      {
        sKey = (String) sElements.nextElement();
        sKeyVal = sysSettings.getString(sKey.trim());
        // never write the password to the log
        if (sKey.trim().equalsIgnoreCase("AuthentictionPassword"))
          sKeyVal = "****";
        Log.println(2, "Read Property : " + sKey + " & value = " +
            sKeyVal);
      }
    }
    catch (Exception e)
    {
      WFInternalException sof = new WFInternalException(10219, e);
      Log.println(0, "ModelConnector.loadProperties: " + sof);
      if (e instanceof WFInternalException) {
        throw(WFInternalException)e;
      }
      else throw sof;
    }

    try
    {
      // getString throws MissingResourceException for these required keys, so a bundle that lacks
      // NamingProvider, NamingProviderURL, JmsFactory, either topic or UserAgentServiceName fails
      // with error 10540.
      envProps.put("NamingProvider", sysSettings.getString("NamingProvider"));
      envProps.put("NamingProviderURL", sysSettings.getString("NamingProviderURL"));

    // isKeyPresent matches case-insensitively but getString needs the exact key, so a key present
    // only in a different case throws and ends as error 10540.
    String jmsNaming = isKeyPresent(sysSettings.getKeys(), "JmsNamingProvider") ? sysSettings.getString("JmsNamingProvider") : null;
      String jmsNamingUrl = isKeyPresent(sysSettings.getKeys(), "JmsNamingProviderURL") ? sysSettings.getString("JmsNamingProviderURL") : null;

      if (jmsNaming != null)
          envProps.put("JmsNamingProvider", jmsNaming);

      if (jmsNamingUrl != null)
          envProps.put("JmsNamingProviderURL", jmsNamingUrl);

      envProps.put("JMSSpecifications", isKeyPresent(sysSettings.getKeys(), "JMSSpecifications") ? sysSettings.getString("JMSSpecifications") : "JMS1.0");
      envProps.put("JmsFactory", sysSettings.getString("JmsFactory"));

      envProps.put("JmsNotificationTopic", sysSettings.getString("JmsNotificationTopic"));
      envProps.put("JmsSQNotificationTopic", sysSettings.getString("JmsSQNotificationTopic"));

      envProps.put("UserAgentServiceName", sysSettings.getString("UserAgentServiceName"));

      // Optional authentication type
  String value = null;
      if (isKeyPresent(sysSettings.getKeys(), "AutheticationType"))
      {
        envProps.put("AutheticationType", sysSettings.getString("AutheticationType"));
      }

      // Optional authentication username
      if (isKeyPresent(sysSettings.getKeys(), "AuthenticationUser"))
      {
        envProps.put("AuthenticationUser", sysSettings.getString("AuthenticationUser"));
      }

      // Optional authentication password
      if (isKeyPresent(sysSettings.getKeys(), "AuthentictionPassword"))
      {
        envProps.put("AuthentictionPassword", sysSettings.getString("AuthentictionPassword"));
      }

      //Load the NUMBER of Notification Thread to be used
      if ( isKeyPresent(sysSettings.getKeys(), NOTIFICATIONTHREAD ) )
      {
        envProps.put(NOTIFICATIONTHREAD, sysSettings.getString(NOTIFICATIONTHREAD));
      } else {
          envProps.put(NOTIFICATIONTHREAD,"1");
    }

      //Load the Flag for deploying message driven beans
      if (isKeyPresent(sysSettings.getKeys(), "DeployMessageDrivenBeans"))
      {
        envProps.put("DeployMessageDrivenBeans", sysSettings.getString("DeployMessageDrivenBeans"));
      }

      // the proxy cache size and reconnect counter, read by resolveProperties
      String[] optional = {PROXYCACHESIZEKEY, "ServerReconnectCounter"};
      // Each of the two optional keys is copied only when present; resolveProperties later parses
      // them into the proxy cache limits and the reconnect counter.
      for (int i = 0; i < optional.length; i++)
        if (isKeyPresent(sysSettings.getKeys(), optional[i]))
          envProps.put(optional[i], sysSettings.getString(optional[i]));

       //Load the UrlSeparator Property for parsing server Urls.
      if (isKeyPresent(sysSettings.getKeys(), "UrlSeparator"))
      {
        envProps.put("UrlSeparator", sysSettings.getString("UrlSeparator"));
      }

      // autoReconnect is updated only when the bundle has this key; otherwise it keeps its current
      // value.
      if ( isKeyPresent( sysSettings.getKeys(), AUTO_RECONNECT ) )
       {
         String tmpVal = sysSettings.getString( AUTO_RECONNECT );
         envProps.put( AUTO_RECONNECT,  tmpVal);
         autoReconnect = (Boolean.valueOf(tmpVal.trim()).booleanValue());

       }

      if (isKeyPresent(sysSettings.getKeys(), "DisableNotification") )
      {
        envProps.put("DisableNotification", sysSettings.getString("DisableNotification"));
      }
      else
      {
        // By default notifications are enabled
        envProps.put("DisableNotification", "false");
      }


      return (envProps);
    }
    catch (Exception e)
    {
      WFInternalException sof = new WFInternalException(10540, e);
      Log.println(0, "ModelConnector.loadProperties: " + sof);
      throw sof;
    }
  }

  /**
   * Gets the properties from the props object.
   *
   * @exception com.belnonex.iflow.model.util.ModelException
   *            occurs when a property is not present.
   */
  private static String getRequiredProperty(Properties prop, String name) throws ModelException {
    // Only null counts as missing; an empty string is returned as is.
    String res = prop.getProperty(name);
    if (res == null) {
      // The name of the missing property is attached as parameter 0 of error 10228.
      ModelException me = new ModelException(10228);
      me.setParam(0, name);
      throw me;
    }
    return res;
  }

  private static void populateCtxt(Properties props) throws Exception
        {
//Properties for creating the naming contexts
    Properties p = new Properties();
    // Clearing first means the table holds only contexts created by this call; if every attempt
    // fails, the table is left empty.
    ctxtTable.clear();
    String naming = getRequiredProperty(props, "NamingProvider");
    p.put(RMINAMINGFACTORYKEY, naming);
    String authenticationType = props.getProperty("AutheticationType");
      String principal = props.getProperty("AuthenticationUser");
      String credential = props.getProperty("AuthentictionPassword");
    // Credentials reach InitialContext only when the type, user and password are all set; if any
    // one is missing, none are used.
    if (authenticationType != null && principal != null && credential != null)
    {
      p.put("java.naming.security.authentication", authenticationType);
      p.put("java.naming.security.principal", principal);
      p.put("java.naming.security.credentials", credential);
    }
    String urls = getRequiredProperty(props, "NamingProviderURL");
    String urlSeparator = props.getProperty("UrlSeparator");
        // errMsg collects the exception text of each URL that failed both attempts and is used
        // when no URL could be connected.
        String errMsg = "Please check URL: if " + urls + " is correct and Server is running. reason:";

    //No separator: a single url
    if(urlSeparator == null || urlSeparator.length() <= 0){
            //try it twice
            for (int i=0; i < 2; i++)
            {
        try{
                  // The whole NamingProviderURL value serves as both the provider URL and the
                  // table key. The first success returns at once, a first failure is retried
                  // silently, and a second failure is logged and its exception rethrown.
                  p.put(RMINAMINGPROVIDERKEY,urls);
                  Context ctxt = new InitialContext(p);
            ctxtTable.put(urls, ctxt);
                  return;
              }
        catch(Exception e){
                    if(i>0){
                       errMsg = errMsg + e;
             Log.println(0, "ModelConnector.populateCxt: " + ErrorMessage.getErrorString(18351) + errMsg);
                       throw e;
                    }
                }
            }
        }else{
      //Try each url twice
      StringTokenizer st = new StringTokenizer(urls, urlSeparator);
            // StringTokenizer treats every character of the separator as a delimiter, so "a,b"
            // with separator "," yields contexts keyed "a" and "b"; a URL that fails both attempts
            // is logged and skipped.
            if (st != null){
                while (st.hasMoreTokens()) {
                  String url = st.nextToken();
                  p.put(RMINAMINGPROVIDERKEY,url);
                  // p is reused, so each token overwrites the provider URL before its two
                  // attempts.
                  for (int i=0; i < 2; i++){
                      try{
              Context ctxt = new InitialContext(p);
              ctxtTable.put(url, ctxt);
                          break;
                      }
                      catch(Exception e){
                        if(i>0){
                           errMsg = errMsg + e;
               Log.println(0, "ModelConnector.populateCxt: " + e);
                        }
                      }
                  }

                }
            }
            // The method fails only when no URL connected at all, throwing ModelException 18351
            // with the collected messages.
            if(ctxtTable.isEmpty()){
               throw new ModelException(18351L, errMsg);
      }
  }

  }

  /**
   * Scans the enumeration for the key, ignoring case, and stops at the first match. It reads an
   * element before checking hasMoreElements, so it needs a non-empty enumeration; loadProperties
   * calls it only after confirming that the bundle has keys. Each call consumes the enumeration,
   * so callers pass a fresh getKeys() every time.
   */
  private static boolean isKeyPresent(Enumeration e, String key)
  {
    boolean bRetVal = false;
    int i = 0;
    String s = (String) e.nextElement();

    while (true)
    {
      if (s.equalsIgnoreCase(key))
      {
        bRetVal = true;
        break;
      }
      if (!e.hasMoreElements())
        break;
      s = (String) e.nextElement();
    }
  return bRetVal;
}
/**
 * Wraps Class.forName and converts the checked ClassNotFoundException into NoClassDefFoundError
 * with the same message.
 */
static Class loadClass (String className) {
  try {
      return Class.forName (className);
  } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError (ex.getMessage());
      }
  }
}

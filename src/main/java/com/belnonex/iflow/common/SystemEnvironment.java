package com.belnonex.iflow.common;

/**
 * Settings shared by the client and the classic server: the base settings and the
 * values the server edition copies in when it loads its own.
 */
public class SystemEnvironment extends BaseSystemEnvironment {

  /**
   * Nothing here assigns these, so each one stays null until something sets it.
   */
  public static String vTWFDDAdapterHost;
  public static String vTWFServerBaseURL;
  public static String vTWFServerJSExtCmdsFile;
  public static String vTWFServerJSExtCmdsClasses;
  public static String vTWFServerRoot;
}

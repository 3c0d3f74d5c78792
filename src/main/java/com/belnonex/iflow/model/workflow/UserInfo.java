package com.belnonex.iflow.model.workflow;

/**
 * A user logged in to the server, as listed for the admin.
 */
public interface UserInfo {

  String getUserName();

  /** The client id of the user's session, as WFAdminSession.logoutUser takes it. */
  long getClientId();
}

package com.belnonex.iflow.model.workflow;

/**
 * A user logged in to the server, as listed for the admin.
 */
public interface UserInfo {
}

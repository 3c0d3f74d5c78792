package com.belnonex.iflow.model.workflow;

/**
 * A session of a user with admin rights.
 */
public interface WFAdminSession extends WFSession {
}

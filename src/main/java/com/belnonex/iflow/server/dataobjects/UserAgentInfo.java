package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * A logged-in user agent: the user's name and the client id of the session.
 */
public class UserAgentInfo implements Serializable {

    public String userName;
    /**
     * A new instance has a null userName and a clientId of 0.
     */
    public long clientId;
}

package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.serveree.impl.serverimpl.ActiveUsers;
import com.belnonex.iflow.serveree.impl.serverimpl.ElementLocator;

/**
 * The server services of the script host objects (their static svcs, set at the server start):
 * the contexts the server acts under (au) and the plans and process instances the objects act
 * on (lc).
 */
public class ServerEnvServices {

    public ActiveUsers au = new ActiveUsers();

    public ElementLocator lc = new ElementLocator();

    /** The context of the server's own look-ups. */
    public String getServerContext() {
        // Each call asks ActiveUsers for the internal context under the fixed key "__process".
        // Nothing is cached here.
        return ActiveUsers.getServerInternalContext("__process");
    }
}

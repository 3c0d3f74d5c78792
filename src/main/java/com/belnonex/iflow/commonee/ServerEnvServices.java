package com.belnonex.iflow.commonee;

import com.belnonex.iflow.serveree.impl.serverimpl.ActiveUsers;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.serveree.impl.wfengine.FlowEngine;

/**
 * The server's services, as static fields; the code reaches them through a (never assigned)
 * ServerEnvServices reference, so only static members are used on them: the settings
 * (SystemEnvironment), the logged-in clients (ActiveUsers) and the process types of the flow
 * engine (FlowEngine.getProcessTypeObject). The timer engine is the one object here.
 */
public class ServerEnvServices {

    /**
     * sysEnv, au and fe are never assigned here. Java resolves a static member through a null
     * reference without throwing, so reaching static members through them works.
     */
    public static SystemEnvironment sysEnv;

    public static ActiveUsers au;

    public static FlowEngine fe;

    /**
     * Created once, when the class is initialised.
     */
    public static TimerEngine te = new TimerEngine();
}

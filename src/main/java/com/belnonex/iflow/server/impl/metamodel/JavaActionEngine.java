package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;

/**
 * Runs the Java action sets of plans (an XML list of classes and methods to call with the
 * enactment context).
 */
public class JavaActionEngine {

    /** Java actions are not available yet: the call fails with 10066. */
    public static void executeJavaActionSet(String javaActionSetXml, ServerEnactmentContextImpl sec)
            throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "JavaActionEngine.executeJavaActionSet");
    }
}

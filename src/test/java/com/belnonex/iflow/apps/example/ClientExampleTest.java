package com.belnonex.iflow.apps.example;

import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ClientExampleTest {

    @Test(timeout = 120000)
    public void theExampleWorksAnInstanceOfItsPlanToItsEnd() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        WFSessionImpl session = new WFSessionImpl();
        session.initForApplication(new String[0], TestServer.clientSettings());
        // The nanoTime suffix keeps the plan name unique across runs in the same JVM, which share
        // one test server.
        ClientExample.run(session, "carol", "carol", "ExamplePlan" + System.nanoTime(), new PrintStream(text, true));
        String out = text.toString();
        // Echoed so the example's output appears in the test log even when the test passes.
        System.out.print(out);
        assertTrue(out, out.contains("Made the plan"));
        assertTrue(out, out.contains(": accepted, choosing done"));
        // The output must end with the Signed out line; only whitespace may follow it.
        assertTrue(out, out.matches("(?s).*Instance \\d+ ended in state 8\\s+Signed out\\s*"));
    }
}

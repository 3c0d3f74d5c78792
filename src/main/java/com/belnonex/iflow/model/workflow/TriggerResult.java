package com.belnonex.iflow.model.workflow;

import java.io.Serializable;

/**
 * The result of processing an external trigger event on the server.
 */
public class TriggerResult implements Serializable {
}

package com.belnonex.iflow.server.impl.serverimpl;

import java.util.EventListener;

/**
 * Told what the trigger objects of the scripts (JSProcessInstantiatorObject,
 * JSProcessInstanceObject) did.
 */
public interface TriggerFiredListener extends EventListener
{
	/** A choice was made on a work item of the event's process instance and activity instance. */
	void choiceMade(TriggerFiredEvent evt);

	/** The event's process instance was started. */
	void processStarted(TriggerFiredEvent evt);
}

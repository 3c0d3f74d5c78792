package com.belnonex.iflow.server.impl.serverimpl;

import java.util.EventObject;

/**
 * What a trigger object did: started a process instance, or made a choice (by its label) on an
 * activity instance of one.
 */
public class TriggerFiredEvent extends EventObject
{
	private long processInstanceId;
	/**
	 * Stays -1 for a start event; only the four-argument constructor sets it.
	 */
	private long activityInstanceId = -1;
	private String choice;

	public TriggerFiredEvent(Object source, long processInstanceId)
	{
		super(source);
		this.processInstanceId = processInstanceId;
	}

	public TriggerFiredEvent(Object source, long processInstanceId, long activityInstanceId, String choice)
	{
		this(source, processInstanceId);
		this.activityInstanceId = activityInstanceId;
		this.choice = choice;
	}

	public long getProcessInstanceId()
	{
		return processInstanceId;
	}

	public String toString()
	{
		// A null choice reads as a start event, even when the four-argument constructor built the
		// event.
		return choice == null ? "process instance " + processInstanceId + " started"
			: "choice " + choice + " made on activity instance " + activityInstanceId + " of process instance "
				+ processInstanceId;
	}
}

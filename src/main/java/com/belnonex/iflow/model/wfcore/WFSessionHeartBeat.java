package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.Log;

/**
 * Thread that tells a server, at the interval the server asks for, that this client's sessions are
 * still alive. An interval of zero or less (the EE server's -1) means the server wants no pulse,
 * and the thread ends.
 */
public class WFSessionHeartBeat extends Thread
{
	private UserAgentServiceProxy _uasp;
	private volatile boolean _running = true;

	public WFSessionHeartBeat(UserAgentServiceProxy uasp)
	{
		super("WFSessionHeartBeat");
		_uasp = uasp;
		// Daemon, so a heartbeat that was never stopped does not keep the JVM alive.
		setDaemon(true);
	}

	public void run()
	{
		// An interrupt without stopThread only restarts the wait, with a freshly asked interval.
		while (_running) {
			try {
				// the interval is given in seconds
				int interval = _uasp.getHeartBeatInterval();
				if (interval <= 0) {
					Log.println(2, "WFSessionHeartBeat: no heartbeat wanted by the server");
					return;
				}
				// 1000L keeps the product a long; as an int it would overflow above 2,147,483
				// seconds.
				sleep(interval * 1000L);
				// Checked again after the wait, so a stopThread during an uninterrupted sleep
				// sends no further pulse.
				if (_running)
					_uasp.sendPulse();
			}
			catch (InterruptedException ie) {
				// stopThread and interrupt end the wait
			}
			catch (Exception e) {
				// Any other failure, including one of sendPulse, ends the thread for good; it is
				// not retried.
				Log.println(0, "WFSessionHeartBeat: " + e);
				return;
			}
		}
	}

	/** Ends the loop; interrupt() ends a wait in progress. */
	public void stopThread()
	{
		_running = false;
	}
}

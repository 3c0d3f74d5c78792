package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.commonee.SystemEnvironment;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Changes server settings at run time: takes the Vector of Properties that an admin's
 * updateIflowProperty posts on the trigger topic (setting JMSTriggerTopic), puts each property
 * into the server's settings and parses them again, the base settings and the server's own
 * (SystemEnvironment.loadProperties), so every server listening on the topic takes the change.
 * The server root stays the one the server started on.
 */
public class PropertyChangeMB implements MessageDrivenBean, MessageListener
{
	private DebugLog dLog = new DebugLog("PropertyChange");

	public void setMessageDrivenContext(MessageDrivenContext context)
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}

	public void onMessage(Message message)
	{
		try {
			Vector changes = (Vector) ((ObjectMessage) message).getObject();
			// Holding the class lock keeps a second message from putting or reloading until this
			// one has reloaded and restored the root and address.
			synchronized (SystemEnvironment.class) {
				for (int i = 0; i < changes.size(); i++) {
					Properties p = (Properties) changes.elementAt(i);
					for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						SystemEnvironment.sysSettings.put(key, p.getProperty(key));
						dLog.prn(1, "Setting changed: " + key + "=" + p.getProperty(key));
					}
				}
				// the server's files (database, directory, documents) stay under the root it started on,
				// and it keeps the ejbd address it listens on
				String root = SystemEnvironment.vServerRoot;
				Object address = SystemEnvironment.vNamingProperties.get(javax.naming.Context.PROVIDER_URL);
				// The base settings are parsed before the server's own, so the server's own are
				// applied last.
				SystemEnvironment.loadProperties(SystemEnvironment.sysSettings);
				SystemEnvironment.loadProperties();
				SystemEnvironment.vServerRoot = root;
				SystemEnvironment.vNamingProperties.put(javax.naming.Context.PROVIDER_URL, address);
			}
		}
		catch (Exception e) {
			// Any failure, including a message that is not an ObjectMessage holding a Vector of
			// Properties, is only logged. Properties put before the failure stay in sysSettings.
			dLog.prnEx(e, "onMessage");
		}
	}
}

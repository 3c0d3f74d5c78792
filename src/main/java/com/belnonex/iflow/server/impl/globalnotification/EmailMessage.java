package com.belnonex.iflow.server.impl.globalnotification;

import java.io.Serializable;

/**
 * An e-mail notification that the server posts on the e-mail notification topic
 * (JMSEmailNotificationTopic) for a mailer outside this project (IFlowEMailer). It has no fields:
 * no part of this project creates or reads one.
 */
public class EmailMessage implements Serializable
{
}

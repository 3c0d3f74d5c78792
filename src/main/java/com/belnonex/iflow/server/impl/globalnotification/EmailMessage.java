package com.belnonex.iflow.server.impl.globalnotification;

import java.io.Serializable;

/**
 * An e-mail notification queued by the server and posted on the e-mail notification topic. Its
 * content comes with the notification issue; here it only travels.
 */
public class EmailMessage implements Serializable
{
}

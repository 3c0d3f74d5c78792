package com.belnonex.iflow.common.server.privatedata.timers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Sends a mail when the timer fires. */
public class SendMailTimerTaskSpec extends TimerTaskSpec {

	/**
	 * newSpec maps this tag to this class. Renaming it makes stored SENDMAILTASK timers fail with
	 * 10107.
	 */
	static final String TAG = "SENDMAILTASK";

	private String mailFrom;
	private String mailTo;
	private String mailSubject;
	private String mailBody;
	/**
	 * The accessors for these are getCCTo/setCCTo and getBCCTo/setBCCTo, while the XML names are
	 * CC and BCC.
	 */
	private String ccTo;
	private String bccTo;

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailBody() {
		return mailBody;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}

	public String getCCTo() {
		return ccTo;
	}

	public void setCCTo(String ccTo) {
		this.ccTo = ccTo;
	}

	public String getBCCTo() {
		return bccTo;
	}

	public void setBCCTo(String bccTo) {
		this.bccTo = bccTo;
	}

	String tagName() {
		return TAG;
	}

	void writeFields(Document doc, Element taskEle) {
		// Null values write no element. Fields are matched by name when read, so this order is not
		// required.
		writeField(doc, taskEle, "FROM", mailFrom);
		writeField(doc, taskEle, "TO", mailTo);
		writeField(doc, taskEle, "SUBJECT", mailSubject);
		writeField(doc, taskEle, "BODY", mailBody);
		writeField(doc, taskEle, "CC", ccTo);
		writeField(doc, taskEle, "BCC", bccTo);
	}

	boolean readField(String name, String value) {
		// These names are the XML element names, not the field names. A repeated name keeps the
		// last value. An unknown name returns false, failing the read with 10104.
		if (name.equals("FROM"))
			mailFrom = value;
		else if (name.equals("TO"))
			mailTo = value;
		else if (name.equals("SUBJECT"))
			mailSubject = value;
		else if (name.equals("BODY"))
			mailBody = value;
		else if (name.equals("CC"))
			ccTo = value;
		else if (name.equals("BCC"))
			bccTo = value;
		else
			return false;
		return true;
	}
}

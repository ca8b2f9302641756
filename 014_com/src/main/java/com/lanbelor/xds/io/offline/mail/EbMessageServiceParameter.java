package com.lanbelor.xds.io.offline.mail;

import javax.xml.soap.SOAPMessage;

/**
 * One XDR message to send by e-mail: the recipient, the subject and the SOAP message
 * (ProvideAndRegisterDocumentSet-b with its MTOM parts) that the mail carries.
 */
public class EbMessageServiceParameter
{
	private String to = null;
	private String subject = null;
	private SOAPMessage message = null;

	public EbMessageServiceParameter(String to, String subject, SOAPMessage message)
	{
		this.to = to;
		this.subject = subject;
		this.message = message;
	}

	public String getTo() { return to; }
	public String getSubject() { return subject; }
	public SOAPMessage getMessage() { return message; }
}

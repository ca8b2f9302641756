package com.lanbelor.soap.exception;

import org.w3c.dom.Document;

/**
 * Thrown when a SOAP response carries a Fault: holds the fault code, the reason text and the
 * whole response envelope.
 */
public class SoapFaultException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String reason;
	private Document soapDocument;

	public SoapFaultException(String code, String reason)
	{
		super(code + ": " + reason);
		this.code = code;
		this.reason = reason;
	}

	public String getCode()
	{
		return code;
	}

	public String getReason()
	{
		return reason;
	}

	public Document getSoapDocument()
	{
		return soapDocument;
	}

	public void setSoapDocument(Document soapDocument)
	{
		this.soapDocument = soapDocument;
	}
}

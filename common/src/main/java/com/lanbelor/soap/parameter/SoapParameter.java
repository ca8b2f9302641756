package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

import org.w3c.dom.Element;

/**
 * What a SOAP request is built from: the endpoint, the WS-Addressing action, message id,
 * RelatesTo and ReplyTo (null for a new id and the anonymous reply address), an extra header
 * block, and the transaction data of the call.
 */
public class SoapParameter
{
	private SoapEndpoint endpoint;
	private String action;
	private String messageId;
	private String relatesTo;
	private String replyTo;
	private SoapTransactionParameter transaction;
	private Element soapHeaderInformation = null;

	public SoapParameter(SoapEndpoint endpoint, String action)
	{
		this(endpoint, action, null, null, null, null);
	}

	public SoapParameter(SoapEndpoint endpoint, String action, String messageId, String relatesTo, String replyTo, SoapTransactionParameter transaction)
	{
		this.endpoint = endpoint;
		this.action = action;
		this.messageId = messageId;
		this.relatesTo = relatesTo;
		this.replyTo = replyTo;
		this.transaction = transaction;
	}

	public SoapEndpoint getEndpoint()
	{
		return endpoint;
	}

	public String getAction()
	{
		return action;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public String getRelatesTo()
	{
		return relatesTo;
	}

	public String getReplyTo()
	{
		return replyTo;
	}

	public SoapTransactionParameter getTransaction()
	{
		return transaction;
	}

	public Element getSoapHeaderInformation()
	{
		return soapHeaderInformation;
	}

	/**
	 * @param soapHeaderInformation a header block copied into the SOAP header
	 */
	public void setSoapHeaderInformation(Element soapHeaderInformation)
	{
		this.soapHeaderInformation = soapHeaderInformation;
	}
}

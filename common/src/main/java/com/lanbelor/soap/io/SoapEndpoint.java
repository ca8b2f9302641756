package com.lanbelor.soap.io;

import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;

/**
 * Where a SOAP message goes (the endpoint address), the SOAP protocol it speaks and the security
 * tokens (e.g. SAML assertions) that go into its WS-Security header.
 */
public class SoapEndpoint
{
	private String endpoint;
	private String protocol = SOAPConstants.SOAP_1_2_PROTOCOL;
	private Element[] securityTokens;

	public SoapEndpoint(String endpoint, Element[] securityTokens)
	{
		this.endpoint = endpoint;
		this.securityTokens = securityTokens;
	}

	protected SoapEndpoint(String endpoint, String protocol, Element[] securityTokens)
	{
		this(endpoint, securityTokens);
		if (protocol != null) this.protocol = protocol;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	/**
	 * @return SOAPConstants.SOAP_1_1_PROTOCOL or SOAP_1_2_PROTOCOL
	 */
	public String getProtocol()
	{
		return protocol;
	}

	public Element[] getSecurityTokens()
	{
		return securityTokens;
	}
}

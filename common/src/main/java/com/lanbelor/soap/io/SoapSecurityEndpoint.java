package com.lanbelor.soap.io;

import org.w3c.dom.Element;

/**
 * An endpoint whose messages carry the given security tokens, in the given SOAP protocol
 * ("SOAP 1.1 Protocol" or "SOAP 1.2 Protocol").
 */
public class SoapSecurityEndpoint extends SoapEndpoint
{
	public SoapSecurityEndpoint(String endpoint, String protocol, Element[] securityTokens)
	{
		super(endpoint, protocol, securityTokens);
	}
}

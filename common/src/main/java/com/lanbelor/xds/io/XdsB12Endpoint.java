package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapSecurityEndpoint;

import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;

/**
 * An XDS.b (SOAP 1.2) registry or repository endpoint, with the security tokens (e.g. a XUA
 * assertion) sent in the WS-Security header.
 */
public class XdsB12Endpoint extends SoapSecurityEndpoint
{
	public XdsB12Endpoint(String endpoint, Element[] securityTokens)
	{
		super(endpoint, SOAPConstants.SOAP_1_2_PROTOCOL, securityTokens);
	}
}

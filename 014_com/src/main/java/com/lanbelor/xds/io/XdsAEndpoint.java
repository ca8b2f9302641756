package com.lanbelor.xds.io;

import com.lanbelor.soap.io.SoapEndpoint;

import javax.xml.soap.SOAPConstants;

/**
 * An XDS.a (ebXML registry, SOAP 1.1) repository endpoint. XDS.b requests refuse it.
 */
public class XdsAEndpoint extends SoapEndpoint
{
	public XdsAEndpoint(String endpoint)
	{
		super(endpoint, SOAPConstants.SOAP_1_1_PROTOCOL, null);
	}
}

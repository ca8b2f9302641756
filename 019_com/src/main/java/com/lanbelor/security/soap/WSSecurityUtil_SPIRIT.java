package com.lanbelor.security.soap;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.SOAPConstants;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Security header lookups in the form this package calls them, over WSS4J's WSSecurityUtil.
 */
public class WSSecurityUtil_SPIRIT {

	public static SOAPConstants getSOAPConstants(Element startElement) {
		return WSSecurityUtil.getSOAPConstants(startElement);
	}

	/**
	 * @return the wsse:Security header of the given actor (null for the default one), or null
	 * when the envelope has none
	 */
	public static Element getSecurityHeader(Document envelope, String actor, SOAPConstants sc) throws WSSecurityException {
		return WSSecurityUtil.getSecurityHeader(envelope, actor);
	}
}

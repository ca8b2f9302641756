package com.lanbelor.security.soap;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Puts an OpenSAML 2 assertion, as it is (signed or not), first into the security header. The
 * assertion's DOM is imported into the envelope, since DOMs of different implementations can't
 * adopt each other's nodes.
 */
public class WSSecSAML2Token_SPIRIT {

	public WSSecSAML2Token_SPIRIT() {
	}

	public Document build(Document envelope, Assertion assertion, WSSecHeader secHeader) throws SoapSecurityException {
		try {
			// A signed assertion read from XML keeps its DOM: marshalling it again would sign it anew.
			Element element = assertion.getDOM() != null ? assertion.getDOM()
					: new SamlAssertionWrapper(assertion).toDOM(envelope);
			if (element.getOwnerDocument() != envelope) {
				element = (Element) envelope.importNode(element, true);
			}
			WSSecurityUtil.prependChildElement(secHeader.getSecurityHeader(), element);
			return envelope;
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}
	}
}

package com.lanbelor.security.soap;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.w3c.dom.Document;

/**
 * A signature whose KeyInfo refers to a SAML 2 assertion (by its ID, with a
 * SecurityTokenReference KeyIdentifier) instead of carrying the certificate, as NHIN messages do.
 * Without an assertion ID it signs as WSSecSignature does.
 */
public class WSSecSignature_SPIRIT extends WSSecSignature {

	public String samlAssertionID = null;

	@Override
	public Document build(Document doc, Crypto cr, WSSecHeader secHeader) throws WSSecurityException {
		if (samlAssertionID != null) {
			setKeyIdentifierType(WSConstants.CUSTOM_KEY_IDENTIFIER);
			setCustomTokenValueType(WSConstants.WSS_SAML2_KI_VALUE_TYPE);
			setCustomTokenId(samlAssertionID);
		}
		return super.build(doc, cr, secHeader);
	}
}

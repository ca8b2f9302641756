package com.lanbelor.security.soap.wsse11.saml.processor;

import java.util.Collections;
import java.util.List;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDocInfo;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.SAMLTokenProcessor;
import org.w3c.dom.Element;

/**
 * Processes the SAML 2 assertions of a security header. A signed assertion is processed and its
 * signature checked as WSS4J does; an unsigned one is taken as it is, as an unsigned token
 * (ST_UNSIGNED) whose checking is left to the receiver.
 */
public class LocalSAMLTokenProcessor extends SAMLTokenProcessor {

	public LocalSAMLTokenProcessor() {
	}

	@Override
	public List<WSSecurityEngineResult> handleToken(Element elem, RequestData data, WSDocInfo wsDocInfo) throws WSSecurityException {
		SamlAssertionWrapper assertion = new SamlAssertionWrapper(elem);
		if (assertion.isSigned()) {
			return super.handleToken(elem, data, wsDocInfo);
		}
		WSSecurityEngineResult result = new WSSecurityEngineResult(WSConstants.ST_UNSIGNED, assertion);
		result.put(WSSecurityEngineResult.TAG_ID, assertion.getId());
		result.put(WSSecurityEngineResult.TAG_TOKEN_ELEMENT, elem);
		wsDocInfo.addTokenElement(elem);
		wsDocInfo.addResult(result);
		return Collections.singletonList(result);
	}
}

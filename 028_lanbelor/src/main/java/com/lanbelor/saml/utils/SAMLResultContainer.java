package com.lanbelor.saml.utils;

import org.opensaml.saml2.core.Assertion;

/**
 * The SAML assertions that a ServerXUAHandler found in the WS-Security header of a request.
 */
public class SAMLResultContainer {

	private final Assertion authnAssertion;

	public SAMLResultContainer(Assertion authnAssertion) {
		this.authnAssertion = authnAssertion;
	}

	/**
	 * @return the assertion that authenticates the user, the first in the header
	 */
	public Assertion getAuthnAssertionOpensaml() {
		return authnAssertion;
	}
}

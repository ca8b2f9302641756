/*
 * Checked exception for failures while building SAML content; its four constructors only forward
 * to Exception's.
 */
package com.lanbelor.saml.assertion.builders.attributes;

public class SAMLGenerationException extends Exception {
	/**
	 * A fixed serialization id keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -4260791833097619931L;

	public SAMLGenerationException() {
	}

	public SAMLGenerationException(final String arg0) {
		super(arg0);
	}

	public SAMLGenerationException(final Throwable arg0) {
		super(arg0);
	}

	public SAMLGenerationException(final String arg0, final Throwable arg1) {
		super(arg0, arg1);
	}

}

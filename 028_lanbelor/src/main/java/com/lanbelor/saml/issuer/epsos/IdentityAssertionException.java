/*
 * Checked exception carrying a message, a cause or both; among the code shown, only the
 * IdentityAssertion constructor declares it.
 */
package com.lanbelor.saml.issuer.epsos;

public class IdentityAssertionException extends Exception {
	private static final long serialVersionUID = 2942143576081434096L;
	
	public IdentityAssertionException() {
		super();
	}
	
	public IdentityAssertionException(String message) {
		super(message);
	}
	
	public IdentityAssertionException(Throwable cause) {
		super(cause);
	}
	
	public IdentityAssertionException(String message, Throwable cause) {
		super(message, cause);
	}
}

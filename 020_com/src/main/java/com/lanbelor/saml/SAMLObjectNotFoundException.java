package com.lanbelor.saml;

/**
 * An exception that can be thrown to notify that the Object the caller asked
 * for (i.e. Attribute) is not present.
 *
 */
public class SAMLObjectNotFoundException extends Exception {

	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = -7853018082760000645L;

	/**
	 * Default constructor
	 */
	public SAMLObjectNotFoundException() {
		// Checked and a direct subclass of Exception, so a catch for GeneralSAMLException does not
		// catch it.
		super();
	}

	/**
	 * Constructor with the <i>message</i> parameter to indicate details to the
	 * user.
	 * 
	 * @param message
	 *            details to the user
	 */
	public SAMLObjectNotFoundException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public SAMLObjectNotFoundException(Throwable cause) {
		// The message becomes the cause's toString(), or null when the cause is null.
		super(cause);
	}

	/**
	 * 
	 * @param message
	 *            details to the user
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public SAMLObjectNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}

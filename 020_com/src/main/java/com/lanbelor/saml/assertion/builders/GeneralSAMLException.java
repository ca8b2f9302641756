package com.lanbelor.saml.assertion.builders;

/**
 * Indicates a general error in building SAML objects.
 *
 */
public class GeneralSAMLException extends Exception {
	/**
	 * serialVersionUID refers to version of a serializable class.
	 */
	private static final long serialVersionUID = 1775425881851423456L;

	/**
	 * Default constructor
	 */
	public GeneralSAMLException() {
		// Base of NoCertificatePassedException and NullValueSAMLException; catching this type also
		// catches both of them.
		super();
	}

	/**
	 * Constructor with the <i>message</i> parameter to indicate details to the
	 * user.
	 * 
	 * @param message
	 *            details to the user
	 */
	public GeneralSAMLException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public GeneralSAMLException(Throwable cause) {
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
	public GeneralSAMLException(String message, Throwable cause) {
		super(message, cause);
	}
}

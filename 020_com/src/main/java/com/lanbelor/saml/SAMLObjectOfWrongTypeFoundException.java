package com.lanbelor.saml;

/**
 * An exception that can be thrown to notify that a wrong Object type has been
 * found in the context list.
 *
 */
public class SAMLObjectOfWrongTypeFoundException extends Exception {

	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = -7853018082760000645L;

	/**
	 * Default constructor.
	 */
	public SAMLObjectOfWrongTypeFoundException() {
		// Checked, and outside the GeneralSAMLException hierarchy, so callers must catch or
		// declare it separately.
		super();
	}

	/**
	 * Constructor with the <i>message</i> parameter to indicate details to the
	 * user.
	 * 
	 * @param message
	 *            details to the user
	 */
	public SAMLObjectOfWrongTypeFoundException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public SAMLObjectOfWrongTypeFoundException(Throwable cause) {
		// The message is taken from the cause's toString(), or is null for a null cause.
		super(cause);
	}

	/**
	 * 
	 * @param message
	 *            the message to show to the user
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public SAMLObjectOfWrongTypeFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}

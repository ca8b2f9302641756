package com.lanbelor.saml.assertion.builders;

/**
 * Indicates a particular error in which the caller tries to sign a SAML Object
 * but no certificates or null certificates are passed.
 * 
 *
 */
public class NoCertificatePassedException extends GeneralSAMLException {
	/**
	 * serialVersionUID refers to version of a serializable class.
	 */
	private static final long serialVersionUID = -4396614174784132535L;

	/**
	 * Default constructor
	 */
	public NoCertificatePassedException() {
		// Subclass of GeneralSAMLException. In one try statement, catch this before the parent
		// type, or the compiler rejects the later catch as unreachable.
		super();
	}

	/**
	 * Constructor with the <i>message</i> parameter to indicate details to the
	 * user.
	 * 
	 * @param message
	 *            details to the user
	 */
	public NoCertificatePassedException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public NoCertificatePassedException(Throwable cause) {
		// The message becomes cause.toString(), or null for a null cause.
		super(cause);
	}

	/**
	 * 
	 * @param message
	 *            details to the user
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public NoCertificatePassedException(String message, Throwable cause) {
		super(message, cause);
	}
}

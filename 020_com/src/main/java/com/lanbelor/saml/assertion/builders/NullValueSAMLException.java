package com.lanbelor.saml.assertion.builders;

/**
 * Indicates a particular error of setting a SAML attribute to a null or empty
 * value.
 * 
 *
 */
public class NullValueSAMLException extends GeneralSAMLException {
	/**
	 * serialVersionUID refers to version of a serializable class.
	 */
	private static final long serialVersionUID = -4396614174784132535L;

	/**
	 * Default constructor
	 */
	public NullValueSAMLException() {
		// Subclass of GeneralSAMLException. Its catch must come before the parent's in the same
		// try statement, or the code will not compile.
		super();
	}

	/**
	 * Constructor with the <i>message</i> parameter to indicate details to the
	 * user.
	 * 
	 * @param message
	 *            details to the user
	 */
	public NullValueSAMLException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cause
	 *            the actual <code>Throwable</code> object
	 */
	public NullValueSAMLException(Throwable cause) {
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
	public NullValueSAMLException(String message, Throwable cause) {
		super(message, cause);
	}
}

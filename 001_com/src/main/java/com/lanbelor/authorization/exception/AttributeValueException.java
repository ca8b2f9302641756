package com.lanbelor.authorization.exception;

/** A subject attribute without a value. */
public class AttributeValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public AttributeValueException(String message) {
		super(message);
	}
}

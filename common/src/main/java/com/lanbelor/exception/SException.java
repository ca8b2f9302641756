package com.lanbelor.exception;

/**
 * An error of the product's services.
 */
public class SException extends Exception {

	private static final long serialVersionUID = 1L;

	public SException(String message) {
		super(message);
	}

	public SException(String message, Throwable cause) {
		super(message, cause);
	}
}

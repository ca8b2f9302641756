package com.lanbelor.codesystem.exception;

/**
 * A code system is missing or can't be read.
 */
public class CodeSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeSystemException(String message) {
		super(message);
	}

	public CodeSystemException(Throwable cause) {
		super(cause);
	}
}

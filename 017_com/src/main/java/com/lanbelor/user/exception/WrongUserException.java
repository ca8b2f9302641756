package com.lanbelor.user.exception;

/**
 * No user, or more than one, answers to the name given.
 */
public class WrongUserException extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongUserException() {
		super();
	}

	public WrongUserException(String message) {
		super(message);
	}
}

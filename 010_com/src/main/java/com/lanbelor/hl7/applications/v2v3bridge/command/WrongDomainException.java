package com.lanbelor.hl7.applications.v2v3bridge.command;

/**
 * A patient identifier whose domain is missing, incomplete or not configured.
 */
public class WrongDomainException extends Exception {
	private static final long serialVersionUID = 4598314630761289021L;

	public WrongDomainException(String message) {
		super(message);
	}
}

package com.lanbelor.ldap.exception;

/**
 * Thrown when an entry is written from a copy that is older than the entry in the directory.
 */
public class ConcurrentModificationException extends Exception {
	private static final long serialVersionUID = 3089185366104413473L;

	public ConcurrentModificationException() {
		super();
	}

	public ConcurrentModificationException(String message) {
		super(message);
	}
}

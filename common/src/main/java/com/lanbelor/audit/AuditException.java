package com.lanbelor.audit;

/**
 * An audit message lacks a part that its kind requires.
 */
public class AuditException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditException(String message) {
		super(message);
	}
}

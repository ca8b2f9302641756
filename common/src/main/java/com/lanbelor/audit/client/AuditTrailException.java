package com.lanbelor.audit.client;

/**
 * An audit could not be sent to the audit record repository.
 */
public class AuditTrailException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditTrailException(String message) {
		super(message);
	}
}

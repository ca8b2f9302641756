package com.melvitro.log.audittrail;

/**
 * An audit message could not be sent.
 */
public class AuditTrailException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditTrailException(String message) {
		super(message);
	}
}

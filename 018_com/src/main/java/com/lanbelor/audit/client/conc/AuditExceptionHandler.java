package com.lanbelor.audit.client.conc;

/**
 * Keeps the last error of an audit sent through the disruptor, where the sender cannot throw it.
 */
public class AuditExceptionHandler {

	private volatile Exception exception;

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}

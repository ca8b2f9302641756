package com.lanbelor.hl7v3.clients;

/**
 * An HL7 v3 client that can't reach its service.
 */
public class HL7ClientException extends Exception {
	private static final long serialVersionUID = -5233401457101826405L;

	public HL7ClientException(String message) {
		super(message);
	}

	public HL7ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}

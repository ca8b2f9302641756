package com.lanbelor.hl7.applications.v2v3bridge.command;

/**
 * An encounter message whose PV1-2 holds no patient class the bridge maps.
 */
public class NoPatientClassFoundException extends Exception {
	private static final long serialVersionUID = -3113904683352707152L;

	public NoPatientClassFoundException(String message) {
		super(message);
	}
}

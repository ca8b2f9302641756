/*
 * Checked exception that carries only a message, as declared by PatientIdRequestListener.
 */
package com.lanbelor.exchange.in.xdm.exception;

public class PatientIdRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public PatientIdRequestException(String message) {
		super(message);
	}
}

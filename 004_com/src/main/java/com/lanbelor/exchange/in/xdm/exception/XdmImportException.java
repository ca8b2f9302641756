/*
 * Checked exception that carries only a message and no cause.
 */
package com.lanbelor.exchange.in.xdm.exception;

public class XdmImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public XdmImportException(String message) {
		super(message);
	}
}

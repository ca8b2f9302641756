/*
 * Checked exception that carries only a message and no cause.
 */
package com.lanbelor.exchange.out.xdm;

public class XdmStructuralException extends Exception {

	private static final long serialVersionUID = 1L;

	public XdmStructuralException(String message) {
		super(message);
	}
}

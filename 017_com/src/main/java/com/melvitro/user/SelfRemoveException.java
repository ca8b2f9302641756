/*
 * Checked exception that carries only a message text.
 */
package com.melvitro.user;

public class SelfRemoveException					extends Exception {

	private static final long serialVersionUID 		= -184663109372219253L;

	public SelfRemoveException(String exception) {
		super(exception);
	}
	
}

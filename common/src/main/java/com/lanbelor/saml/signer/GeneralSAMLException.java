/*
 * Checked exception that takes a message, a cause, both or neither; the assertion builders wrap
 * signature and certificate encoding errors in it.
 */
package com.lanbelor.saml.signer;

public class GeneralSAMLException extends Exception {

    private static final long serialVersionUID = 1L;

	public GeneralSAMLException(){
		super();
	}
	public GeneralSAMLException(String message){
		super(message);
	}
	public GeneralSAMLException(Throwable cause){
		super(cause);
	}
	public GeneralSAMLException(String message, Throwable cause){
		super(message, cause);
	}
}

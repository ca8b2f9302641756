package com.melvitro.archive.config.forward;

/**
 * An error text that does not block its forward group, with how it is handled (node
 * Forward/NonBlockingErrors).
 */
public class NonBlockingForwardError {

	private final String nonBlockingErrorName, nonBlockingErrorTxt, errorHandlingType;

	public NonBlockingForwardError(String name, String txt, String errorHandlingType) {
		this.nonBlockingErrorName = name;
		this.nonBlockingErrorTxt = txt;
		this.errorHandlingType = errorHandlingType;
	}

	public String getNonBlockingErrorName() { return nonBlockingErrorName; }
	public String getNonBlockingErrorTxt() { return nonBlockingErrorTxt; }
	public String getErrorHandlingType() { return errorHandlingType; }
}

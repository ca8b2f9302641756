package com.melvitro.archive.dicom.service;

/**
 * No presentation context of an association fits an instance to be sent.
 */
public class NoPresContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoPresContextException(String message) {
		super(message);
	}
}

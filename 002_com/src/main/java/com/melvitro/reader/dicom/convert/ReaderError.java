package com.melvitro.reader.dicom.convert;

/**
 * What the store does when reading a received dataset fails with an error text: its behaviour
 * (e.g. "reject" or "ignore") and description.
 */
public class ReaderError {

	private final String behaviorOnError, errorDsc, errorTxt;

	public ReaderError(String behaviorOnError, String errorDsc, String errorTxt) {
		this.behaviorOnError = behaviorOnError;
		this.errorDsc = errorDsc;
		this.errorTxt = errorTxt;
	}

	public String getBehaviorOnError() { return behaviorOnError; }
	public String getErrorDsc() { return errorDsc; }
	public String getErrorTxt() { return errorTxt; }
}

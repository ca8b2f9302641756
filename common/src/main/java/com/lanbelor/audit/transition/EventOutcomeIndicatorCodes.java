package com.lanbelor.audit.transition;

/**
 * The event outcome indicator of an audit message (DICOM PS3.15 A.5, RFC 3881).
 */
public final class EventOutcomeIndicatorCodes {

	public static final int NOMINAL_SUCCESS = 0;
	public static final int MINOR_FAILURE = 4;
	public static final int SERIOUS_FAILURE = 8;
	public static final int MAJOR_FAILURE = 12;

	private EventOutcomeIndicatorCodes() {
	}
}

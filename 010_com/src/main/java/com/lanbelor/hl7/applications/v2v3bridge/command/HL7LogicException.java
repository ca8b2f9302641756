package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.HL7Exception;

/**
 * An error in the content of a message, with the place it was found (segment, field, component)
 * and the HL7 error code (table 0357), as the error ACK reports them in ERR.
 */
public class HL7LogicException extends HL7Exception {
	private static final long serialVersionUID = -6406446520963358772L;

	private final int fieldRepetition;
	private final int component;
	private final int subComponent;

	public HL7LogicException(Throwable cause, String message, String segmentName, int segmentRepetition, int field,
			int fieldRepetition, int component, int subComponent, int errorCode) {
		super(message, errorCode, cause);
		setSegmentName(segmentName);
		setSegmentRepetition(segmentRepetition);
		setFieldPosition(field);
		this.fieldRepetition = fieldRepetition;
		this.component = component;
		this.subComponent = subComponent;
	}

	public int getFieldRepetition() {
		return fieldRepetition;
	}

	public int getComponent() {
		return component;
	}

	public int getSubComponent() {
		return subComponent;
	}
}

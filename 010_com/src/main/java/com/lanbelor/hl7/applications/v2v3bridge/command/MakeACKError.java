package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

import org.apache.log4j.Logger;

/**
 * The error ACK (MSA-1 AE, ERR from the error) to a message that could not be processed.
 */
public class MakeACKError {

	private static final Logger log = Logger.getLogger(MakeACKError.class);

	private Message _in;
	private Throwable _error;

	public MakeACKError(Message in, Throwable error) {
		_in = in;
		_error = error;
	}

	/**
	 * @return the ACK, null when even that can't be built from the message
	 */
	public Message execute() {
		try {
			return _in.generateACK("AE", toHL7Exception(_error));
		} catch (Exception e) {
			log.error("Cannot build the error ACK", e);
			return null;
		}
	}

	static HL7Exception toHL7Exception(Throwable error) {
		if (error instanceof HL7Exception) {
			return (HL7Exception) error;
		}
		return new HL7Exception(String.valueOf(error.getMessage()), HL7Exception.APPLICATION_INTERNAL_ERROR, error);
	}
}

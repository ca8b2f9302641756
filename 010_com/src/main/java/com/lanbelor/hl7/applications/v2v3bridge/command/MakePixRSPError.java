package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.model.Message;

/**
 * The error response to a PIX query (RSP^K23) that could not be answered, e.g. for an unknown
 * patient (ERR at QPD-3, code 204).
 */
public class MakePixRSPError extends MakePdqRSPError {

	public MakePixRSPError(Message in, Throwable error) {
		super(in, error, "RSP^K23^RSP_K23");
	}
}

package com.lanbelor.adapter.util;

/**
 * A PIX query (ITI-9) for the IDs of one patient: the ID asked for and the query tag.
 */
public class PixQID {

	private final Hl7PatId patId;
	private final String queryTag = "Q" + System.currentTimeMillis();

	public PixQID(Hl7PatId patId) {
		this.patId = patId;
	}

	public Hl7PatId getPatId() { return patId; }
	public String getQueryTag() { return queryTag; }
}

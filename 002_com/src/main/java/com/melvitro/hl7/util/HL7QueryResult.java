package com.melvitro.hl7.util;

/**
 * The patients a query returned.
 */
public class HL7QueryResult {

	private final Object[] dtos;

	public HL7QueryResult(Object[] dtos) {
		this.dtos = dtos;
	}

	public Object[] getDtos() { return dtos; }
}

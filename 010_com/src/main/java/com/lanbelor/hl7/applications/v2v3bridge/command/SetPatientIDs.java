/*
 * Copies each PatientID into one repetition of the field, filling CX-1, the three subcomponents of
 * CX-4, and CX-5.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

/**
 * Writes identifiers into the CX repetitions of a field of a segment, e.g. PID-3.
 */
public class SetPatientIDs {

	private Segment _segment;
	private PatientID[] _ids;
	private int _field;

	public SetPatientIDs(Segment segment, PatientID[] ids, int field) {
		_segment = segment;
		_ids = ids;
		_field = field;
	}

	/**
	 * Repetition i takes _ids[i]; repetitions past the array's length are left as they were, and
	 * the result is always TRUE.
	 */
	public Boolean execute() throws HL7Exception {
		for (int i = 0; i < _ids.length; i++) {
			Terser.set(_segment, _field, i, 1, 1, _ids[i].getId());
			Terser.set(_segment, _field, i, 4, 1, _ids[i].getAssigningAuthorityName());
			Terser.set(_segment, _field, i, 4, 2, _ids[i].getRoot());
			Terser.set(_segment, _field, i, 4, 3, _ids[i].getDomainUniversalIdType());
			Terser.set(_segment, _field, i, 5, 1, _ids[i].getIdType());
		}
		return Boolean.TRUE;
	}
}

package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

/**
 * Reads the identifiers (CX repetitions) of a field of a segment, e.g. PID-3.
 */
public class GetPatientIDs {

	private Segment _segment;
	private int _field;
	private boolean _validate;

	/**
	 * @param validate when true, a repetition without an ID (CX-1) is refused
	 */
	public GetPatientIDs(Segment segment, int field, boolean validate) {
		_segment = segment;
		_field = field;
		_validate = validate;
	}

	public PatientID[] execute() throws HL7Exception {
		int count = _segment.getField(_field).length;
		PatientID[] ids = new PatientID[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new PatientID();
			ids[i].setId(Terser.get(_segment, _field, i, 1, 1));
			ids[i].setAssigningAuthorityName(Terser.get(_segment, _field, i, 4, 1));
			ids[i].setRoot(Terser.get(_segment, _field, i, 4, 2));
			ids[i].setDomainUniversalIdType(Terser.get(_segment, _field, i, 4, 3));
			ids[i].setIdType(Terser.get(_segment, _field, i, 5, 1));
			if (_validate && (ids[i].getId() == null || ids[i].getId().trim().length() == 0)) {
				throw new HL7Exception(_segment.getName() + "-" + _field + " repetition " + (i + 1) + " has no ID",
						HL7Exception.REQUIRED_FIELD_MISSING);
			}
		}
		return ids;
	}
}

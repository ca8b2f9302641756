/*
 * Sets up the shared encounter mapping for PRPA_IN402001UV02 with class IMP and status active.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN402001UV02;

public class InpatientEncounterStartedMapper extends AbstractEncounterMapper<PRPAIN402001UV02> {

	public InpatientEncounterStartedMapper() {
		super("PRPA_IN402001UV02", "IMP", "active");
	}
}

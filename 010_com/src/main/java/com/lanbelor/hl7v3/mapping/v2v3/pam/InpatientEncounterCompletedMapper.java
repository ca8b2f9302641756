/*
 * Sets up the shared encounter mapping for PRPA_IN402003UV02 with class IMP and status completed.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN402003UV02;

public class InpatientEncounterCompletedMapper extends AbstractEncounterMapper<PRPAIN402003UV02> {

	public InpatientEncounterCompletedMapper() {
		super("PRPA_IN402003UV02", "IMP", "completed");
	}
}

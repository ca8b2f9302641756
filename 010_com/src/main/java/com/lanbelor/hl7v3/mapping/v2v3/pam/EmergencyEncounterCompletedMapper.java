/*
 * Sets up the shared encounter mapping for PRPA_IN403003UV02 with class EMER and status completed.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN403003UV02;

public class EmergencyEncounterCompletedMapper extends AbstractEncounterMapper<PRPAIN403003UV02> {

	public EmergencyEncounterCompletedMapper() {
		super("PRPA_IN403003UV02", "EMER", "completed");
	}
}

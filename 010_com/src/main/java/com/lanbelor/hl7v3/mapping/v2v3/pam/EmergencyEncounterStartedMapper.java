/*
 * Sets up the shared encounter mapping for PRPA_IN403001UV02 with class EMER and status active.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN403001UV02;

public class EmergencyEncounterStartedMapper extends AbstractEncounterMapper<PRPAIN403001UV02> {

	public EmergencyEncounterStartedMapper() {
		super("PRPA_IN403001UV02", "EMER", "active");
	}
}

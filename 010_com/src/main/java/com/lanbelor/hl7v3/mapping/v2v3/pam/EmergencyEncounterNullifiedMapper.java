/*
 * Sets up the shared encounter mapping for PRPA_IN403006UV02 with class EMER and status nullified.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN403006UV02;

public class EmergencyEncounterNullifiedMapper extends AbstractEncounterMapper<PRPAIN403006UV02> {

	public EmergencyEncounterNullifiedMapper() {
		super("PRPA_IN403006UV02", "EMER", "nullified");
	}
}

/*
 * Sets up the shared encounter mapping for PRPA_IN401003UV02 with class AMB and status completed.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN401003UV02;

public class AmbulatoryEncounterCompletedMapper extends AbstractEncounterMapper<PRPAIN401003UV02> {

	public AmbulatoryEncounterCompletedMapper() {
		super("PRPA_IN401003UV02", "AMB", "completed");
	}
}

/*
 * Sets up the shared encounter mapping for PRPA_IN401001UV02 with class AMB and status active.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN401001UV02;

public class AmbulatoryEncounterStartedMapper extends AbstractEncounterMapper<PRPAIN401001UV02> {

	public AmbulatoryEncounterStartedMapper() {
		super("PRPA_IN401001UV02", "AMB", "active");
	}
}

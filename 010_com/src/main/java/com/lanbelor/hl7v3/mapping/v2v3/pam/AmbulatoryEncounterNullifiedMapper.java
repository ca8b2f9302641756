/*
 * Sets up the shared encounter mapping for PRPA_IN401006UV02 with class AMB and status nullified.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN401006UV02;

public class AmbulatoryEncounterNullifiedMapper extends AbstractEncounterMapper<PRPAIN401006UV02> {

	public AmbulatoryEncounterNullifiedMapper() {
		super("PRPA_IN401006UV02", "AMB", "nullified");
	}
}

/*
 * Sets up the shared encounter mapping for PRPA_IN402006UV02 with class IMP and status nullified.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN402006UV02;

public class InpatientEncounterEventNullifiedMapper extends AbstractEncounterMapper<PRPAIN402006UV02> {

	public InpatientEncounterEventNullifiedMapper() {
		super("PRPA_IN402006UV02", "IMP", "nullified");
	}
}

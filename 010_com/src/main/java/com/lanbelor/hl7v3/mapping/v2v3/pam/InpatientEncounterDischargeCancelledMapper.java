/*
 * Sets up the shared encounter mapping for PRPA_IN402007UV02 with class IMP and status active.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pam;

import com.lanbelor.hl7v3.ws.common.PRPAIN402007UV02;

public class InpatientEncounterDischargeCancelledMapper extends AbstractEncounterMapper<PRPAIN402007UV02> {

	public InpatientEncounterDischargeCancelledMapper() {
		super("PRPA_IN402007UV02", "IMP", "active");
	}
}

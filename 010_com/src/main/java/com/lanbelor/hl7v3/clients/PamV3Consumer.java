package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

/**
 * The client of an HL7 v3 patient encounter consumer (patient administration, ITI-31).
 */
public class PamV3Consumer extends V3Client {

	public MCCIIN000002UV01 inpatientEncounterStartedSend(PRPAIN402001UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN402001UV02", message);
	}
	public MCCIIN000002UV01 ambulatoryEncounterStartedSend(PRPAIN401001UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN401001UV02", message);
	}
	public MCCIIN000002UV01 emergencyEncounterStartedSend(PRPAIN403001UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN403001UV02", message);
	}
	public MCCIIN000002UV01 inpatientEncounterCompletedSend(PRPAIN402003UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN402003UV02", message);
	}
	public MCCIIN000002UV01 ambulatoryEncounterCompletedSend(PRPAIN401003UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN401003UV02", message);
	}
	public MCCIIN000002UV01 emergencyEncounterCompletedSend(PRPAIN403003UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN403003UV02", message);
	}
	public MCCIIN000002UV01 inpatientEncounterEventNullifiedSend(PRPAIN402006UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN402006UV02", message);
	}
	public MCCIIN000002UV01 ambulatoryEncounterNullifiedSend(PRPAIN401006UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN401006UV02", message);
	}
	public MCCIIN000002UV01 emergencyEncounterNullifiedSend(PRPAIN403006UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN403006UV02", message);
	}
	public MCCIIN000002UV01 inpatientDischargeCanceledSend(PRPAIN402007UV02 message) throws HL7ClientException {
		return send("ITI-31", getPEConsumerPort(), "PRPA_IN402007UV02", message);
	}
}

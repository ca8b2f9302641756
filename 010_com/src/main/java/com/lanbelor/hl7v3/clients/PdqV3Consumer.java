package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

/**
 * The client of an HL7 v3 PDQ supplier: patient demographics query with continuation and cancel (ITI-47).
 */
public class PdqV3Consumer extends V3Client {

	public PRPAIN201306UV02 findCandidatesQuerySend(PRPAIN201305UV02 message) throws HL7ClientException {
		return send("ITI-47", getPDQSupplierPort(), "PRPA_IN201305UV02", message);
	}

	public PRPAIN201306UV02 activateQueryContinueSend(QUQIIN000003UV01Type message) throws HL7ClientException {
		return send("ITI-47", getPDQSupplierPort(), "QUQI_IN000003UV01", message);
	}

	public MCCIIN000002UV01 activateQueryCancelSend(QUQIIN000003UV01Type message) throws HL7ClientException {
		return send("ITI-47", getPDQSupplierPort(), "QUQI_IN000003UV01_Cancel", message);
	}
}

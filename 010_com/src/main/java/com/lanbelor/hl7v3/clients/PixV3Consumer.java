package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

/**
 * The client of an HL7 v3 PIX manager: patient identity feed (ITI-44) and PIX query (ITI-45).
 */
public class PixV3Consumer extends V3Client {

	public MCCIIN000002UV01 recordAddedSend(PRPAIN201301UV02 message) throws HL7ClientException {
		return send("ITI-44", getPIXManagerPort(), "PRPA_IN201301UV02", message);
	}

	public MCCIIN000002UV01 recordRevisedSend(PRPAIN201302UV02 message) throws HL7ClientException {
		return send("ITI-44", getPIXManagerPort(), "PRPA_IN201302UV02", message);
	}

	public MCCIIN000002UV01 recordNullifiedSend(PRPAIN201303UV02 message) throws HL7ClientException {
		return send("ITI-44", getPIXManagerPort(), "PRPA_IN201303UV02", message);
	}

	public MCCIIN000002UV01 duplicatesResolvedSend(PRPAIN201304UV02 message) throws HL7ClientException {
		return send("ITI-44", getPIXManagerPort(), "PRPA_IN201304UV02", message);
	}

	public PRPAIN201310UV02 getIdentifiersQuerySend(PRPAIN201309UV02 message) throws HL7ClientException {
		return send("ITI-45", getPIXManagerPort(), "PRPA_IN201309UV02", message);
	}
}

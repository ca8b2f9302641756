package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

/**
 * The client of an HL7 v3 PIX consumer: PIX update notification (ITI-46).
 */
public class PixV3NotificationConsumer extends V3Client {

	public MCCIIN000002UV01 recordRevisedNotificationSend(PRPAIN201302UV02 message) throws HL7ClientException {
		return send("ITI-46", getPIXConsumerPort(), "PRPA_IN201302UV02", message);
	}
}

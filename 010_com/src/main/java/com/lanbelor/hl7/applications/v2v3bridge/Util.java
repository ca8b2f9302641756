package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;

public class Util {

	/**
	 * Sends an HL7 v2 message over MLLP and waits for the answer. The system property
	 * hl7.forward.port, where set, replaces the port (for a listener that runs elsewhere than the
	 * code names).
	 */
	public static Message sendAndReceiveV2Message(Message message, String host, int port) throws Exception {
		HapiContext context = new DefaultHapiContext();
		Connection connection = context.newClient(host, Integer.getInteger("hl7.forward.port", port), false);
		try {
			return connection.getInitiator().sendAndReceive(message);
		} finally {
			connection.close();
		}
	}
}

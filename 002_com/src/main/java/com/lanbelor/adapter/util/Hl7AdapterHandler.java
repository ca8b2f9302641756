package com.lanbelor.adapter.util;

import com.melvitro.helper.AdapterHelperListener;

import java.util.ArrayList;
import java.util.Map;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.Terser;

/**
 * Takes the messages of the archive's HL7 server for the adapters: a message whose type has HL7
 * forwards on the connection is accepted (AA), any other one rejected (AR).
 */
public class Hl7AdapterHandler implements ReceivingApplication {

	/** The name of the archive's HL7 connection in the HL7 forward settings. */
	public static final String CONNECTION = "ArchiveHL7";

	private final AdapterHelperListener helper;

	public Hl7AdapterHandler(AdapterHelperListener helper) {
		this.helper = helper;
	}

	public Message processMessage(Message msg, Map<String, Object> metadata) throws HL7Exception {
		Terser t = new Terser(msg);
		String type = t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2");
		ArrayList forwards = helper.getHl7ForwardMapFor(CONNECTION, type);
		try {
			if (forwards == null || forwards.isEmpty())
				return msg.generateACK(ca.uhn.hl7v2.AcknowledgmentCode.AR, new HL7Exception("no HL7 forward for " + type));
			return msg.generateACK();
		} catch (java.io.IOException e) {
			throw new HL7Exception(e);
		}
	}

	public boolean canProcess(Message msg) {
		return true;
	}
}

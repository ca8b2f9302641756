package com.lanbelor.hl7.server.v2v3bridge;

import com.lanbelor.hl7.applications.v2v3bridge.PixNotificationT;
import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;

import java.util.Hashtable;

/**
 * The HL7 v2 front of an HL7 v3 PIX consumer: the PIX update notification (ITI-10 to ITI-46).
 */
public class PIXConsumer extends BridgeServer {

	public PIXConsumer(DeviceConfiguration newDevice) {
		super(newDevice);
	}

	@Override
	protected Hashtable<String, Class<? extends BridgeApplication>> getMapping() {
		Hashtable<String, Class<? extends BridgeApplication>> mapping = new Hashtable<String, Class<? extends BridgeApplication>>();
		mapping.put("ADT_A31", PixNotificationT.class);
		return mapping;
	}
}

package com.lanbelor.archive.hl7.v2;

import com.lanbelor.adapter.util.Hl7AdapterHandler;

import ca.uhn.hl7v2.app.HL7Service;

/**
 * The HL7 server of the adapters: the archive's HL7 server once started, with the handler that
 * takes its messages.
 */
public class AdapterHL7ServerService {

	private static AdapterHL7ServerService adapterInstance;

	private final HL7Service server;

	AdapterHL7ServerService(HL7Service server) {
		this.server = server;
	}

	static synchronized void setAdapterInstance(AdapterHL7ServerService instance) {
		adapterInstance = instance;
	}

	/**
	 * @throws Exception while no HL7 server runs
	 */
	public static synchronized AdapterHL7ServerService getAdapterInstance() throws Exception {
		if (adapterInstance == null)
			throw new Exception("AdapterHL7ServerService: no HL7 server running");
		return adapterInstance;
	}

	public void setListener(Hl7AdapterHandler handler) {
		server.registerApplication("*", "*", handler);
	}
}

package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.HL7Service;

import org.apache.log4j.Logger;

/**
 * The HL7 (MLLP) server of the archive on the port of the system property spirit.archive.hl7.port;
 * without it no server runs. The adapters take its messages.
 */
public class ArchiveHL7ServerService {

	private static final Logger logger = Logger.getLogger(ArchiveHL7ServerService.class);
	private static HL7Service server;

	public void startService() throws Exception {
		synchronized (ArchiveHL7ServerService.class) {
			String port = System.getProperty("spirit.archive.hl7.port");
			// HAPI does not throw when the server can't listen (e.g. the port is in use): it keeps
			// the failure as the server's exception, and such a server is started anew.
			if (server != null && server.getServiceExitedWithException() != null) {
				logger.warn("ArchiveHL7ServerService: the HL7 server has stopped", server.getServiceExitedWithException());
				server = null;
			}
			if (server != null || port == null) {
				logger.info("ArchiveHL7ServerService: " + (server != null ? "running" : "no spirit.archive.hl7.port, no HL7 server"));
				return;
			}
			HL7Service newServer = new DefaultHapiContext().newServer(Integer.parseInt(port), false);
			newServer.startAndWait();
			server = newServer;
			AdapterHL7ServerService.setAdapterInstance(new AdapterHL7ServerService(server));
			logger.info("ArchiveHL7ServerService listens on port " + port);
		}
	}

	public void stopService() {
		synchronized (ArchiveHL7ServerService.class) {
			if (server != null)
				server.stopAndWait();
			server = null;
			AdapterHL7ServerService.setAdapterInstance(null);
		}
	}
}

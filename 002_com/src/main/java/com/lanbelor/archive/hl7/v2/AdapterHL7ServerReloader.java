package com.lanbelor.archive.hl7.v2;

/**
 * Restarts the archive's HL7 server with the settings now in force.
 */
public class AdapterHL7ServerReloader {

	public void reloadConfiguration() throws Exception {
		ArchiveHL7ServerService service = new ArchiveHL7ServerService();
		service.stopService();
		service.startService();
	}
}

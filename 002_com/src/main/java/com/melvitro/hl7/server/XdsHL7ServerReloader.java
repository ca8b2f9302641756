package com.melvitro.hl7.server;

import org.apache.log4j.Logger;

/**
 * Reloads the configuration of the XDS HL7 server; the archive device runs none, so there is
 * nothing to reload here.
 */
public class XdsHL7ServerReloader {

	private static final Logger logger = Logger.getLogger(XdsHL7ServerReloader.class);

	public void cfgReload() {
		logger.info("XdsHL7ServerReloader: no XDS HL7 server in this device");
	}
}

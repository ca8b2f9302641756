package com.melvitro.hl7.util;

import org.apache.log4j.Logger;

/**
 * Reloads the configuration of the PIX HL7 server; the archive device runs none, so there is
 * nothing to reload here.
 */
public class PixHL7ServerReloader {

	private static final Logger logger = Logger.getLogger(PixHL7ServerReloader.class);

	public void cfgReload() {
		logger.info("PixHL7ServerReloader: no PIX HL7 server in this device");
	}
}

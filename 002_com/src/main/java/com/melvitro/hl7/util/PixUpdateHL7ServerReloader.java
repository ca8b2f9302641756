package com.melvitro.hl7.util;

import org.apache.log4j.Logger;

/**
 * Reloads the configuration of the PIX update HL7 server; the archive device runs none, so there is
 * nothing to reload here.
 */
public class PixUpdateHL7ServerReloader {

	private static final Logger logger = Logger.getLogger(PixUpdateHL7ServerReloader.class);

	public void cfgReload() {
		logger.info("PixUpdateHL7ServerReloader: no PIX update HL7 server in this device");
	}
}

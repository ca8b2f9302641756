/*
 * Process-wide singleton that prefixes each message with module and method, as "module.method:
 * message", and writes it at debug, info or warn level to the one logger of the EHR base package.
 */
package com.lanbelor.ehr.base.tool;

import org.apache.log4j.Logger;

/**
 * Logs of the EHR base's modules, as MODULE.METHOD: MESSAGE.
 */
public class EhrLogTool {

	private static final EhrLogTool instance = new EhrLogTool();
	private static final Logger logger = Logger.getLogger("com.lanbelor.ehr.base");

	public static EhrLogTool getInstance() {
		return instance;
	}

	public void debug(String module, String method, String msg) {
		logger.debug(module + "." + method + ": " + msg);
	}

	public void info(String module, String method, String msg) {
		logger.info(module + "." + method + ": " + msg);
	}

	public void warn(String module, String method, String msg) {
		logger.warn(module + "." + method + ": " + msg);
	}
}

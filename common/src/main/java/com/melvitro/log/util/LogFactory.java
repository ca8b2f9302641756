package com.melvitro.log.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogManager;

/**
 * One log a name: the log of a device or application, and its audit trail, the log of the audit
 * messages it sent.
 */
public final class LogFactory {

	private static final Map<String, AuditLogger> LOGGERS = new ConcurrentHashMap<String, AuditLogger>();

	private LogFactory() {
	}

	public static AuditLogger getAuditLogger(String name) {
		return LOGGERS.computeIfAbsent(name, n -> {
			AuditLogger logger = new AuditLogger(n);
			LogManager.getLogManager().addLogger(logger);
			return logger;
		});
	}

	public static AuditLogger getAuditTrailer(String name) {
		return getAuditLogger("audittrail." + name);
	}
}

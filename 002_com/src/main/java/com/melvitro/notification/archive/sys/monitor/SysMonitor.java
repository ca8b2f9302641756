package com.melvitro.notification.archive.sys.monitor;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * The monitor of the archive system; stopped with the device.
 */
public class SysMonitor {

	private static final SysMonitor instance = new SysMonitor();

	public static SysMonitor getInstance() {
		return instance;
	}

	public void stop(ArchiveLogMessage log) {
		log.addInfo("SysMonitor stopped, free memory " + (Runtime.getRuntime().freeMemory() >> 20) + " MB");
	}
}

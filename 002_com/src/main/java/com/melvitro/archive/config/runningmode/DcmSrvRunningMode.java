package com.melvitro.archive.config.runningmode;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

/**
 * Rereads the running mode flags when the configuration is reloaded; the process XML names this
 * class as the one that switches the device's parts.
 */
public class DcmSrvRunningMode {

	public void cfgReload() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(Action.ARCHIVE_RELOAD_CONFIG, "RunningMode reload");
		try {
			RunningMode.read(log);
		} finally {
			log.log();
		}
	}
}

package com.melvitro.notification.archive.systemreport;

import com.melvitro.cfg.ConfigProps;

/**
 * Reloads the configuration of the system reports: the general configurations they read.
 */
public class SysReportCfgReLoader {

	public void cfgReload() {
		ConfigProps.reload();
	}
}

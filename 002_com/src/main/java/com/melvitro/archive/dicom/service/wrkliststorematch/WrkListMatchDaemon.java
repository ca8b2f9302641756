package com.melvitro.archive.dicom.service.wrkliststorematch;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * The daemon that matches stored studies with the work list. It runs only when the matching is
 * active in the configuration (General/WrkListStoreImport); the archive keeps no work list, so an
 * active matching is reported and not started.
 */
public class WrkListMatchDaemon {

	private static final WrkListMatchDaemon instance = new WrkListMatchDaemon();

	public static WrkListMatchDaemon instance() {
		return instance;
	}

	public synchronized void start(ArchiveLogMessage log) {
		WrkListStoreMatchingCfg cfg = DcmDeviceCfg.getInstance().getWrklistStoreMatchingCfg();
		if (!cfg.isActive())
			log.addInfo("WrkListMatchDaemon: matching not active");
		else
			log.addWarn("WrkListMatchDaemon: matching with work list " + cfg.getCalledAetWrkList()
					+ " configured, but this archive keeps no work list; not started");
	}

	public synchronized void stop(ArchiveLogMessage log) {
		log.addInfo("WrkListMatchDaemon stopped");
	}
}

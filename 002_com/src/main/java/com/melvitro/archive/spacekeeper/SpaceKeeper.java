/*
 * SpaceKeeper runs one background daemon thread. start creates it and returns early while one
 * exists, and stop interrupts it and clears the static field. The loop runs check, then sleeps,
 * for as long as the field still refers to that thread. check walks every network AE of every
 * configured server, measures the space on its store folder's drive and writes its own warning log
 * message for each folder below the mark.
 */
package com.melvitro.archive.spacekeeper;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.util.Iterator;

/**
 * Watches the free space of the store folders every SpaceKeeperSleepTime seconds and warns when
 * it falls below the high water mark (megabytes) of the space keeper settings.
 */
public class SpaceKeeper {

	private static Thread thread;

	public static synchronized void start(ArchiveLogMessage log) {
		if (thread != null)
			return;
		// A configured time of zero or less becomes 1 second, so the loop never spins without
		// sleeping; for example, 0 gives sleep(1000).
		final int sleep = Math.max(1, DcmDeviceCfg.getInstance().getSpaceKeeperSleepTime());
		thread = new Thread("SpaceKeeper") {
			public void run() {
				// stop, and any later start, replace the field, so the old thread leaves its loop
				// after its current check even if the interrupt arrives outside sleep.
				while (thread == this) {
					check();
					try {
						// Multiplying by 1000L keeps the product in long, so a large configured
						// time cannot overflow int.
						sleep(sleep * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		log.addInfo("SpaceKeeper started, every " + sleep + " s, high water " + SpaceKeeperSettings.getHighWaterMB() + " MB");
	}

	public static synchronized void stop(ArchiveLogMessage log) {
		if (thread != null)
			thread.interrupt();
		thread = null;
		log.addInfo("SpaceKeeper stopped");
	}

	static void check() {
		for (Iterator it = DcmDeviceCfg.getInstance().getListDcmSrv().values().iterator(); it.hasNext();) {
			for (Object ae : ((DcmSrvCfg) it.next()).getMapNetworkAE().values()) {
				File dir = new File(((DcmSrvNetworkAeCfg) ae).getStoreSettings().getStoreDir()).getAbsoluteFile();
				// Shifting right by 20 divides bytes by 1,048,576; 5,368,709,120 bytes give 5120
				// MB. The parent folder is measured, and a root, which has no parent, is measured
				// itself.
				long freeMB = dir.getParentFile() == null ? dir.getUsableSpace() >> 20 : dir.getParentFile().getUsableSpace() >> 20;
				if (freeMB < SpaceKeeperSettings.getHighWaterMB()) {
					ArchiveLogMessage log = new ArchiveLogMessage(new Action("SpaceKeeper"), "high water");
					log.addWarn("free space of " + dir + " is " + freeMB + " MB, below the high water mark of "
							+ SpaceKeeperSettings.getHighWaterMB() + " MB");
					log.log();
				}
			}
		}
	}
}

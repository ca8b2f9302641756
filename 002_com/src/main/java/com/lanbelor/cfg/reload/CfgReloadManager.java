/*
 * Keeps running-mode listeners in the order they registered and calls cfgReload on each in turn
 * while holding the instance lock.
 */
package com.lanbelor.cfg.reload;

import com.melvitro.archive.config.runningmode.DcmSrvRunningMode;

import java.util.ArrayList;

/**
 * Tells the registered listeners that the configuration was reloaded.
 */
public class CfgReloadManager {

	private static final CfgReloadManager instance = new CfgReloadManager();

	private final ArrayList<DcmSrvRunningMode> listeners = new ArrayList<DcmSrvRunningMode>();

	public static CfgReloadManager instance() {
		return instance;
	}

	public synchronized void addListener(DcmSrvRunningMode listener) {
		listeners.add(listener);
	}

	/**
	 * An exception from one listener ends the loop, so the listeners after it are not told.
	 */
	public synchronized void cfgReload() throws Exception {
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).cfgReload();
	}
}

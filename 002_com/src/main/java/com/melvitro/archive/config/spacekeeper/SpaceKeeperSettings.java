package com.melvitro.archive.config.spacekeeper;

import com.lanbelor.configuration.Configuration;

/**
 * The space keeper's water marks (node SpaceKeeper/General): the free megabytes below which it
 * warns (high water) and to which it cleans (low water).
 */
public class SpaceKeeperSettings {

	private static int highWaterMB;
	private static int lowWaterMB;

	public static void loadCfg(Configuration cfg) throws Exception {
		highWaterMB = cfg.getIntValue("SpaceKeeper", "General", "HighWaterMB");
		lowWaterMB = cfg.getIntValue("SpaceKeeper", "General", "LowWaterMB");
	}

	public static int getHighWaterMB() { return highWaterMB; }
	public static int getLowWaterMB() { return lowWaterMB; }
}

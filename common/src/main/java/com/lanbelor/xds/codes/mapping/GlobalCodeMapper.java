package com.lanbelor.xds.codes.mapping;

import java.io.File;

/**
 * Where the product's configuration lies: the configuration folder, named by the system property
 * spiritCfgDir (default "spiritCfg").
 */
public class GlobalCodeMapper {

	private static final GlobalCodeMapper instance = new GlobalCodeMapper();

	public static GlobalCodeMapper instance() {
		return instance;
	}

	public File getCfgDir() {
		return new File(System.getProperty("spiritCfgDir", "spiritCfg"));
	}
}

package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.access.CodeObject;

import java.io.File;

/**
 * A service of a configuration: its key and its folder of configuration files, given in the
 * configuration relative to the configuration folder.
 */
public class SusiServiceImpl implements CodeObject {

	private String key;
	private String cfgName;
	private File cfgDir;

	public void init(String key, String cfgName, File cfgDir) {
		this.key = key;
		this.cfgName = cfgName;
		this.cfgDir = cfgDir;
	}

	public String cfgKey() {
		return key;
	}

	public String buildCfgHierarchyInfo() {
		return cfgName + "/" + key + " (" + getClass().getName() + ", files in " + cfgDir + ")";
	}

	/** @return the folder or file of the service's configuration files */
	public File cfgFileCore(String dir) {
		return new File(cfgDir, dir);
	}
}

package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.net.URL;

/**
 * The files of the proxy settings: a path is taken relative to the configuration folder (system
 * property spiritCfgDir, default spiritCfg) unless it is absolute.
 */
public class ProxyCodeMapper {

	private static final ProxyCodeMapper instance = new ProxyCodeMapper();

	public static ProxyCodeMapper instance() {
		return instance;
	}

	public URL getPropFile(String path) throws Exception {
		File f = new File(path);
		if (!f.isAbsolute())
			f = new File(System.getProperty("spiritCfgDir", "spiritCfg"), path);
		return f.toURI().toURL();
	}
}

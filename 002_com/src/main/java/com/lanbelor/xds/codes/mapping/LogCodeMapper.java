package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.util.HashMap;

/**
 * The Log code maps of the archive, read from LogCodeMapper.properties in the configuration
 * folder (system property spiritCfgDir, default spiritCfg) as CODEMAP.KEY=VALUE.
 */
public class LogCodeMapper {

	private static LogCodeMapper instance;

	private HashMap<String, CodeMap> codeMaps = new HashMap<String, CodeMap>();

	public static synchronized LogCodeMapper instance() throws Exception {
		if (instance == null) {
			instance = new LogCodeMapper();
			instance.reloadCM();
		}
		return instance;
	}

	public synchronized void reloadCM() throws Exception {
		codeMaps = CodeMap.readCodeMaps(new File(System.getProperty("spiritCfgDir", "spiritCfg"), "LogCodeMapper.properties"));
	}

	/** @return the code map, null when there is none of the name */
	public synchronized CodeMap getCodeMap(String name) {
		return codeMaps.get(name);
	}
}

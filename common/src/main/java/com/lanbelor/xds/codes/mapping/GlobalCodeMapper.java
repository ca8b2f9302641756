package com.lanbelor.xds.codes.mapping;

import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import java.io.File;
import java.util.HashMap;

/**
 * The product's general code maps, read from GlobalCodeMapper.properties in the configuration
 * folder (system property spiritCfgDir, default spiritCfg) as CODEMAP.KEY=VALUE.
 */
public class GlobalCodeMapper {

	public static final String FILE_NAME = "GlobalCodeMapper.properties";

	private static GlobalCodeMapper instance;

	private HashMap<String, CodeMap> codeMaps;

	private GlobalCodeMapper() throws Exception {
		codeMaps = CodeMap.readCodeMaps(new File(getCfgDir(), FILE_NAME));
	}

	public static synchronized GlobalCodeMapper instance() throws Exception {
		if (instance == null)
			instance = new GlobalCodeMapper();
		return instance;
	}

	public static GlobalCodeMapper getCodeMapper() throws Exception {
		return instance();
	}

	/** Reads the code maps again. */
	public static synchronized void reloadCodeMapper() throws Exception {
		instance = new GlobalCodeMapper();
	}

	/** @return the code map, null when there is none of the name */
	public synchronized CodeMap getCodeMap(String name) {
		return codeMaps.get(name);
	}

	/**
	 * @return the codes of the code map of the name as a scheme set, null when there is none
	 */
	public static SchemeSetSystem getSchemeSetSystem(String name) throws Exception {
		final CodeMap map = instance().getCodeMap(name);
		if (map == null)
			return null;
		return new SchemeSetSystem() {
			public CodeItem getCI(String code) {
				return map.getCodeItem(code);
			}
		};
	}

	public File getCfgDir() {
		return new File(System.getProperty("spiritCfgDir", "spiritCfg"));
	}
}

package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.util.HashMap;

/**
 * The HL7 code maps of the archive, read from HL7CodeMapper.properties in the configuration
 * folder (system property spiritCfgDir, default spiritCfg) as CODEMAP.KEY=VALUE.
 */
public class HL7CodeMapper {

	private static HL7CodeMapper instance;

	private HashMap<String, CodeMap> codeMaps = new HashMap<String, CodeMap>();

	public static synchronized HL7CodeMapper instance() throws Exception {
		if (instance == null) {
			instance = new HL7CodeMapper();
			instance.reloadCM();
		}
		return instance;
	}

	public synchronized void reloadCM() throws Exception {
		codeMaps = CodeMap.readCodeMaps(new File(System.getProperty("spiritCfgDir", "spiritCfg"), "HL7CodeMapper.properties"));
	}

	/** @return the code maps by name */
	public synchronized HL7CodeMapper getMapper() {
		return this;
	}

	/** @return the code map, null when there is none of the name */
	public synchronized CodeMap getCodeMap(String name) {
		return codeMaps.get(name);
	}
}

package com.lanbelor.adapter.mapping.mdmss;

import com.lanbelor.adapter.util.CfgFolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the MDM-XDS mappings: each file NAME.properties in the folder mdmXdsMapping of the
 * configuration folder (-DspiritCfgDir, default spiritCfg) is the mapping NAME.
 */
public class MdmXdsMappingReader {

	private static HashMap<String, MdmToXdsMapCfg> mappings = new HashMap<String, MdmToXdsMapCfg>();

	public static synchronized void readAllMdmXdsmappings() throws Exception {
		HashMap<String, MdmToXdsMapCfg> map = new HashMap<String, MdmToXdsMapCfg>();
		for (Map.Entry<String, Properties> e : CfgFolder.read("mdmXdsMapping").entrySet())
			map.put(e.getKey(), new MdmToXdsMapCfg(e.getKey(), e.getValue()));
		mappings = map;
	}

	public static synchronized void clear() {
		mappings = new HashMap<String, MdmToXdsMapCfg>();
	}

	public static synchronized MdmToXdsMapCfg getMappingCfg(String name) {
		return name == null ? null : mappings.get(name);
	}
}

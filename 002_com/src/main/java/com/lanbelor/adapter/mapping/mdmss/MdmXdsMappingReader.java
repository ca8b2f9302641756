package com.lanbelor.adapter.mapping.mdmss;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the MDM-XDS mappings: each file NAME.properties in the folder mdmXdsMapping of the
 * configuration folder (-DspiritCfgDir, default spiritCfg) is the mapping NAME.
 */
public class MdmXdsMappingReader {

	private static HashMap<String, MdmToXdsMapCfg> mappings = new HashMap<String, MdmToXdsMapCfg>();

	public static synchronized void readAllMdmXdsmappings() throws Exception {
		HashMap<String, MdmToXdsMapCfg> map = new HashMap<String, MdmToXdsMapCfg>();
		File[] files = new File(System.getProperty("spiritCfgDir", "spiritCfg"), "mdmXdsMapping").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (!name.endsWith(".properties"))
				continue;
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(files[i]);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			name = name.substring(0, name.length() - ".properties".length());
			map.put(name, new MdmToXdsMapCfg(name, p));
		}
		mappings = map;
	}

	public static synchronized void clear() {
		mappings = new HashMap<String, MdmToXdsMapCfg>();
	}

	public static synchronized MdmToXdsMapCfg getMappingCfg(String name) {
		return name == null ? null : mappings.get(name);
	}
}

package com.lanbelor.adapter.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * A folder of the configuration folder (system property spiritCfgDir, default spiritCfg) whose
 * files NAME.properties are settings named NAME.
 */
public class CfgFolder {

	/**
	 * @return the settings of the folder by name; none when it is missing
	 */
	public static HashMap<String, Properties> read(String folder) throws Exception {
		HashMap<String, Properties> map = new HashMap<String, Properties>();
		File[] files = new File(System.getProperty("spiritCfgDir", "spiritCfg"), folder).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (!name.endsWith(".properties"))
				continue;
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(files[i])) {
				p.load(in);
			}
			map.put(name.substring(0, name.length() - ".properties".length()), p);
		}
		return map;
	}
}

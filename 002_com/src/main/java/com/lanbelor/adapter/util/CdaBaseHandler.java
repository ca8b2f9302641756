package com.lanbelor.adapter.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * The application map of the CDA adapters: which application handles the documents of a type,
 * from CdaApplicationMap.properties in the configuration folder (-DspiritCfgDir, default
 * spiritCfg); empty without the file.
 */
public class CdaBaseHandler {

	private static Properties applicationMap = new Properties();

	public static synchronized void reload() throws Exception {
		Properties p = new Properties();
		File file = new File(System.getProperty("spiritCfgDir", "spiritCfg"), "CdaApplicationMap.properties");
		if (file.isFile()) {
			FileInputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		applicationMap = p;
	}

	public static synchronized String getApplication(String documentType) {
		return applicationMap.getProperty(documentType);
	}
}

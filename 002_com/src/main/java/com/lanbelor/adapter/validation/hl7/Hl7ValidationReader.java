package com.lanbelor.adapter.validation.hl7;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the HL7 validations: each file NAME.properties in the folder hl7Validation of the
 * configuration folder (-DspiritCfgDir, default spiritCfg) is the validation NAME.
 */
public class Hl7ValidationReader {

	private static HashMap<String, Hl7ValidationCfg> validations = new HashMap<String, Hl7ValidationCfg>();

	public static synchronized void readAllValidations() throws Exception {
		HashMap<String, Hl7ValidationCfg> map = new HashMap<String, Hl7ValidationCfg>();
		File[] files = new File(System.getProperty("spiritCfgDir", "spiritCfg"), "hl7Validation").listFiles();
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
			map.put(name, new Hl7ValidationCfg(name, p));
		}
		validations = map;
	}

	public static synchronized void clear() {
		validations = new HashMap<String, Hl7ValidationCfg>();
	}

	public static synchronized Hl7ValidationCfg getValidationCfg(String name) {
		return name == null ? null : validations.get(name);
	}
}

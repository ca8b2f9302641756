package com.lanbelor.adapter.validation.hl7;

import com.lanbelor.adapter.util.CfgFolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the HL7 validations: each file NAME.properties in the folder hl7Validation of the
 * configuration folder (-DspiritCfgDir, default spiritCfg) is the validation NAME.
 */
public class Hl7ValidationReader {

	private static HashMap<String, Hl7ValidationCfg> validations = new HashMap<String, Hl7ValidationCfg>();

	public static synchronized void readAllValidations() throws Exception {
		HashMap<String, Hl7ValidationCfg> map = new HashMap<String, Hl7ValidationCfg>();
		for (Map.Entry<String, Properties> e : CfgFolder.read("hl7Validation").entrySet())
			map.put(e.getKey(), new Hl7ValidationCfg(e.getKey(), e.getValue()));
		validations = map;
	}

	public static synchronized void clear() {
		validations = new HashMap<String, Hl7ValidationCfg>();
	}

	public static synchronized Hl7ValidationCfg getValidationCfg(String name) {
		return name == null ? null : validations.get(name);
	}
}

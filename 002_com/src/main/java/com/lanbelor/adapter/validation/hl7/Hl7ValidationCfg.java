package com.lanbelor.adapter.validation.hl7;

import java.util.Properties;

/**
 * One validation of HL7 messages: the fields (Terser paths, e.g. PID-3-1) that must hold a value.
 */
public class Hl7ValidationCfg {

	private final String name;
	private final Properties rules;

	public Hl7ValidationCfg(String name, Properties rules) {
		this.name = name;
		this.rules = rules;
	}

	public String getName() { return name; }
	public Properties getRules() { return rules; }
}

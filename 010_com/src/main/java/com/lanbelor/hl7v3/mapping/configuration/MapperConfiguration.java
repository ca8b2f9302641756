package com.lanbelor.hl7v3.mapping.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the v2/v3 mapping, by name: e.g. the OIDs that stand for the sending and receiving
 * applications of v2 messages whose MSH names them only by name.
 */
public class MapperConfiguration {

	private final Map<String, String> values = new HashMap<String, String>();

	public String get(String name, String defaultValue) {
		String value = values.get(name);
		return value == null ? defaultValue : value;
	}

	public void set(String name, String value) {
		values.put(name, value);
	}
}

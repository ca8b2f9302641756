package com.lanbelor.codesystem.define;

import java.util.HashMap;

/**
 * The classes of the code objects of the configurations, by their names.
 */
public class COBClassModel {

	private static final COBClassModel instance = new COBClassModel();

	private final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

	public static COBClassModel instance() {
		return instance;
	}

	public synchronized void addClassDef(String name, Class<?> c, String tag) {
		classes.put(name, c);
	}

	/** @return the class registered under the name, null when there is none */
	public synchronized Class<?> getClassDef(String name) {
		return classes.get(name);
	}
}

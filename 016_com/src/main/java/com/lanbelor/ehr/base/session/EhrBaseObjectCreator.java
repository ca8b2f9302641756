/*
 * An eagerly created singleton factory. Each createServletExecuterRegistry call returns a new,
 * empty registry labelled with the given name.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.plugin.EhrBaseServletExecuterRegistry;

/**
 * Creates the framework's objects.
 */
public class EhrBaseObjectCreator {

	private static final EhrBaseObjectCreator instance = new EhrBaseObjectCreator();

	public static EhrBaseObjectCreator getInstance() {
		return instance;
	}

	public EhrBaseServletExecuterRegistry createServletExecuterRegistry(String name) {
		return new EhrBaseServletExecuterRegistry(name);
	}
}

package com.lanbelor.generalpurpose.utils.id;

import java.util.UUID;

/**
 * Unique identifiers.
 */
public class IDGenerator {

	/**
	 * @param o the object the identifier is for (not part of it)
	 */
	public static String generateGUID(Object o) {
		return UUID.randomUUID().toString();
	}
}

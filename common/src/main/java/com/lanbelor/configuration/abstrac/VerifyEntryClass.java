package com.lanbelor.configuration.abstrac;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * Checks a configuration entry before it is saved; named by the verifyClass of the entry.
 */
public abstract class VerifyEntryClass {

	/**
	 * @return a message on what is wrong, or null when the entry is right
	 */
	public abstract String verify(ConfigEntry configEntry);
}

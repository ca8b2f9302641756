package com.lanbelor.configuration.abstrac;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

import java.io.Serializable;

/**
 * An action that a configuration entry starts (for example a reload).
 */
public abstract class ActionEntryClass implements Serializable {
	private static final long serialVersionUID = -2283402640930542816L;

	/**
	 * @return a message on the result, or null when the action failed
	 */
	public abstract String action(String sessionID, ConfigEntry entry) throws Exception;
}

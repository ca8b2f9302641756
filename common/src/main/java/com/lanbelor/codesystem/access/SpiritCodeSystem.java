package com.lanbelor.codesystem.access;

/**
 * A code system of the product: a configuration or a set of value sets read from the
 * configuration folder.
 */
public interface SpiritCodeSystem {

	/** @return the name of the code system */
	String getName();
}

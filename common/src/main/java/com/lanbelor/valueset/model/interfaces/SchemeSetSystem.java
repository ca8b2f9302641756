package com.lanbelor.valueset.model.interfaces;

/**
 * A code system made of value sets.
 */
public interface SchemeSetSystem {

	/** @return the value set; throws when the code system has none of it */
	SchemeSet schemeSetNN(SchemeSetDefinition def) throws Exception;
}

package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.xds.codes.mapping.CodeItem;

/**
 * A system of coded values: a code map (items by code) or a code system of value sets.
 */
public interface SchemeSetSystem {

	/** @return the item of the code, or null */
	CodeItem getCI(String code);

	/** @return the value set; throws when the code system has none of it */
	SchemeSet schemeSetNN(SchemeSetDefinition def) throws Exception;
}

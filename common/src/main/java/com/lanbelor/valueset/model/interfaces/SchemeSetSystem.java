package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.xds.codes.mapping.CodeItem;

/**
 * A system of coded values.
 */
public interface SchemeSetSystem {

	/** @return the item of the code, or null */
	CodeItem getCI(String code);
}

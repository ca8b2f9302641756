package com.lanbelor.valueset.model.interfaces;

/**
 * A code of a value set.
 */
public interface Code {

	String getCode();

	String getDisplay();

	/** @return the value of the code: its code */
	String getValue();

	String getCodingScheme();

	/** @return the value of the code's attribute, null when it has none */
	String getAttrVal(String attribute);
}

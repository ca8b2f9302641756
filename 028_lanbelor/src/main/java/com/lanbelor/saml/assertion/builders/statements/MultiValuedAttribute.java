/*
 * Wraps a list of attribute values of one type so that the whole list can stand wherever a single
 * GenericAttributeValue is accepted.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

import java.util.LinkedList;

public class MultiValuedAttribute<T extends GenericAttributeValue> implements GenericAttributeValue {
	
	private LinkedList<T> list = new LinkedList<T>();
	
	public MultiValuedAttribute(LinkedList<T> values) {
		// The caller's list replaces the empty default list and is kept as it is, so later edits
		// by the caller show through getAttributesList.
		list = values;
	}

	public LinkedList<T> getAttributesList() {
		return list;
	}
	
	
}

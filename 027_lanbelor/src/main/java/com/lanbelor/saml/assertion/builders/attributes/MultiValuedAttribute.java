/*
 * Groups several values of one GenericAttributeValue subtype into a single value; being a
 * GenericAttributeValue itself, it can be nested.
 */
package com.lanbelor.saml.assertion.builders.attributes;

import java.util.LinkedList;

/**
 * This class encapsulates a list of several values
 * 
 * 
 */
public class MultiValuedAttribute<T extends GenericAttributeValue> implements GenericAttributeValue {

	private LinkedList<T> list = new LinkedList<T>();

	/**
	 * The passed list replaces the default empty one, so getAttributesList returns that same list
	 * object.
	 */
	public MultiValuedAttribute(final LinkedList<T> _list) {

		this.list = _list;
	}

	public LinkedList<T> getAttributesList() {
		return this.list;
	}

}

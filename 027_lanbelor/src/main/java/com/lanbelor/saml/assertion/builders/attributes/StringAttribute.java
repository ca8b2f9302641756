/*
 * Holds one final String reference as a GenericAttributeValue; null is stored and returned
 * unchanged.
 */
package com.lanbelor.saml.assertion.builders.attributes;

/**
 * This class encapsulates a String value
 * 
 * 
 */
public class StringAttribute implements GenericAttributeValue {
	private final String value;

	public StringAttribute(final String _value) {
		this.value = _value;
	}

	public String getValue() {
		return this.value;
	}
}

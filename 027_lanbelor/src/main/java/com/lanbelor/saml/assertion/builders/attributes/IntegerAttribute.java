package com.lanbelor.saml.assertion.builders.attributes;

/**
 * This class encapsulates an integer value
 * 
 * 
 */
public class IntegerAttribute implements GenericAttributeValue {
	/**
	 * A primitive int, so this value can never be null.
	 */
	private final int value;

	public IntegerAttribute(final int _value) {
		this.value = _value;
	}

	public int getValue() {
		return this.value;
	}
}

package com.lanbelor.saml.assertion.builders.attributes;

/**
 * This class encapsulates an uri value
 * 
 * 
 */
public class URIAttribute implements GenericAttributeValue {
	/**
	 * Kept as a plain String; nothing checks that it parses as a URI.
	 */
	private final String value;

	public URIAttribute(final String _value) {
		this.value = _value;
	}

	public String getValue() {
		return this.value;
	}
}

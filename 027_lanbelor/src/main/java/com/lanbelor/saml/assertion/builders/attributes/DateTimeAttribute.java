/*
 * Wraps a single Joda DateTime as a GenericAttributeValue, fixed when the object is constructed.
 */
package com.lanbelor.saml.assertion.builders.attributes;

import org.joda.time.DateTime;

/**
 * This class encapsulates a DateTime value
 * 
 * 
 */
public class DateTimeAttribute implements GenericAttributeValue {
	private final DateTime value;

	/**
	 * A null value is stored as given and later returned by getValue.
	 */
	public DateTimeAttribute(final DateTime _value) {
		this.value = _value;
	}

	public DateTime getValue() {
		return this.value;
	}
}

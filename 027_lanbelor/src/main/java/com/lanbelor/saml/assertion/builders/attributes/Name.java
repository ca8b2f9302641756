package com.lanbelor.saml.assertion.builders.attributes;

/** This encapsulates the name of the attribute */
public class Name {

	private final String name;

	public Name(final String _name) {
		this.name = _name;
	}

	public String getName() {
		return this.name;
	}
}

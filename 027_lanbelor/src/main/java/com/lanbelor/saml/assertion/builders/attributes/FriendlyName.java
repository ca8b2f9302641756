package com.lanbelor.saml.assertion.builders.attributes;

/** This encapsulates the friendly name of the attribute */
public class FriendlyName {

	/**
	 * Holds the string as given; a null value is not rejected.
	 */
	private final String friendlyName;

	public FriendlyName(final String _friendlyName) {
		this.friendlyName = _friendlyName;
	}

	public String getFriendlyName() {
		return this.friendlyName;
	}
}

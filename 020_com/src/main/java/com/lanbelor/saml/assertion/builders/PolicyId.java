/*
 * Holds one XACML policy URI, fixed at construction and returned by getId; SessionContext keeps
 * lists of these as policy references.
 */
package com.lanbelor.saml.assertion.builders;

import java.net.URI;

import org.apache.log4j.Logger;

/**
 * A reference to a XACML policy.
 *
 */
public class PolicyId implements XACMLIdentifiers {

	private static final Logger logger = Logger
			.getLogger(PolicyId.class.getName());

	private final URI id;

	public PolicyId(URI id) {
		this.id = id;
	}

	@Override
	public URI getId() {
		return id;
	}
}

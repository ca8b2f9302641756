/*
 * Holds one XACML policy set URI, fixed at construction and returned by getId; SessionContext
 * keeps these apart from plain policy references.
 */
package com.lanbelor.saml.assertion.builders;

import java.net.URI;

import org.apache.log4j.Logger;

/**
 * A reference to a XACML Policy Set.
 *
 */
public class PolicySetId implements XACMLIdentifiers {

	private static final Logger logger = Logger.getLogger(PolicySetId.class
			.getName());

	private final URI id;

	public PolicySetId(URI id) {
		this.id = id;
	}

	@Override
	public URI getId() {
		return id;
	}
}

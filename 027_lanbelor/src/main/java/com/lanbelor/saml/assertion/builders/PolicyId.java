/*
 * Holds the URI of one XACML policy. PolicyQueryBuilder turns each one into a PolicyIdReference of
 * the policy query.
 */
package com.lanbelor.saml.assertion.builders;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyId implements XACMLIdentifiers{
	
	private static final Logger logger=LogManager.getLogger(PolicyId.class.getName());
	private final URI id;
	
	public PolicyId(URI id) {
		this.id = id;
	}

	/**
	 * 
	 * @return the policy id
	 */
	public URI getId() {
		return id;
	}

}

/*
 * Holds the URI of one XACML policy set. PolicyQueryBuilder turns each one into a
 * PolicySetIdReference of the policy query.
 */
package com.lanbelor.saml.assertion.builders;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicySetId implements XACMLIdentifiers {
	private static final Logger logger=LogManager.getLogger(PolicySetId.class.getName());
	private final URI id;
	public PolicySetId(URI id) {
		this.id = id;
	}
	/**
	 * 
	 * @return the Policy Set Id
	 */
	public URI getId() {
		return id;
	}

}

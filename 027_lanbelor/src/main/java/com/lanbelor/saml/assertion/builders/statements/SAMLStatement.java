package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.signer.GeneralSAMLException;

import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * SAML statement which needs to be built and provided to an {@code Assertion} builder
 */
public interface SAMLStatement {

	/**
	 * Builds the statement from the values set before.
	 */
	default void create() throws GeneralSAMLException {
	}

	default void setSourceSite(String sourceSite) {
	}

	default void setSubjectDNS(String subjectDNS) {
	}

	default void setSubjectIP(String subjectIP) {
	}

	default void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
	}
}

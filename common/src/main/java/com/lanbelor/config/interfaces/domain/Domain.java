package com.lanbelor.config.interfaces.domain;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * A patient identifier domain of a configuration.
 */
public interface Domain extends CodeObject {

	/** The kinds of domains. */
	enum DomainType {
		LG_ID, LOCAL_ID, NATIONAL_ID
	}

	String display();

	/** @return the domain's identifier (assigning authority OID) */
	String domain();

	/** @return the name of its DomainType */
	String domainType();

	String nameSpace();

	String patientIDPrefix();

	String patientIDType();

	/** @return the identifier types the domain assigns */
	String[] types();
}

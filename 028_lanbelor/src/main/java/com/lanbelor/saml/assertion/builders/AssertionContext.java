/*
 * Bootstraps OpenSAML in a static block that runs once, before any constructor, then makes each
 * instance capture the global builder factory and fail fast if it is missing; subclasses get
 * builders through the synchronized accessor.
 */
package com.lanbelor.saml.assertion.builders;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;

public abstract class AssertionContext {
    /* Utility to access the OpenSAML2 XML object builders */
	private XMLObjectBuilderFactory bf;

	/** Class constructor. */
	public AssertionContext() throws com.lanbelor.saml.signer.GeneralSAMLException{
		bf = Configuration.getBuilderFactory();

        if (bf == null) {
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No builder factory available. Did opensaml bootstrap?");
        }

	}

	/**
	 * Thread safe accessor for the builder factory
	 * @return XMLObjectBuilderFactory
	 */
	public synchronized XMLObjectBuilderFactory getOpenSAMLBuilderFactory(){
		return bf;
	}

    static {

        try {
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            e.printStackTrace();
            // A bootstrap failure escapes class initialisation as an unchecked error, so the class
            // cannot be used afterwards rather than handing out a null factory.
            throw new IllegalStateException("Unable to run the OpenSAML bootstrap");
        }
    }
}

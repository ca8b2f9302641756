package com.lanbelor.saml.assertion.builders;

import com.lanbelor.wstrust.WSTrustLib;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
* <p>
* A context for generating a new assertion. 
* </p>
* <p>
* Each SAML assertion generating object must extend the AssertionContext to 
* share XMLObjectBuilderFactory instances and force the bootstrap of the 
* OpenSAML Library.
* </p>
**/
public abstract class AssertionContext{

    // Our local copy of the builder factory. We do this so that we can use
    // the same factory without having to constantly instantiate new objects
    // dynamically.
    private final XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

    // Bootstrap the OpenSAML library before any builder factory is requested.
    static{

        // This runs once, when the class is loaded. The IllegalStateException surfaces as
        // ExceptionInInitializerError, and no subclass can be used after that.
        try {
            WSTrustLib.init();
        } catch (ConfigurationException e) {
            e.printStackTrace();
            throw new IllegalStateException("Unable to run the OpenSAML bootstrap");
        }
    }

    // Ensure the builder factory that was retrieved is valid.
    public AssertionContext() throws GeneralSAMLException{
        // Field initializers run before this body, so bf is already set when it is checked.
        if(bf == null){
            throw new GeneralSAMLException("No builder factory available. Did opensaml bootstrap?");
        }
    }

    /**
    * Get the XMLObject Builder Factory used in all SAML object building operations
    **/
    public synchronized XMLObjectBuilderFactory getOpenSAMLBuilderFactory(){
        return bf;
    }
}

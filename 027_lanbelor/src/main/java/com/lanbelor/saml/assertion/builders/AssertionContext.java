/*
 * Base class that bootstraps OpenSAML once, when the class is first loaded, and gives each
 * instance the global XML object builder factory. Construction fails when no builder factory is
 * registered.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.wstrust.WSTrustLib;

import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;

public abstract class AssertionContext {
    // Builder factory, available once the static block below has bootstrapped OpenSAML
    private final XMLObjectBuilderFactory bf;
    static {
      // A failure is printed and rethrown. Thrown from a static initializer, it reaches callers as
      // an ExceptionInInitializerError, and the class stays unusable afterwards.
      try
        {
          WSTrustLib.init();
        }
      catch (Throwable e)
        {
          e.printStackTrace();
          throw new IllegalStateException("Unable to run the OpenSAML bootstrap");
        }
    }
    
    public AssertionContext() throws GeneralSAMLException 
      {
          bf = XMLObjectProviderRegistrySupport.getBuilderFactory();
          if(bf == null)
            {
              throw new GeneralSAMLException("No builder factory available. Did opensaml bootstrap?");
            }
      }


    public synchronized XMLObjectBuilderFactory  getOpenSAMLBuilderFactory()
    {
        return bf;
    }

}

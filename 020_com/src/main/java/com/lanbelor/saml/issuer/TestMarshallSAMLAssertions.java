/*
 * Calls WSTrustLib.init once before the class's tests run, so the WS-Trust library is initialized
 * for its single test method.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.wstrust.WSTrustLib;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.xml.ConfigurationException;

public class TestMarshallSAMLAssertions {
	
	@BeforeClass
	public static void initialize() throws ConfigurationException {
		WSTrustLib.init();
	}
	
	@Test
	public void test() {
		Assert.fail("Not yet implemented");
	}

}

/*
 * Tests SessionContext.setAuthInstant. A DateTime in the JVM default zone is expected to raise
 * GeneralSAMLException, and the same instant converted to UTC is expected to be accepted.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.signer.GeneralSAMLException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks that the SAML library accepts only UTC authentication instants.
 *
 */
public class SessionContextTest {

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@Test(expected = GeneralSAMLException.class)
	public void testAuthnInstantIsUTC() throws GeneralSAMLException {
		SessionContext sessCtx = new SessionContext();
		sessCtx.setAuthInstant(new DateTime());
	}

	@Test
	public void testAuthnInstantIsUTC2() throws GeneralSAMLException {
		SessionContext sessCtx = new SessionContext();
		// Converting to UTC keeps the instant and changes only its zone.
		sessCtx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
	}

}

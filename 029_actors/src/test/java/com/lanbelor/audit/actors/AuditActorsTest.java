/*
 * Suite that starts a local audit message validator, publishes its URL in the property that
 * TestHelper reads, runs the three listed actor tests against it, and stops it afterwards.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.actors.gazelle.auto.validate.UserAuthenticatedTest;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import stubs.auditvalidator.AuditMessageValidator;

/**
 * Runs the actor message tests against the local validation service.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ ActorStartStopTest.class, TestAuditLogUsed.class, UserAuthenticatedTest.class })
public class AuditActorsTest {

	private static AuditMessageValidator validator;

	@BeforeClass
	public static void startValidator() throws Exception {
		validator = new AuditMessageValidator(0);
		System.setProperty(TestHelper.VALIDATION_URL, validator.getUrl());
		// Creates the folder for generated audit messages before any suite member runs; mkdirs
		// leaves an existing folder alone.
		new File("test/testData/auditGenerated").mkdirs();
	}

	@AfterClass
	public static void stopValidator() {
		validator.stop();
	}
}

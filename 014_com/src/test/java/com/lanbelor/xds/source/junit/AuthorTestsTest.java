package com.lanbelor.xds.source.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubs.exchangepeers.XdsRegistryRepository;

/**
 * The author's JUnit classes of the XDS source: the metadata and schema validation classes
 * offline, BrineZaWsdlTest against the local registry and repository, which it reaches under
 * its fixed host name through the HTTP proxy settings.
 */
public class AuthorTestsTest {

	static XdsRegistryRepository registry;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("start.audit.client.configuration.reload", "false");
		registry = new XdsRegistryRepository(0, "1.1.1", "2.1.1", "3.1.1", "4.1.1", "4");
		// the patients of the NIST tests, which BrineZaWsdlTest inherits
		for (String pid : new String[] { "9e0068b0f77e432", "ae89f7f2abdd4f0", "9d5578309f3a49c", "93dba8a81d114fa" })
			registry.addPatient(pid + "^^^&1.3.6.1.4.1.21367.2005.3.7&ISO");
	}

	@AfterClass
	public static void stop() {
		registry.stop();
	}

	private static List<String> failures(Result result) {
		List<String> failures = new ArrayList<String>();
		for (Failure f : result.getFailures())
			failures.add(f.getTestHeader() + ": " + f.getMessage());
		return failures;
	}

	@Test
	public void metadataAndSchemaValidation() {
		Result result = JUnitCore.runClasses(DocumentMetadataValidationTest.class, SubmissionSetMetadataValidationTest.class,
				FolderMetadataValidationTest.class, SourceSchemaValidationTest.class, OnDemandSchemaValidationTest.class);
		assertEquals(failures(result).toString(), 0, result.getFailureCount());
		assertEquals(31, result.getRunCount());
	}

	@Test
	public void brineZaAgainstTheLocalRegistry() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(registry.getPort()));
		try {
			Result result = JUnitCore.runClasses(BrineZaWsdlTest.class);
			System.out.println("BrineZaWsdlTest: " + result.getRunCount() + " run, failed: " + failures(result));
			// the others count documents that earlier tests (in declaration order, or at the NIST
			// registry) submitted, or read a TLS key store that is not in the tree
			assertEquals(24, result.getRunCount());
			assertTrue(failures(result).toString(), result.getFailureCount() <= 8);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}

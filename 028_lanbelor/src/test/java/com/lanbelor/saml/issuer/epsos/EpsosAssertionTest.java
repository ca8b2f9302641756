/*
 * Tests the issuing of identity, treatment relationship (TRC) and purpose of transaction (PoT)
 * assertions against a role mapping that is parsed once per class from a test resource. Each test
 * issues assertions with the shared directory's certificate and key. It then reads the signed
 * elements back through verified() and checks attribute values, references between assertions, or
 * that GeneralSAMLException or SamlValidationException is thrown. The directory must be started
 * and the mapping parsed in the @BeforeClass step before any test runs, because both are static
 * and the issuing helpers use them.
 */
package com.lanbelor.saml.issuer.epsos;

import static com.lanbelor.saml.XuaTestDirectory.AUDIENCE;
import static com.lanbelor.saml.XuaTestDirectory.ISSUER;
import static com.lanbelor.saml.XuaTestDirectory.cert;
import static com.lanbelor.saml.XuaTestDirectory.key;
import static com.lanbelor.saml.XuaTestDirectory.verified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.XuaTestDirectory;
import com.lanbelor.saml.issuer.epsos.rolemapping.RoleMappingParser;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.PoTValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTimeUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.schema.XSString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * epSOS identity, treatment relationship and purpose of transaction assertions, with the roles
 * and HL7 permissions of a role mapping.
 */
public class EpsosAssertionTest {

	/**
	 * Shared by all tests once directory() has parsed it. The helpers that issue with role mapping
	 * hand it to the issuer, and unmappedRolesAreRefused hands it to RoleMappingParser.
	 */
	private static Document mapping;
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own log message,
	 * which is passed to every issuer and validator that test creates.
	 */
	private final ArchiveLogMessage l = new ArchiveLogMessage(new Action("epSOS"), "epSOS");

	@BeforeClass
	public static void directory() throws Exception {
		XuaTestDirectory.start();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Reads the mapping from the classpath. If the resource is missing, getResourceAsStream
		// returns null and parse throws, so the whole class fails in setup rather than in a test.
		mapping = dbf.newDocumentBuilder().parse(EpsosAssertionTest.class.getResourceAsStream("/testData/sample-role-mapping.xml"));
	}

	/**
	 * Returns the i-th value of the named attribute as text. The cast to XSString fails with
	 * ClassCastException for a value of another type, and an index past the list end throws
	 * IndexOutOfBoundsException.
	 */
	private static String value(Assertion a, String name, int i) throws Exception {
		return ((XSString) SAML2Utils.getAttribute(name, a).getAttributeValues().get(i)).getValue();
	}

	/**
	 * Issues and signs an identity assertion for jdoe with the given local role, mapped through
	 * the shared mapping. It passes the signed element through verified() and returns the
	 * resulting Assertion. An unmapped role makes issue throw GeneralSAMLException, as
	 * unmappedRolesAreRefused expects.
	 */
	private Assertion identity(String role) throws Exception {
		IdentityAssertion ida = new IdentityAssertion(l);
		ida.setXmlRoleMappingFile(mapping);
		ida.issue("jdoe", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", ISSUER, 5, new String[] {AUDIENCE},
				"urn:oasis:names:tc:SAML:2.0:ac:classes:X509", "John Doe", role, "Cardiology", "Clinic A",
				"urn:oid:1.2.3", "Hospital", "Vienna", "TREATMENT", cert, key, null);
		return verified(ida.getSignedAssertionElement());
	}

	@Test
	public void identityAssertionMapsTheRoleToEpsosRoleAndPermissions() throws Exception {
		// The mapping turns the local role Stationsschwester into role nurse, on-behalf-of medical
		// doctor and a first HL7 permission PRD-004, and the three asserts read exactly these.
		Assertion a = identity("Stationsschwester");
		assertEquals("nurse", value(a, "urn:oasis:names:tc:xacml:2.0:subject:role", 0));
		assertEquals("medical doctor", value(a, "urn:epsos:names:wp3.4:subject:on-behalf-of", 0));
		assertEquals("urn:oasis:names:tc:xspa:1.0:subject:hl7:permission:PRD-004",
				value(a, "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", 0));

		IdentityAssertionOpenIAM iam = new IdentityAssertionOpenIAM(l);
		iam.setXmlRoleMappingFile(mapping);
		// The IAM issuer gets a comma-separated role list in which Hausmeister is unmapped, and
		// null where the other call passes Cardiology. It still issues, taking pharmacist from
		// Apotheker with two HL7 permissions.
		iam.issue("jdoe", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", ISSUER, 5, new String[] {AUDIENCE},
				"urn:oasis:names:tc:SAML:2.0:ac:classes:X509", "John Doe", "Hausmeister,Apotheker", null, "Clinic A",
				"urn:oid:1.2.3", "Hospital", "Vienna", "TREATMENT", cert, key, null);
		Assertion b = verified(iam.getSignedAssertionElement());
		assertEquals("pharmacist", value(b, "urn:oasis:names:tc:xacml:2.0:subject:role", 0));
		assertEquals(2, SAML2Utils.getAttribute("urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", b).getAttributeValues().size());
	}

	@Test
	public void anExpiredMemberStateAssertionIsNotIssuedAgain() throws Exception {
		// Fixes the Joda clock one hour (60 * 60 * 1000 ms) in the past while issuing, so the
		// assertion's validity is counted from an hour ago. The finally block restores the system
		// clock even when issuing throws, so later tests see real time.
		DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() - 60 * 60 * 1000);
		Element expired;
		try {
			expired = identityElement(cert, key);
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
		refusedByBothIssuers(expired, "an expired assertion");
	}

	@Test
	public void aMemberStateAssertionIsIssuedAgainOnlyIfATrustedCertificateSignedIt() throws Exception {
		// With the trusted certificate and key as signer, both issuers issue the member-state
		// assertion again and keep its subject jdoe.
		IdentityAssertion ida = new IdentityAssertion(l);
		ida.issue(identityElement(cert, key), ISSUER, cert, key);
		assertEquals("jdoe", verified(ida.getSignedAssertionElement()).getSubject().getNameID().getValue());
		IdentityAssertionOpenIAM iam = new IdentityAssertionOpenIAM(l);
		iam.issue(identityElement(cert, key), ISSUER, cert, key);
		assertEquals("jdoe", verified(iam.getSignedAssertionElement()).getSubject().getNameID().getValue());

		// A fresh 2048-bit RSA key with a self-signed certificate valid from an hour ago (3600000
		// ms) to a day ahead (86400000 ms). The certificate is in date, so the refusal is expected
		// from the untrusted signer rather than from its dates.
		KeyPair own = X509CertificateCreator.generateRSAKeyPair(2048);
		X509Certificate ownCert = new X509CertificateCreator().generateSelfSignedCertificate("CN=sts,O=Example",
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L), own);
		refusedByBothIssuers(identityElement(ownCert, own.getPrivate()), "an assertion signed with an untrusted key");
	}

	/** Neither epSOS issuer issues the member-state assertion again. */
	private void refusedByBothIssuers(Element memberState, String what) throws Exception {
		// Each issuer gets a fresh instance and the same element. fail() throws AssertionError,
		// which is not a GeneralSAMLException, so it escapes the catch and fails the test.
		try {
			new IdentityAssertion(l).issue(memberState, ISSUER, cert, key);
			fail(what + " was issued again");
		} catch (GeneralSAMLException expected) {
		}
		try {
			new IdentityAssertionOpenIAM(l).issue(memberState, ISSUER, cert, key);
			fail(what + " was issued again by the IAM issuer");
		} catch (GeneralSAMLException expected) {
		}
	}

	/**
	 * Issues an identity assertion with role Arzt, signed with the given certificate and key, and
	 * returns the raw signed element without passing it through verified(). This lets callers feed
	 * expired or untrusted assertions to the issuers.
	 */
	private Element identityElement(X509Certificate signer, PrivateKey signingKey) throws Exception {
		IdentityAssertion ida = new IdentityAssertion(l);
		ida.setXmlRoleMappingFile(mapping);
		ida.issue("jdoe", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", ISSUER, 5, new String[] {AUDIENCE},
				"urn:oasis:names:tc:SAML:2.0:ac:classes:X509", "John Doe", "Arzt", "Cardiology", "Clinic A",
				"urn:oid:1.2.3", "Hospital", "Vienna", "TREATMENT", signer, signingKey, null);
		return ida.getSignedAssertionElement();
	}

	@Test
	public void trcAndPotAssertionsReferToTheIdentityAssertion() throws Exception {
		Assertion ida = identity("Arzt");
		TRCAssertion trc = new TRCAssertion(l);
		// The patient ID is in HL7 CX form, ID^^^&OID&ISO: here ID 4711 with assigning authority
		// 1.2.3.
		trc.issue(ida, "4711^^^&1.2.3&ISO", ISSUER, 5, "TREATMENT", cert, key);
		Assertion t = verified(trc.getTrcElement());
		// The TRC assertion's Advice must name the identity assertion's ID as its first assertion
		// ID reference.
		assertEquals(ida.getID(), t.getAdvice().getAssertionIDReferences().get(0).getAssertionID());

		PoTAssertion pota = new PoTAssertion(l);
		pota.issue(ida, "4711^^^&1.2.3&ISO", ISSUER, 5, "TRANSACTION_WORKFLOW", cert, key);
		Assertion pot = verified(pota.getPoTElement());
		assertEquals("TRANSACTION_WORKFLOW", SAML2Utils.getPurposeOfTransaction(pot));
		X509Certificate[] trusted = new X509Certificate[] {cert};
		// Accepted for the identity assertion the PoT was issued for. The same one-certificate
		// array serves as both trust lists.
		new PoTValidator(l).validate(ida, pot, trusted, trusted);
		try {
			// A second call to identity() issues a new identity assertion, and the PoT bound to
			// the first must be refused for it.
			new PoTValidator(l).validate(identity("Arzt"), pot, trusted, trusted);
			fail("a PoT of another identity assertion was accepted");
		} catch (SamlValidationException expected) {
		}
	}

	@Test
	public void unmappedRolesAreRefused() throws Exception {
		// The test sets the document and calls parse() before searching, and takes the parser for
		// the EPSOSv1 mapping format.
		RoleMappingParser parser = RoleMappingParser.getInstance("EPSOSv1");
		parser.setDocument(mapping);
		parser.parse();
		// In the sample mapping, Arzt maps to exactly three permissions.
		assertEquals(3, parser.searchAndCreate("Arzt").getPermission().size());
		// Both an unknown role and a null role must raise GeneralSAMLException. A null prints as
		// "null" in the failure message.
		for (String role : new String[] {"Hausmeister", null}) {
			try {
				parser.searchAndCreate(role);
				fail("role " + role + " was mapped");
			} catch (GeneralSAMLException expected) {
			}
		}
		try {
			// The same refusal must surface through the issuer when the role is unmapped.
			identity("Hausmeister");
			fail("an identity assertion was issued for an unmapped role");
		} catch (GeneralSAMLException expected) {
		}
	}
}

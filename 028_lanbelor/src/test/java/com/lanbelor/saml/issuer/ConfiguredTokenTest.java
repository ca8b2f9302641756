/*
 * Issues NHIN, XUA++ and two ELGA tokens and verifies each signature against the directory's
 * certificate. None of these calls passes an issuer, an audience or a lifetime. Even so,
 * assertConfigured expects the values that XuaTestDirectory.start stored: issuer, audience, a
 * five-minute lifetime, and the role and purpose codes from its snomed files. Each test then
 * checks what is specific to its token type.
 */
package com.lanbelor.saml.issuer;

import static com.lanbelor.saml.XuaTestDirectory.AUDIENCE;
import static com.lanbelor.saml.XuaTestDirectory.ISSUER;
import static com.lanbelor.saml.XuaTestDirectory.cert;
import static com.lanbelor.saml.XuaTestDirectory.verified;
import static org.junit.Assert.assertEquals;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.XuaTestDirectory;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;

/**
 * NHIN, XUA++ and ELGA tokens, issued with the issuer, key and flags of the directory.
 */
public class ConfiguredTokenTest {

	/**
	 * A fresh log message for each test instance, handed to every issuer.
	 */
	private final ArchiveLogMessage l = new ArchiveLogMessage(new Action("Issue"), "Issue");

	@BeforeClass
	public static void directory() throws Exception {
		XuaTestDirectory.start();
	}

	/**
	 * Expects a lifetime of 5 minutes, that is 300000 ms. The role "doctor" must come back as code
	 * 112247003, and the purpose TREATMENT as code TREATMENT.
	 */
	private static void assertConfigured(Assertion a) throws Exception {
		assertEquals(ISSUER, a.getIssuer().getValue());
		assertEquals(AUDIENCE, a.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
		assertEquals(5 * 60000L, SAML2Utils.getExpiresDateTime(a).getMillis() - SAML2Utils.getCreatedDateTime(a).getMillis());
		assertEquals("112247003", code(a, "urn:oasis:names:tc:xacml:2.0:subject:role"));
		assertEquals("TREATMENT", code(a, "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse"));
	}

	/** The code of the HL7 coded value of the attribute, beside its plain XSPA value */
	private static String code(Assertion a, String name) {
		// Only the first attribute statement is searched.
		for (Attribute att : a.getAttributeStatements().get(0).getAttributes()) {
			// Attributes whose first value is not an XSAny are skipped, so a same-named plain XSPA
			// value does not stop the search before the coded one.
			if (att.getName().equals(name) && att.getAttributeValues().get(0) instanceof XSAny) {
				// Reads code from the DOM of the first child element inside the value.
				return ((XSAny) att.getAttributeValues().get(0)).getUnknownXMLObjects().get(0).getDOM().getAttribute("code");
			}
		}
		// Null when no coded value is found, which makes the caller's assertEquals fail.
		return null;
	}

	@Test
	public void nhinTokenIsBoundToTheHolderOfKey() throws Exception {
		// The patient id argument must come back as the resource id, and cert is passed where the
		// token binds its holder.
		Assertion a = verified(new NHIN_TokenIssuer(l).issueNHIN("CN=Jane Sample", "Jane Sample", "doctor", "Clinic A",
				"urn:oid:1.2.3", "TREATMENT", "urn:oid:1.2.3.4.5", "4711^^^&1.2.3&ISO", cert, "https://127.0.0.1/xcpd", "Execute"));
		assertConfigured(a);
		assertEquals("4711^^^&1.2.3&ISO", SAML2Utils.getResourceID(a));
		// The home community argument must appear as the text of the first attribute value in the
		// first evidence assertion of the authorization decision statement.
		assertEquals("urn:oid:1.2.3.4.5", a.getAuthzDecisionStatements().get(0).getEvidence().getAssertions().get(0)
				.getAttributeStatements().get(0).getAttributes().get(0).getAttributeValues().get(0).getDOM().getTextContent());
	}

	@Test
	public void xuaPlusPlusTokenCarriesPatientAndConsent() throws Exception {
		Assertion a = verified(new XUA_PLUSPLUS_TokenIssuer(l).issue("jdoe", "John Doe", "doctor", "Clinic A", "urn:oid:1.2.3",
				"TREATMENT", "urn:oid:1.2.3.4.5", "urn:oid:1.2.3.4.6", "4711^^^&1.2.3&ISO"));
		assertConfigured(a);
		assertEquals("4711^^^&1.2.3&ISO", SAML2Utils.getResourceID(a));
		// Exactly one authorization decision statement is expected.
		assertEquals(1, a.getAuthzDecisionStatements().size());
	}

	@Test
	public void elgaTokensAddTheIssuingAuthorityAndAreSignedWithSha256() throws Exception {
		// Both ELGA issuers get identical arguments and must pass identical checks; the last
		// argument is the issuing authority.
		for (Assertion a : new Assertion[] {
				verified(new ELGAIdATokenIssuer(l).issue("jdoe", "John Doe", "doctor", "Clinic A", "urn:oid:1.2.3",
						"TREATMENT", "urn:oid:1.2.3.4.5", "urn:oid:1.2.3.4.6", "4711^^^&1.2.3&ISO", "1.2.40.0.34")),
				verified(new ELGAIdATokenIssuer_ONLY_STS(l).issue("jdoe", "John Doe", "doctor", "Clinic A", "urn:oid:1.2.3",
						"TREATMENT", "urn:oid:1.2.3.4.5", "urn:oid:1.2.3.4.6", "4711^^^&1.2.3&ISO", "1.2.40.0.34"))}) {
			assertConfigured(a);
			assertEquals("1.2.40.0.34", ((XSString) SAML2Utils.getAttribute("urn:elga:bes:2013:OIDIssuingAuthority", a)
					.getAttributeValues().get(0)).getValue());
			// The signature must use the RSA with SHA-256 algorithm URI.
			assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", a.getSignature().getSignatureAlgorithm());
		}
	}
}

/*
 * Calls four token issuers directly and reads the main fields of each token back through
 * SAML2Utils. The issuer, audience and five-minute lifetime are given explicitly, and the test
 * certificate and key are given where an issuer takes them. Each signature is verified against
 * XuaTestDirectory.cert. The directory is started first because cert and key are only set there.
 * The XSPA, delegation and C2S issuers return nothing from issue, so their signed element is
 * fetched through a getter afterwards.
 */
package com.lanbelor.saml.issuer;

import static com.lanbelor.saml.XuaTestDirectory.AUDIENCE;
import static com.lanbelor.saml.XuaTestDirectory.ISSUER;
import static com.lanbelor.saml.XuaTestDirectory.cert;
import static com.lanbelor.saml.XuaTestDirectory.key;
import static com.lanbelor.saml.XuaTestDirectory.verified;
import static org.junit.Assert.assertEquals;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.XuaTestDirectory;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;

/**
 * Signed XUA, XSPA, delegation and C2S tokens.
 */
public class SignedTokenTest {

	/**
	 * A fresh log message for each test instance, handed to every issuer.
	 */
	private final ArchiveLogMessage l = new ArchiveLogMessage(new Action("Issue"), "Issue");

	@BeforeClass
	public static void directory() throws Exception {
		XuaTestDirectory.start();
	}

	@Test
	public void xuaTokenIsSignedForTheAudience() throws Exception {
		// A lifetime of 5 comes back as 300000 ms between created and expires.
		Assertion a = verified(new XUASignedTokenIssuer(l).createXUAToken(ISSUER, "jdoe", null, null, 5, cert, key,
				new String[] {AUDIENCE}));
		assertEquals(ISSUER, a.getIssuer().getValue());
		assertEquals("jdoe", SAML2Utils.getSubjectValue(a.getSubject()));
		assertEquals(AUDIENCE, a.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
		assertEquals(5 * 60000L, SAML2Utils.getExpiresDateTime(a).getMillis() - SAML2Utils.getCreatedDateTime(a).getMillis());
	}

	@Test
	public void xspaTokenCarriesTheXspaAttributes() throws Exception {
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(l);
		issuer.issue(ISSUER, "jdoe", 5, new String[] {AUDIENCE}, "John Doe", "doctor", "Clinic A", "urn:oid:1.2.3",
				"TREATMENT", cert, key);
		// getSignedElement is called only after issue has run.
		Assertion a = verified(issuer.getSignedElement());
		assertEquals("John Doe", SAML2Utils.getXSPASubject(a));
		assertEquals("Clinic A", SAML2Utils.getOrganization(a));
		assertEquals("urn:oid:1.2.3", SAML2Utils.getOrganizationID(a));
		assertEquals("doctor", SAML2Utils.getRole(a));
		assertEquals("TREATMENT", SAML2Utils.getPurposeOfUse(a));
	}

	@Test
	public void delegationTokenNamesTheDelegateAndThePatient() throws Exception {
		DelegateTokenIssuer issuer = new DelegateTokenIssuer(l);
		// The DateTime passed is the current time.
		issuer.issue(5, "urn:oasis:names:tc:SAML:2.0:ac:classes:X509", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
				"John Doe", "jdoe", cert, ISSUER, new String[] {AUDIENCE}, "doctor", "Clinic A", "urn:oid:1.2.3",
				"TREATMENT", cert, key, new DateTime(), "4711^^^&1.2.3&ISO");
		Assertion a = verified(issuer.getAssertionElement());
		// The subject name argument comes back as the delegate's NameID value.
		assertEquals("John Doe", SAML2Utils.getDelegateNameID(a).getNameid().getValue());
		assertEquals("4711^^^&1.2.3&ISO", SAML2Utils.getResourceID(a));
	}

	@Test
	public void c2sTokenNamesTheRecipientNpi() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// The parser is namespace aware so the Users element keeps its mapping namespace; the
		// single row maps user jdoe at Clinic A to an NPI.
		Document npis = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(("<Users xmlns='urn:tiani-spirit:2014:npi-mapping'>"
				+ "<UserItem username='jdoe' organization='Clinic A' npi='1234567893'/></Users>").getBytes("UTF-8")));
		C2SAssertionIssuer issuer = new C2SAssertionIssuer(l);
		// No certificate or key is passed to this issuer, yet its output must still verify against
		// cert.
		issuer.issue(ISSUER, "jdoe", 5, new String[] {AUDIENCE}, "John Doe", "doctor", "Clinic A", "urn:oid:1.2.3",
				"TREATMENT", npis);
		Assertion a = verified(issuer.getSignedElement());
		// The recipient subject must be the NPI the mapping gives for jdoe.
		assertEquals("1234567893", SAML2Utils.getRecipientSubject(a));
	}
}

/*
 * Tests DefaultSAMLAssertionValidator with XUA tokens issued by XUASignedTokenIssuer. A fresh
 * token from the trusted issuer must pass validate and the audience check. A token that has been
 * changed after signing, has expired, names an unknown issuer, or is checked against another
 * certificate must be rejected with a SamlValidationException whose message contains the expected
 * phrase. Because assertRejected matches on message text, changing a validator message breaks
 * these tests.
 */
package com.lanbelor.saml.validators;

import static com.lanbelor.saml.XuaTestDirectory.AUDIENCE;
import static com.lanbelor.saml.XuaTestDirectory.ISSUER;
import static com.lanbelor.saml.XuaTestDirectory.cert;
import static com.lanbelor.saml.XuaTestDirectory.key;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.XuaTestDirectory;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * Validation of an assertion: schema, specification, dates, audience, signature and trusted
 * issuer.
 */
public class AssertionValidationTest {

	private final ArchiveLogMessage l = new ArchiveLogMessage(new Action("Validate"), "Validate");

	@BeforeClass
	public static void directory() throws Exception {
		XuaTestDirectory.start();
	}

	/**
	 * Issues a token for jdoe signed with the directory certificate and key, restricted to the
	 * test audience. minutes is the validity passed to the issuer; the tests use 0 with a short
	 * sleep to get an expired token.
	 */
	private Element token(String issuer, int minutes) throws Exception {
		return new XUASignedTokenIssuer(l).createXUAToken(issuer, "jdoe", null, null, minutes, cert, key,
				new String[] {AUDIENCE});
	}

	/**
	 * An accepted token reaches fail(), whose AssertionError the catch does not take. A rejection
	 * must carry the expected phrase, and the actual message is used as the failure text when it
	 * does not.
	 */
	private void assertRejected(Element token, X509Certificate[] trusted, String why) throws Exception {
		try {
			new DefaultSAMLAssertionValidator(l).validate(token, trusted);
			fail("accepted although " + why);
		} catch (SamlValidationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(why));
		}
	}

	@Test
	public void validTokenOfATrustedIssuerIsAccepted() throws Exception {
		Element token = token(ISSUER, 5);
		DefaultSAMLAssertionValidator validator = new DefaultSAMLAssertionValidator(l);
		validator.validate(token, new X509Certificate[] {cert});
		validator.checkAudienceRestrictionIsIn((Assertion) SAML2Utils.fromElement(token), AUDIENCE);
	}

	@Test
	public void tamperedExpiredOrUntrustedTokensAreRejected() throws Exception {
		Element tampered = token(ISSUER, 5);
		// Changes the NameID after signing, so the signed content no longer matches its digest.
		tampered.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).setTextContent("admin");
		assertRejected(tampered, new X509Certificate[] {cert}, "Signature did not validate");

		Element expired = token(ISSUER, 0);
		// Validity 0 plus a 5 ms sleep puts the current time past the token's end.
		Thread.sleep(5);
		assertRejected(expired, new X509Certificate[] {cert}, "expired");

		// Signed with the trusted key, but the issuer name is not in the trusted list.
		assertRejected(token("urn:example:other-sts", 5), new X509Certificate[] {cert}, "not found in the trusted list");

		// The trusted list holds only an unrelated self-signed certificate, valid an hour either
		// side of now, so the signer's certificate cannot be found.
		KeyPair other = X509CertificateCreator.generateRSAKeyPair(2048);
		X509Certificate otherCert = new X509CertificateCreator().generateSelfSignedCertificate("CN=other",
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 3600000L), other);
		assertRejected(token(ISSUER, 5), new X509Certificate[] {otherCert}, "Unable to find the certificate");

		try {
			// The audience check compares against the given value. A token restricted to AUDIENCE
			// is refused for any other audience, and the message names the audience asked for.
			new DefaultSAMLAssertionValidator(l).checkAudienceRestrictionIsIn(
					(Assertion) SAML2Utils.fromElement(token(ISSUER, 5)), "urn:example:elsewhere");
			fail("accepted for another audience");
		} catch (SamlValidationException expected) {
			assertTrue(expected.getMessage().contains("urn:example:elsewhere"));
		}
	}
}

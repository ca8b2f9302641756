/*
 * Checks revocation through CRLValidator, using certificates from a stub certificate authority
 * that serves its CRL over HTTP. Class setup creates two authorities and one shared RSA key pair,
 * and sets the CRL force-check property. It also points the JVM trust store properties at a
 * temporary PKCS12 file that trusts only the first authority, and teardown clears every property
 * it set. Each test issues certificates with a chosen distribution point, revokes some, then sets
 * each one on the validator and asks checkValidity.
 */
package com.lanbelor.security.certificate.crl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.stubs.security.CertificateAuthorityPeer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRLValidator fetches the CRL from the certificate's distribution point, a local HTTP server.
 */
public class CRLValidatorTest {

	private static CertificateAuthorityPeer ca;
	private static CertificateAuthorityPeer other;
	private static KeyPair keys;
	private final CRLValidator validator = CRLValidator.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		ca = new CertificateAuthorityPeer("CN=CRL Test CA");
		other = new CertificateAuthorityPeer("CN=Other CA");
		// Every certificate issued below shares this public key; they differ only by subject,
		// distribution point and revocation.
		keys = X509CertificateCreator.generateRSAKeyPair(2048);
		System.setProperty("spirit.crl.forceCheck", "true");
		// the CA is trusted
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", ca.getCertificate());
		// The javax.net.ssl properties name a path, so the store is written to a temp file, and
		// deleteOnExit removes it when the JVM ends.
		File store = File.createTempFile("cacerts", ".p12");
		store.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(store)) {
			trusted.store(out, "changeit".toCharArray());
		}
		// These are set only after the file is stored, since they name the file, its password and
		// its type.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@AfterClass
	public static void stop() {
		ca.stop();
		other.stop();
		System.clearProperty("spirit.crl.forceCheck");
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	/**
	 * checkValidity takes no argument, so the certificate is always set before asking.
	 */
	private boolean check(X509Certificate cert) throws Exception {
		validator.setCertificateToCheck(cert);
		return validator.checkValidity();
	}

	@Test
	public void revokedAndNotRevoked() throws Exception {
		X509Certificate good = ca.issue("CN=good", keys.getPublic(), null, ca.getCrlUrl());
		X509Certificate revoked = ca.issue("CN=revoked", keys.getPublic(), null, ca.getCrlUrl());
		ca.revoke(revoked);

		// The distribution points read from good must be exactly the authority's one CRL URL, as a
		// one-element list.
		assertEquals(Arrays.asList(ca.getCrlUrl()), validator.getDistributionPointEndpoint(good));
		assertTrue(check(good));
		assertFalse(check(revoked));
		// After the check fails, the validator's cache entry for revoked must report false through
		// gestStatus.
		assertFalse(validator.getCacheFor(revoked).gestStatus());

		// a distribution point that answers with another CA's list
		X509Certificate misdirected = ca.issue("CN=misdirected", keys.getPublic(), null, other.getCrlUrl());
		ca.revoke(misdirected);
		try {
			check(misdirected);
			fail("a list that the certificate's issuer did not sign was taken");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void onlyHttpDistributionPointsAreAsked() throws Exception {
		// The only distribution point is an LDAP URL, so this certificate passes although revoked:
		// only HTTP points are expected to be asked.
		X509Certificate ldapOnly = ca.issue("CN=ldap", keys.getPublic(), null, "ldap://127.0.0.1/cn=crl");
		ca.revoke(ldapOnly);
		assertTrue(check(ldapOnly));
		// With no distribution point the endpoint list is empty and the check passes.
		X509Certificate none = ca.issue("CN=none", keys.getPublic(), null, null);
		assertTrue(validator.getDistributionPointEndpoint(none).isEmpty());
		assertTrue(check(none));
	}
}

/*
 * Exercises OCSPClient against the OCSP responder of a stub certificate authority, counting how
 * many requests reach it. Before each test, force sets the force-check property, empties the
 * client's cache and clears its configured URL, so each test starts from the same client state.
 * The tests cover good and revoked answers, caching, an answer about another authority's
 * certificate, a configured URL for certificates without AIA, and a run with force-check unset.
 */
package com.lanbelor.security.certificate.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.stubs.security.CertificateAuthorityPeer;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OCSPClient asks a local OCSP responder, which answers from its certificate authority's
 * records.
 */
public class OCSPClientResponderTest {

	private static CertificateAuthorityPeer ca;
	private static CertificateAuthorityPeer otherCa;
	private static KeyPair keys;
	/**
	 * force resets this client's cache and URL before every test, so an earlier answer or URL
	 * doesn't carry over.
	 */
	private final OCSPClient client = OCSPClient.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		ca = new CertificateAuthorityPeer("CN=OCSP Test CA");
		otherCa = new CertificateAuthorityPeer("CN=Other Test CA");
		keys = X509CertificateCreator.generateRSAKeyPair(2048);
	}

	@AfterClass
	public static void stop() {
		ca.stop();
		otherCa.stop();
		System.clearProperty("spirit.ocsp.forceCheck");
	}

	@Before
	public void force() {
		System.setProperty("spirit.ocsp.forceCheck", "true");
		client.invalidateCache();
		client.setUrl(null);
	}

	/**
	 * The issuer is set together with the certificate because the request names both;
	 * checkValidity then takes no argument.
	 */
	private boolean check(X509Certificate cert, X509Certificate issuer) throws Exception {
		client.setIssuer(issuer);
		client.setCertificateToCheck(cert);
		return client.checkValidity();
	}

	@Test
	public void goodAndRevokedComeFromTheResponder() throws Exception {
		X509Certificate good = ca.issue("CN=good", keys.getPublic(), ca.getOcspUrl(), null);
		X509Certificate revoked = ca.issue("CN=revoked", keys.getPublic(), ca.getOcspUrl(), null);
		ca.revoke(revoked);

		assertTrue(check(good, ca.getCertificate()));
		assertFalse(check(revoked, ca.getCertificate()));
	}

	@Test
	public void answerIsCachedUntilInvalidated() throws Exception {
		X509Certificate good = ca.issue("CN=cached", keys.getPublic(), ca.getOcspUrl(), null);
		assertTrue(check(good, ca.getCertificate()));
		// asked is read after the first check, so only later requests count. The second check must
		// come from the cache (count unchanged), and the one after invalidateCache must reach the
		// responder again (asked + 1).
		int asked = ca.getOcspRequests();
		assertTrue(check(good, ca.getCertificate()));
		assertEquals(asked, ca.getOcspRequests());
		client.invalidateCache();
		assertTrue(check(good, ca.getCertificate()));
		assertEquals(asked + 1, ca.getOcspRequests());
	}

	@Test
	public void answerOfAnotherCertificateAuthorityIsNotGood() throws Exception {
		// issued by another CA, but its AIA names this responder, which neither knows the
		// certificate nor signs as its issuer
		X509Certificate foreign = otherCa.issue("CN=foreign", keys.getPublic(), ca.getOcspUrl(), null);
		// The request does reach ca's responder (count + 1), yet the answer must not count as good
		// for a certificate issued by otherCa.
		int asked = ca.getOcspRequests();
		assertFalse(check(foreign, otherCa.getCertificate()));
		assertEquals(asked + 1, ca.getOcspRequests());
	}

	@Test
	public void configuredUrlServesCertificatesWithoutAia() throws Exception {
		X509Certificate noAia = ca.issue("CN=no aia", keys.getPublic(), null, null);
		// setUrl gives a responder for a certificate that names none; force clears it again before
		// the next test.
		client.setUrl(ca.getOcspUrl());
		assertTrue(check(noAia, ca.getCertificate()));
	}

	@Test
	public void withoutForceCheckNothingIsAsked() throws Exception {
		// The property is cleared only here, and force sets it again before the next test. Even a
		// revoked certificate then passes, and the responder's count stays the same.
		System.clearProperty("spirit.ocsp.forceCheck");
		X509Certificate revoked = ca.issue("CN=unchecked", keys.getPublic(), ca.getOcspUrl(), null);
		ca.revoke(revoked);
		int asked = ca.getOcspRequests();
		assertTrue(check(revoked, ca.getCertificate()));
		assertEquals(asked, ca.getOcspRequests());
	}
}

/*
 * Runs DENEncryption round trips. A document is digested once, encrypted for a password, for a
 * symmetric key with extra bytes and for an RSA certificate, then decrypted, and verifyDigest must
 * return the original bytes. refused decrypts with a wrong secret and expects DENException. A
 * second test edits the digested bytes and expects verifyDigest to throw.
 */
package com.lanbelor.security.cryptographie.den;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.lanbelor.security.certificate.X509CertificateCreator;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

/**
 * A digested DEN document encrypted for a password, a certificate and a symmetric key opens
 * for that secret only, and a changed content fails the digest check.
 */
public class DENEncryptionTest {

	private static final byte[] DOCUMENT = "<report>findings</report>".getBytes();
	private final DENEncryption den = new DENEncryption();

	/**
	 * keyAndData holds the secret, then the encrypted data; password picks the String overload,
	 * decoding the secret with the platform charset, over the byte-array one.
	 */
	private void refused(byte[][] keyAndData, boolean password) {
		try {
			if (password) den.decrypt(new String(keyAndData[0]), keyAndData[1]);
			else den.decrypt(keyAndData[0], keyAndData[1]);
			fail("a wrong secret must not open the document");
		} catch (DENException expected) {
		}
	}

	@Test
	public void documentOpensForItsSecretOnly() throws Exception {
		byte[] digested = den.digest(DOCUMENT);

		byte[] forPassword = den.encrypt(digested, "1246");
		assertArrayEquals(DOCUMENT, den.verifyDigest(den.decrypt("1246", forPassword)));
		refused(new byte[][] { "1247".getBytes(), forPassword }, true);

		byte[] key = new byte[24];
		key[0] = 2;
		byte[] forKey = den.encrypt(digested, key, new byte[] { 1, 2, 3, 4, 5 });
		assertArrayEquals(DOCUMENT, den.verifyDigest(den.decrypt(key, forKey)));
		refused(new byte[][] { new byte[24], forKey }, false);

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
		X509Certificate cert = new X509CertificateCreator().generateSelfSignedCertificate("CN=DEN receiver", new Date(), new Date(System.currentTimeMillis() + 60000), kp);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The private key sits under alias 1 with password pw in an in-memory PKCS12 store;
		// decrypt is given store, alias and password to reach the key matching the certificate
		// used for encryption.
		ks.setKeyEntry("1", kp.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
		assertArrayEquals(DOCUMENT, den.verifyDigest(den.decrypt(den.encrypt(digested, cert), ks, "1", "pw")));
	}

	@Test(expected = DENException.class)
	public void changedContentFailsTheDigest() throws Exception {
		byte[] digested = den.digest(DOCUMENT);
		// ISO-8859-1 maps each byte to one char and back, so only the replaced text changes; both
		// words have eight characters, so the length stays the same.
		byte[] changed = new String(digested, "ISO-8859-1").replace("findings", "fixed up").getBytes("ISO-8859-1");
		den.verifyDigest(changed);
	}
}

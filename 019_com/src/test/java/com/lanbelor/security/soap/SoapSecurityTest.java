/*
 * Round-trips WS-Security features through SoapSecurity on a small SOAP 1.2 order envelope. One
 * instance adds a body signature, username token, timestamp, SAML assertion or body encryption,
 * and a fresh instance verifies the header and exposes what it found. A self-signed RSA
 * certificate made once per class serves as signer, encryption target and verification
 * certificate. Refusal cases expect SoapSecurityException from verifySecurityHeader: a tampered
 * body, a foreign certificate, no security header and a wrong password. Each test parses its own
 * envelope.
 */
package com.lanbelor.security.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.security.certificate.X509CertificateCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.WSConstants;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WS-Security on SOAP 1.2 envelopes with SoapSecurity: what one instance adds, a second one,
 * as the receiver, verifies.
 */
public class SoapSecurityTest {

	/**
	 * The one Item element holds book, which the signing test changes and the encryption test
	 * searches for.
	 */
	private static final String ENVELOPE = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Header/><env:Body>"
			+ "<m:Order xmlns:m=\"urn:test:order\"><m:Item>book</m:Item></m:Order></env:Body></env:Envelope>";
	private static KeyPair keys;
	private static X509Certificate cert;

	@BeforeClass
	public static void keys() throws Exception {
		keys = X509CertificateCreator.generateRSAKeyPair(2048);
		// Validity starts a minute in the past, so a small clock difference doesn't make the
		// certificate not yet valid, and ends an hour ahead.
		cert = new X509CertificateCreator().generateSelfSignedCertificate("C=AT/O=Example Org/CN=Soap Security Test",
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), keys);
	}

	/**
	 * Namespace awareness is needed because the tests look elements up with
	 * getElementsByTagNameNS, which matches nothing in a document parsed without it.
	 */
	private static Document envelope() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(ENVELOPE.getBytes("UTF-8")));
	}

	/**
	 * Serializes the whole document with an identity transformer so that tests can search its
	 * text.
	 */
	private static String text(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString("UTF-8");
	}

	/**
	 * Sets a password only on callbacks for the identifier testuser; callbacks for any other
	 * identifier are left without one.
	 */
	private static CallbackHandler passwords(final String password) {
		return new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) {
				for (Callback c : callbacks) {
					if (c instanceof WSPasswordCallback && "testuser".equals(((WSPasswordCallback) c).getIdentifier())) {
						((WSPasswordCallback) c).setPassword(password);
					}
				}
			}
		};
	}

	/**
	 * A new SoapSecurity is used for each refusal check.
	 */
	private static void refused(Document env, X509Certificate with) {
		try {
			new SoapSecurity().verifySecurityHeader(env, with);
			fail("verification must fail");
		} catch (SoapSecurityException expected) {
		}
	}

	@Test
	public void signedBodyVerifiesAndTamperedOrForeignFails() throws Exception {
		Document signed = new SoapSecurity().signBody(envelope(), cert, keys.getPrivate());
		SoapSecurity receiver = new SoapSecurity();
		// Each verification and the tampering step work on SoapSecurity.workaround(signed), not on
		// signed itself. The signature result must then report the very certificate the envelope
		// was signed with.
		receiver.verifySecurityHeader(SoapSecurity.workaround(signed), cert);
		assertEquals(cert, receiver.getSignatureResult().get(0).getX509Certificate());

		Document tampered = SoapSecurity.workaround(signed);
		// Changing the Item text after signing must make verification fail.
		tampered.getElementsByTagNameNS("urn:test:order", "Item").item(0).setTextContent("car");
		refused(tampered, cert);

		// other is made over a fresh key pair, so it can't match the signature made with keys.
		X509Certificate other = new X509CertificateCreator().generateSelfSignedCertificate("CN=other",
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), X509CertificateCreator.generateRSAKeyPair(2048));
		refused(SoapSecurity.workaround(signed), other);
	}

	@Test
	public void envelopeWithoutSecurityHeaderFails() throws Exception {
		// This envelope has only an empty Header, and verification must refuse it rather than pass
		// it.
		refused(envelope(), cert);
	}

	@Test
	public void usernameTokenPlainAndDigest() throws Exception {
		Document plain = new SoapSecurity().addUsernameTokenPlain(envelope(), "testuser", "test-password");
		Element password = (Element) plain.getElementsByTagNameNS(WSConstants.WSSE_NS, "Password").item(0);
		// The PasswordText type means the password travels in clear; the receiver's callback
		// supplies the expected value.
		assertEquals(WSConstants.PASSWORD_TEXT, password.getAttribute("Type"));
		SoapSecurity receiver = new SoapSecurity();
		receiver.setCallback(passwords("test-password"));
		receiver.verifySecurityHeader(plain, cert);
		assertEquals("testuser", receiver.getUsernameTokenResult().getName());
		assertEquals("test-password", receiver.getUsernameTokenResult().getPassword());

		Document digest = new SoapSecurity().addUsernameTokenDigest(envelope(), "testuser", "test-password");
		password = (Element) digest.getElementsByTagNameNS(WSConstants.WSSE_NS, "Password").item(0);
		assertEquals(WSConstants.PASSWORD_DIGEST, password.getAttribute("Type"));
		// With the digest type the serialized envelope must not contain the password itself.
		assertFalse(text(digest).contains("test-password"));
		receiver = new SoapSecurity();
		receiver.setCallback(passwords("test-password"));
		receiver.verifySecurityHeader(digest, cert);
		assertEquals("testuser", receiver.getUsernameTokenResult().getName());

		// The callback answers another password, so the digest the receiver computes doesn't match
		// and verification must throw.
		SoapSecurity wrong = new SoapSecurity();
		wrong.setCallback(passwords("another-password"));
		try {
			wrong.verifySecurityHeader(new SoapSecurity().addUsernameTokenDigest(envelope(), "testuser", "test-password"), cert);
			fail("a wrong password must fail");
		} catch (SoapSecurityException expected) {
		}
	}

	@Test
	public void timestampIsReadBack() throws Exception {
		Document env = new SoapSecurity().addTimestamp(envelope(), 60);
		SoapSecurity receiver = new SoapSecurity();
		receiver.verifySecurityHeader(env, cert);
		TimestampResult ts = receiver.getTimestampResult();
		// The 60 passed to addTimestamp is in seconds: Expires minus Created is 60 × 1000 = 60000
		// ms.
		assertEquals(60000, ts.getExpires().getMillis() - ts.getCreated().getMillis());
	}

	@Test
	public void usernameTokenJoinsTheTimestampsHeader() throws Exception {
		Document env = new SoapSecurity().addTimestamp(envelope(), 60);
		env = new SoapSecurity().addUsernameTokenPlain(env, "testuser", "test-password");
		// Adding the username token to an envelope that already holds a timestamp must join the
		// existing Security header rather than add a second one.
		assertEquals(1, env.getElementsByTagNameNS(WSConstants.WSSE_NS, "Security").getLength());
		SoapSecurity receiver = new SoapSecurity();
		receiver.setCallback(passwords("test-password"));
		receiver.verifySecurityHeader(env, cert);
		assertEquals("testuser", receiver.getUsernameTokenResult().getName());
		assertEquals(60000, receiver.getTimestampResult().getExpires().getMillis() - receiver.getTimestampResult().getCreated().getMillis());
	}

	@Test
	public void samlAssertionIsCarriedInTheHeader() throws Exception {
		// OpenSAML must be bootstrapped before Configuration.getBuilderFactory hands out builders
		// for SAML types.
		DefaultBootstrap.bootstrap();
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		Assertion assertion = (Assertion) bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME).buildObject(Assertion.DEFAULT_ELEMENT_NAME);
		// The ID and NameID set here are what the receiver must read back below.
		assertion.setID("_a1b2c3");
		Subject subject = (Subject) bf.getBuilder(Subject.DEFAULT_ELEMENT_NAME).buildObject(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameId = (NameID) bf.getBuilder(NameID.DEFAULT_ELEMENT_NAME).buildObject(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue("jdoe");
		subject.setNameID(nameId);
		assertion.setSubject(subject);

		Document env = new SoapSecurity().addSamlToken(envelope(), assertion);
		SoapSecurity receiver = new SoapSecurity();
		receiver.verifySecurityHeader(env, cert);
		// Exactly one assertion must come out of the verified envelope, carrying the ID and NameID
		// set above.
		List<Element> found = receiver.getSAML2Assertions(env);
		assertEquals(1, found.size());
		assertEquals("_a1b2c3", found.get(0).getAttribute("ID"));
		assertEquals("jdoe", found.get(0).getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent());
	}

	@Test
	public void encryptedBodyIsReadByTheKeyHolderOnly() throws Exception {
		Document env = new SoapSecurity().encryptSoapBody(envelope(), cert);
		// After encryption, the Item text no longer appears in the serialized envelope.
		assertFalse(text(env).contains("book"));

		SoapSecurity receiver = new SoapSecurity();
		// The private key matching cert lets the receiver decrypt; the envelope from
		// getEncryptionResults holds the Item element again.
		receiver.setPrivateKeyForDecryption(keys.getPrivate());
		receiver.verifySecurityHeader(env, cert);
		assertTrue(text(receiver.getEncryptionResults().getEnvelope()).contains(">book<"));
	}
}

/*
 * Adds WS-Security elements to SOAP envelopes held as DOM documents, and checks them, using WSS4J.
 * The adding methods cover timestamps, username tokens, SAML assertions, certificate tokens,
 * signatures, encryption and signature confirmations; each one works on the passed document in
 * place and returns it, so calls can be chained on one envelope. Certificates and keys are wrapped
 * in a FakeCrypto per call rather than read from a keystore. verifySecurityHeader runs the WSS4J
 * engine and stores results per action in instance fields, which the getters then hand out and
 * which throw when nothing was recorded. The static helpers convert between SAAJ SOAPMessage
 * objects and DOM documents.
 */
package com.lanbelor.security.soap;

import com.lanbelor.security.soap.wsse11.saml.processor.LocalSAMLTokenProcessor;
import com.lanbelor.security.utilities.MicroCacheReplayCache;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.cache.ReplayCache;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.principal.UsernameTokenPrincipal;
import org.apache.wss4j.dom.SOAPConstants;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDataRef;
import org.apache.wss4j.dom.WSSConfig;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.apache.wss4j.dom.bsp.BSPEnforcer;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.message.WSSecDKSign;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecSignatureConfirmation;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.apache.wss4j.dom.message.token.Timestamp;
import org.apache.wss4j.dom.message.token.UsernameToken;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.xml.security.utils.Base64;
import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SoapSecurity {

	private static final Object LOCK_1 = new Object() {
	};
	/**
	 * Signature results from every verifySecurityHeader call on this instance; the list is only
	 * appended to, so it grows across calls.
	 */
	private List<SignatureResult> signatureResult = new LinkedList<SignatureResult>();
	/**
	 * Only the timestamp result of the most recent verification; a later verification overwrites
	 * it.
	 */
	private TimestampResult tsResult = null;
	/**
	 * Handler passed to WSS4J during verification; it is replaced with a FakeCallback whenever a
	 * decryption key has been set.
	 */
	private CallbackHandler cbHandler = null;
	private UsernameTokenResult utResult = null;
	private EncryptionResults encryptionResult = null;
	/**
	 * Salt from the latest addUsernameTokenDerivedKey call, returned by getSaltValue.
	 */
	private byte[] salt_value;
	/**
	 * Key derived from the username token in addUsernameToken, consumed by signWithDerivedKey;
	 * null until a derived-key token has been added.
	 */
	private byte[] dKey;
	/**
	 * Decryption key set through setPrivateKeyForDecryption and handed to FakeCrypto at the start
	 * of each verification.
	 */
	private PrivateKey key;
	/**
	 * wsu:Id and XPath of every reference the engine reported; like signatureResult, it
	 * accumulates across verifications.
	 */
	private LinkedList<DataRefContainer> drcList = new LinkedList<DataRefContainer>();

	private static Logger log = Logger.getLogger(SoapSecurity.class);
	/**
	 * The three replay caches are static, so every instance in the process shares them; a nonce,
	 * timestamp or one-time SAML assertion seen by one instance is a replay for all the others.
	 */
	private static ReplayCache noncecache = new MicroCacheReplayCache();
	private static ReplayCache samlcache = new MicroCacheReplayCache();
	private static ReplayCache tscache = new MicroCacheReplayCache();

	/**
	 * Verifies against a single certificate, used both for signature checks and as the decryption
	 * certificate.
	 */
	public void verifySecurityHeader(Document envelope, X509Certificate cert)
			throws SoapSecurityException {

		FakeCrypto fakeCrypto = new FakeCrypto();

		fakeCrypto.setX509Certificate(cert);

		verifySecurityHeader(envelope, fakeCrypto);
	}

	/**
	 * The boolean only separates this overload from the single-certificate one; its value is never
	 * read.
	 */
	public void verifySecurityHeader(Document envelope, X509Certificate certs[],
			boolean placeholder) throws SoapSecurityException {

		FakeCrypto fakeCrypto = new FakeCrypto();

		fakeCrypto.setX509Certificates(certs);

		verifySecurityHeader(envelope, fakeCrypto);

	}

	/**
	 * Runs WSS4J over the Security header with no actor and turns each engine result into a typed
	 * result on this instance. Any action without a branch below ends verification with an
	 * exception, even when earlier results have already been stored.
	 */
	private void verifySecurityHeader(Document envelope, FakeCrypto fakeCrypto)
			throws SoapSecurityException {

		// If the private key was set, then setting it up. Always on the same
		// cert, so no certificate.
		if (this.key != null) {
			// Because this happens on every call, setPrivateKeyForDecryption takes precedence over
			// setCallback: once a key is set, a handler given through setCallback is never used.
			fakeCrypto.setPrivakeKey(this.key);
			this.cbHandler = new FakeCallback();
		}

		try {

			// A fresh configuration per call, so the processor overrides below do not affect other
			// WSSConfig users.
			WSSConfig config = WSSConfig.getNewInstance();
			// SAML 2.0 assertions are matched both by their element QName and by the engine's SAML
			// token key, so either lookup path reaches LocalSAMLTokenProcessor.
			config.setProcessor(new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"),
					LocalSAMLTokenProcessor.class); // override default processor
			config.setProcessor(WSSecurityEngine.SAML_TOKEN, LocalSAMLTokenProcessor.class);
			// override saml2 token

			WSSecurityEngine secEngine = new WSSecurityEngine();

			secEngine.setWssConfig(config);

			RequestData rd = new RequestData();

			// The shared static caches are handed to the engine here, which is what makes replay
			// detection span instances.
			rd.setNonceReplayCache(noncecache);
			rd.setTimestampReplayCache(tscache);
			rd.setSamlOneTimeUseReplayCache(samlcache);
			rd.setCallbackHandler(this.cbHandler);
			// The same FakeCrypto serves verification and decryption, so a certificate set by the
			// public overloads does both jobs.
			rd.setSigVerCrypto(fakeCrypto);
			rd.setDecCrypto(fakeCrypto);
			// the key transport this class encrypts with (RSA 1.5)
			rd.setAllowRSA15KeyTransportAlgorithm(true);
			// Null selects the Security header that has no actor or role attribute, matching the
			// lookup in processSecurityHeader below.
			rd.setActor(null);

			List<WSSecurityEngineResult> results = secEngine.processSecurityHeader(
					WSSecurityUtil.getSecurityHeader(envelope, null), rd);

			// A missing header or one that yields no actions counts as failure, so an unsecured
			// message can never pass.
			if (results == null || results.isEmpty()) {
				throw new SoapSecurityException("No security header found in the soap message");
			}

			for (int i = 0; i < results.size(); i++) {
				WSSecurityEngineResult res = results.get(i);

				// Each engine result is a map; any entry under data-ref-uris holds the WSDataRef
				// list of the parts it signed or decrypted.
				Set<Map.Entry<String, Object>> set = res.entrySet();
				Iterator<Map.Entry<String, Object>> entries = set.iterator();

				while (entries.hasNext()) {
					Map.Entry<String, Object> entry = entries.next();

					if (entry.getKey().equals("data-ref-uris") && entry.getValue() != null) {

						@SuppressWarnings("unchecked")
						ArrayList<WSDataRef> uris = (ArrayList<WSDataRef>) entry.getValue();

						Iterator<WSDataRef> uriIt = uris.iterator();
						while (uriIt.hasNext()) {
							WSDataRef dtRef = uriIt.next();
							DataRefContainer drc = new DataRefContainer();

							drc.setWsuId(dtRef.getWsuId());
							drc.setXpath(dtRef.getXpath());

							this.drcList.add(drc);
						}
					}
				}

				// Every result has to carry an action code; the branches below match it against
				// the WSConstants action values.
				int act = (Integer) res.get(WSSecurityEngineResult.TAG_ACTION);

				// Remains false only for actions without a branch; that case raises the exception
				// at the end of the loop.
				boolean found_result = false;

				// Several signatures produce several results, and each is appended, so
				// getSignatureResult can return more than one.
				if (act == WSConstants.SIGN) {

					SignatureResult s = new SignatureResult();

					s.setPrincipal((Principal) res.get(WSSecurityEngineResult.TAG_PRINCIPAL));
					s.setX509Certificate((X509Certificate) res
							.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE));
					s.setSignatureValue((byte[]) res
							.get(WSSecurityEngineResult.TAG_SIGNATURE_VALUE));
					this.signatureResult.add(s);

					found_result = true;

				}

				if (act == WSConstants.TS) {

					Timestamp ts = (Timestamp) res.get(WSSecurityEngineResult.TAG_TIMESTAMP);

					TimestampResult s = new TimestampResult();

					// Expires is optional in a timestamp and stays null when absent, while Created
					// is wrapped directly.
					s.setExpires(ts.getExpires() == null ? null : new DateTime(ts.getExpires()));
					s.setCreated(new DateTime(ts.getCreated()));
					s.setId(ts.getID());

					this.tsResult = s;

					found_result = true;

				}

				// The token is read again from the document so that the whole UsernameToken can be
				// returned next to the principal's fields.
				if (act == WSConstants.UT) {

					NodeList elementNs = envelope
							.getElementsByTagNameNS(
									"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
									"UsernameToken");

					// item(0) is the first wsse 1.0 UsernameToken in document order, anywhere in
					// the envelope; with several tokens present, that first one becomes the
					// complete token.
					Element wsseUT = (Element) elementNs.item(0);

					UsernameToken tok = new UsernameToken(wsseUT, false, new BSPEnforcer());
					UsernameTokenPrincipal principal = (UsernameTokenPrincipal) res
							.get(WSSecurityEngineResult.TAG_PRINCIPAL);

					UsernameTokenResult s = new UsernameTokenResult();

					s.setName(principal.getName());
					s.setCreatedTime(principal.getCreatedTime());
					s.setNonce(principal.getNonce());
					s.setPassword(principal.getPassword());
					s.setCompleteToken(tok);

					this.utResult = s;

					found_result = true;

				}

				// Only the decrypted document is kept; which parts were decrypted is recorded in
				// drcList from the data-ref-uris entry.
				if (act == WSConstants.ENCR) {

					EncryptionResults s = new EncryptionResults();

					s.setDocument(envelope);

					this.encryptionResult = s;

					found_result = true;

				}

				// Signed SAML, unsigned SAML and binary security tokens are accepted without being
				// stored in a result.
				if (act == WSConstants.ST_SIGNED || act == WSConstants.BST) {
					found_result = true;
				}

				if (act == WSConstants.ST_UNSIGNED) {
					found_result = true;
				}

				// Same as the UT branch, except that no password is copied, because this action
				// stands for a token without one.
				if (act == WSConstants.UT_NOPASSWORD) {
					NodeList elementNs = envelope
							.getElementsByTagNameNS(
									"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
									"UsernameToken");

					Element wsseUT = (Element) elementNs.item(0);

					UsernameToken tok = new UsernameToken(wsseUT, false, new BSPEnforcer());
					UsernameTokenPrincipal principal = (UsernameTokenPrincipal) res
							.get(WSSecurityEngineResult.TAG_PRINCIPAL);

					UsernameTokenResult s = new UsernameTokenResult();

					s.setName(principal.getName());
					s.setCreatedTime(principal.getCreatedTime());
					s.setNonce(principal.getNonce());
					s.setCompleteToken(tok);

					this.utResult = s;

					found_result = true;
				}

				if (!found_result) {
					throw new SoapSecurityException(
							"The security token can't be processed. Some elements can't be processed: "
									+ act);
				}

			}

		} catch (WSSecurityException e) {
			// Engine failures such as bad signatures, replays or expired timestamps all arrive as
			// a SoapSecurityException with the cause attached.
			throw new SoapSecurityException(e);
		}

	}

	/**
	 * Returns the live list, so callers see later verifications and anything they change
	 * themselves.
	 */
	public LinkedList<DataRefContainer> getDataRefUri() {

		return this.drcList;

	}

	/**
	 * Both shortcuts name the part in the SOAP 1.2 envelope namespace; signSoapPart takes the
	 * namespace directly for other envelopes.
	 */
	public Document signHeader(Document envelope, X509Certificate cert, PrivateKey key)
			throws SoapSecurityException {

		return signSoapPart(envelope, cert, key, "Header",
				"http://www.w3.org/2003/05/soap-envelope");

	}

	public Document signBody(Document envelope, X509Certificate cert, PrivateKey key)
			throws SoapSecurityException {

		return signSoapPart(envelope, cert, key, "Body", "http://www.w3.org/2003/05/soap-envelope");

	}

	@Deprecated
	public Document signSoapNHIN1(Document envelope, X509Certificate certificate, PrivateKey key,
			Assertion ass, String element_local_name, String uri_of_the_element)
			throws SoapSecurityException {

		// The checks run before any work is done, so nothing is added to the envelope when they
		// fail.
		if (envelope == null) {
			throw new SoapSecurityException("No envelope passed");
		}

		if (certificate == null || key == null) {
			throw new SoapSecurityException("No signing credentail was found");
		}

		/** Preparing the crypto material */
		FakeCrypto fakeCrypto = new FakeCrypto();

		fakeCrypto.setX509Certificate(certificate);
		fakeCrypto.setPrivakeKey(key);

		/** Preparing the security header */
		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

		WSEncryptionPart part = new WSEncryptionPart(element_local_name, uri_of_the_element,
				"Content");

		parts.add(part);

		// The part list built above is never applied here, so the envelope is returned with no
		// header or signature added.
		return envelope;

	}

	/** Signs the given element, referencing the id of the passed assertion */
	public Document signSoapNHIN(Document envelope, Assertion ass, X509Certificate certificate,
			PrivateKey key, String element_local_name, String uri_of_the_element)
			throws SoapSecurityException {

		// A null assertion fails at getID below, after the Security header already exists in the
		// envelope.
		if (envelope == null) {
			throw new SoapSecurityException("No envelope passed");
		}

		if (certificate == null || key == null) {
			throw new SoapSecurityException("No signing credentail was found");
		}

		/** Preparing the crypto material */
		FakeCrypto fakeCrypto = new FakeCrypto();

		fakeCrypto.setX509Certificate(certificate);
		fakeCrypto.setPrivakeKey(key);

		// Uses WSSecSignature_SPIRIT rather than WSSecSignature so the assertion ID can be set on
		// the signer before build.
		WSSecSignature_SPIRIT signer = new WSSecSignature_SPIRIT();

		signer.setX509Certificate(certificate);

		signer.samlAssertionID = ass.getID();

		signer.setSignatureAlgorithm(WSConstants.RSA_SHA1);
		signer.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);

		/** Preparing the security header */
		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		try {
			wssh.insertSecurityHeader(envelope);
		} catch (WSSecurityException e1) {
			// A header insertion failure comes out here as an IllegalStateException, while
			// signSoapPart wraps the same failure in a SoapSecurityException.
			throw new IllegalStateException(e1);
		}

		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

		WSEncryptionPart part = new WSEncryptionPart(element_local_name, uri_of_the_element,
				"Content");

		parts.add(part);

		signer.setParts(parts);

		try {
			envelope = signer.build(envelope, fakeCrypto, wssh);
		} catch (WSSecurityException e) {
			e.printStackTrace();
			throw new SoapSecurityException(e);
		}

		return envelope;

	}

	/**
	 * Signs one element with RSA-SHA1. The certificate goes into the header as a
	 * BinarySecurityToken that the signature references directly.
	 */
	public Document signSoapPart(Document envelope, X509Certificate certificate, PrivateKey key,
			String element_local_name, String uri_of_the_element) throws SoapSecurityException {

		if (envelope == null) {
			throw new SoapSecurityException("No envelope passed");
		}

		if (certificate == null || key == null) {
			throw new SoapSecurityException("No signing credentail was found");
		}

		/** Preparing the crypto material */
		FakeCrypto fakeCrypto = new FakeCrypto();

		// FakeCrypto needs both halves: the private key to sign, and the certificate for the token
		// and key reference.
		fakeCrypto.setX509Certificate(certificate);
		fakeCrypto.setPrivakeKey(key);

		WSSecSignature signer = new WSSecSignature();

		signer.setX509Certificate(certificate);
		signer.setSignatureAlgorithm(WSConstants.RSA_SHA1);
		signer.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);

		/** Preparing the security header */
		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		try {
			// insertSecurityHeader returns the Security header already present for the same null
			// actor and creates one only otherwise, so a timestamp or token added earlier ends up
			// in the same header as the signature.
			wssh.insertSecurityHeader(envelope);
		} catch (WSSecurityException e1) {
			throw new SoapSecurityException(e1);
		}

		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

		// Argument order is local name, then namespace, which is the reverse of
		// encryptSoapElement's parameters.
		WSEncryptionPart part = new WSEncryptionPart(element_local_name, uri_of_the_element,
				"Content");

		parts.add(part);

		signer.setParts(parts);

		try {
			envelope = signer.build(envelope, fakeCrypto, wssh);
		} catch (WSSecurityException e) {
			e.printStackTrace();
			throw new SoapSecurityException(e);
		}

		return envelope;

	}

	/**
	 * Unlike encryptSoapHeader, this wraps WSSecurityException in SoapSecurityException.
	 */
	public Document encryptSoapBody(Document envelope, X509Certificate cert)
			throws SoapSecurityException {

		try {
			return encryptSoapElement(envelope, "http://www.w3.org/2003/05/soap-envelope", "Body",
					cert);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}

	}

	public Document encryptSoapHeader(Document envelope, X509Certificate cert)
			throws SoapSecurityException, WSSecurityException {

		return encryptSoapElement(envelope, "http://www.w3.org/2003/05/soap-envelope", "Header",
				cert);

	}

	/** Encrypts the content of the given SOAP element */
	public Document encryptSoapElement(Document envelope, String uri_of_the_element,
			String element_local_name, X509Certificate cert) throws SoapSecurityException,
			WSSecurityException {

		// Encrypts one element's content with a fresh AES-128 key and wraps that key for the
		// certificate's public key using RSA 1.5. verifySecurityHeader allows that transport
		// explicitly. The parameter order here is namespace, then local name.
		FakeCrypto fc = new FakeCrypto();
		fc.setX509Certificate(cert);

		WSSecEncrypt encr_builder = new WSSecEncrypt();

		encr_builder.setKeyEnc(WSConstants.KEYTRANSPORT_RSA15);
		encr_builder.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);

		encr_builder.setSymmetricEncAlgorithm(WSConstants.AES_128);

		WSSecHeader secHeader = new WSSecHeader();
		// The header has to exist before the EncryptedKey and references can be placed in it
		// below.
		secHeader.insertSecurityHeader(envelope);

		try {
			// prepare generates the symmetric key and builds the EncryptedKey for the certificate;
			// encryptForRef depends on it having run first.
			encr_builder.prepare(envelope, fc);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}

		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

		WSEncryptionPart part = new WSEncryptionPart(element_local_name, uri_of_the_element,
				"Content");

		parts.add(part);

		Element refs = null;
		try {
			// Encrypts the listed part and returns the ReferenceList that points at the new
			// EncryptedData.
			refs = encr_builder.encryptForRef(null, parts);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}

		// These three calls each add to the front of the header, or append, in this order, so the
		// final order starts with the BinarySecurityToken, then the EncryptedKey that refers to
		// it; the reference list follows it.
		encr_builder.addExternalRefElement(refs, secHeader);
		encr_builder.prependToHeader(secHeader);

		encr_builder.prependBSTElementToHeader(secHeader);

		return envelope;

	}

	/**
	 * The Expires value is Created plus the given seconds; for example, 300 gives a timestamp
	 * valid for five minutes after creation.
	 */
	public Document addTimestamp(Document envelope, int seconds_time_to_live)
			throws SoapSecurityException {

		if (envelope == null) {
			throw new SoapSecurityException("No envelope was passed");
		}

		WSSecTimestamp ts = new WSSecTimestamp();

		ts.setTimeToLive(seconds_time_to_live);

		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		try {
			wssh.insertSecurityHeader(envelope);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}

		// build writes the Timestamp into the header obtained above, reusing an existing one for
		// the same actor.
		ts.build(envelope, wssh);

		return envelope;

	}

	/**
	 * Sends the password as clear text; no salt or iteration count is used.
	 */
	public Document addUsernameTokenPlain(Document envelope, String username, String password)
			throws SoapSecurityException {

		return addUsernameToken(envelope, username, password,
				WSConstants.PASSWORD_TEXT, (byte[]) null, 0);

	}

	/**
	 * Sends a digest of the password, nonce and created time in place of the password.
	 */
	public Document addUsernameTokenDigest(Document envelope, String username, String password)
			throws SoapSecurityException {

		return addUsernameToken(envelope, username, password,
				WSConstants.PASSWORD_DIGEST, (byte[]) null, 0);

	}

	/**
	 * The salt is kept on the instance before the token is built, so getSaltValue works after this
	 * call and the derived key can be rebuilt with generateDerivedKey.
	 */
	public Document addUsernameTokenDerivedKey(Document envelope, String username, String password,
			int iteration) throws SoapSecurityException {

		this.salt_value = SoapSecurity.generateSalt(false);

		return addUsernameToken(envelope, username, password, WSConstants.PASSWORD_DIGEST,
				this.salt_value, iteration);

	}

	/**
	 * Returns 16 bytes, of which only the last 15 are random: the first byte is 0x01 when the salt
	 * is for a MAC and 0x02 otherwise.
	 */
	public static byte[] generateSalt(boolean useForMac) {
		byte[] saltValue = null;

		try {
			saltValue = WSSecurityUtil.generateNonce(16);
		} catch (WSSecurityException ex) {
			throw new IllegalStateException(ex);
		}

		if (useForMac) {
			saltValue[0] = (byte) 0x01;
		} else {
			saltValue[0] = (byte) 0x02;
		}

		return saltValue;
	}

	/**
	 * Adds a username token with the given password type, and derives a key
	 * from it when a salt is passed. The security header is inserted only if
	 * the envelope has none yet.
	 */
	private Document addUsernameToken(Document envelope, String username, String password,
			String type, byte[] saltValue, int iteration) throws SoapSecurityException {

		// Created is added before the derived key is computed, and the nonce is added after it.
		// Only the salt and iteration count are passed to the key derivation.
		WSSecUsernameToken token = new WSSecUsernameToken();

		token.setUserInfo(username, password);

		token.setPasswordType(type);

		token.addCreated();

		if (saltValue != null) {

			// False marks the key as not for MAC use, matching generateSalt(false) in
			// addUsernameTokenDerivedKey, whose salt starts with 0x02.
			token.addDerivedKey(false, saltValue, iteration);

			try {
				// Storing the key here is what allows signWithDerivedKey to run later on the same
				// instance.
				this.dKey = token.getDerivedKey();
			} catch (WSSecurityException e) {
				throw new SoapSecurityException(e);
			}

		}

		token.addNonce();

		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		try {

			SOAPConstants sc = WSSecurityUtil_SPIRIT.getSOAPConstants(envelope.getDocumentElement());

			Element wsseSecurity = WSSecurityUtil_SPIRIT.getSecurityHeader(envelope, null, sc);

			// The lookup only decides whether a debug line is logged; insertSecurityHeader is
			// called in both cases.
			if (wsseSecurity == null) {
				log.debug("No security header found, inserting one");
			}
			wssh.insertSecurityHeader(envelope);

		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}

		token.build(envelope, wssh);

		return envelope;

	}

	/**
	 * Hashes password bytes followed by salt with SHA-1, then re-hashes the digest, for iteration
	 * hashes in total and a 20-byte result. For example, iteration 3 gives
	 * SHA1(SHA1(SHA1(password||salt))). Zero becomes 100, while 1 or any negative count gives a
	 * single hash.
	 */
	public static byte[] generateDerivedKey(byte password[], byte[] salt, int iteration)
			throws NoSuchAlgorithmException {

		if (iteration == 0) {

			iteration = 100;

		}

		// The password comes first and the salt after it; swapping them would change every derived
		// key.
		byte pwSalt[] = new byte[salt.length + password.length];

		System.arraycopy(password, 0, pwSalt, 0, password.length);
		System.arraycopy(salt, 0, pwSalt, password.length, salt.length);

		MessageDigest sha = null;

		try {
			sha = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			log.debug(e);
			throw e;
		}

		byte k[] = sha.digest(pwSalt);

		for (int i = 1; i < iteration; i++) {
			k = sha.digest(k);
		}

		return k;

	}

	public static byte[] generateDerivedKey(String password, byte[] salt, int iteration)
			throws NoSuchAlgorithmException {

		try {
			// The password is encoded as UTF-8 before hashing, so the same string always yields
			// the same bytes.
			return generateDerivedKey(password.getBytes("UTF-8"), salt, iteration);
		} catch (UnsupportedEncodingException e) {
			throw new NoSuchAlgorithmException("Unable to convert password to UTF-8", e);
		}

	}

	/**
	 * Signs the envelope with the key derived from the username token
	 */
	@Deprecated
	public Document signWithDerivedKey(Document envelope) throws SoapSecurityException {

		// Requires a prior addUsernameTokenDerivedKey call on this instance; otherwise dKey is
		// null and this throws. The key is given an empty identifier and signs with HMAC-SHA1.
		if (this.dKey == null) {
			throw new SoapSecurityException("No derived key found");
		}

		WSSecHeader secHeader = new WSSecHeader();

		WSSecDKSign sigBuilder = new WSSecDKSign();

		sigBuilder.setExternalKey(this.dKey, new String());
		sigBuilder.setSignatureAlgorithm(WSConstants.HMAC_SHA1);

		try {
			secHeader.insertSecurityHeader(envelope);
			return sigBuilder.build(envelope, secHeader);
		} catch (Exception e) {
			throw new SoapSecurityException(e);
		}

	}

	public Document addSamlToken(Document envelope, Assertion assertion)
			throws SoapSecurityException {

		WSSecSAML2Token_SPIRIT saml2token = new WSSecSAML2Token_SPIRIT();

		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		try {
			wssh.insertSecurityHeader(envelope);
		} catch (WSSecurityException e) {
			throw new SoapSecurityException(e);
		}

		// The assertion is written into the header found or created just above.
		saml2token.build(envelope, assertion, wssh);

		return envelope;

	}

	/**
	 * Returns the first child element named Security in the WSS 1.0 or 1.1 secext namespace, or
	 * null when none is present. The node-type test runs first, so text nodes never reach the name
	 * checks.
	 */
	private Element checkHeader(NodeList nlChildrenHeader) {

		Element wsseHeader = null;

		for (int j = 0; j < nlChildrenHeader.getLength(); j++) {

			Node item = nlChildrenHeader.item(j);

			log.debug(item.getLocalName() + ":" + item.getNamespaceURI());
			log.debug("Security:"
					+ "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

			if (item.getNodeType() == Node.ELEMENT_NODE
					&& item.getLocalName().equals("Security")
					&& item.getNamespaceURI()
							.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {

				wsseHeader = (Element) item;
				break;

			} else if (item.getNodeType() == Node.ELEMENT_NODE
					&& item.getLocalName().equals("Security")
					&& item.getNamespaceURI().equals(
							"http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd")) {

				wsseHeader = (Element) item;
				break;

			}

		}

		return wsseHeader;

	}

	/**
	 * Only direct SAML 2.0 Assertion children of the Security element count. An empty result is
	 * returned as null, not as an empty list.
	 */
	private List<Element> loopOver(Element wsseHeader) throws SoapSecurityException {

		NodeList nlSecurityChildrenHeader = wsseHeader.getChildNodes();

		int childrenSecurityHeaderSize = nlSecurityChildrenHeader.getLength();

		LinkedList<Element> nl = new LinkedList<Element>();

		for (int i = 0; i < childrenSecurityHeaderSize; i++) {

			Node node = nlSecurityChildrenHeader.item(i);

			log.debug(node.getLocalName());

			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNamespaceURI().equals("urn:oasis:names:tc:SAML:2.0:assertion")
					&& node.getLocalName().equals("Assertion")) {

				nl.add((Element) node);

			}

		}

		if (nl.size() == 0) {
			return null;
		} else {
			return nl;
		}

	}

	/**
	 * Returns null both for a null header and for a header without a Security element.
	 */
	public List<Element> getSAML2Assertions(SOAPHeader header) throws SoapSecurityException {

		if (header == null) {
			return null;
		}

		NodeList nlChildrenHeader = header.getChildNodes();

		Element wsseHeader = this.checkHeader(nlChildrenHeader);

		if (wsseHeader == null) {
			return null;
		}

		return loopOver(wsseHeader);

	}

	public List<Element> getSAML2Assertions(Document envelope) throws SoapSecurityException {

		NodeList header = envelope.getElementsByTagNameNS(
				"http://www.w3.org/2003/05/soap-envelope", "Header");

		// Looks for the SOAP 1.2 Header and falls back to SOAP 1.1. For example, a 1.1 envelope
		// gives 0 matches in the first lookup and 1 in the second, and carries on. Both lookups
		// search the whole document, so zero or two or more Header elements in the same namespace
		// end in the exception.
		if (header.getLength() != 1) {
			header = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/",
					"Header");

			if (header.getLength() != 1) {
				throw new SoapSecurityException(
						"More than 1 header found (or no header found) in the Soap Envelope???");
			}

		}

		NodeList nlChildrenHeader = ((Element) header.item(0)).getChildNodes();

		Element wsseHeader = this.checkHeader(nlChildrenHeader);

		if (wsseHeader == null) {
			return null;
		}

		return loopOver(wsseHeader);

	}

	/**
	 * Throws until a verification has produced a signature; the list is returned live, not copied.
	 */
	public List<SignatureResult> getSignatureResult() {

		if (this.signatureResult.size() == 0) {
			throw new IllegalStateException(
					"No SignatureResult(s) are available for this object");
		}

		return this.signatureResult;

	}

	public TimestampResult getTimestampResult() {

		if (this.tsResult == null) {
			throw new IllegalStateException("No timestamp result are available for this object");
		}

		return this.tsResult;

	}

	/**
	 * A handler set here is ignored for any verification that runs after
	 * setPrivateKeyForDecryption, because that call replaces it.
	 */
	public void setCallback(CallbackHandler cb) {

		if (cb == null) {
			throw new IllegalArgumentException("No callback was provided");
		}

		this.cbHandler = cb;

	}

	public UsernameTokenResult getUsernameTokenResult() {

		if (this.utResult == null) {
			throw new IllegalStateException(
					"No username token result are available for this object");
		}

		return this.utResult;

	}

	public byte[] getSaltValue() throws SoapSecurityException {

		if (this.salt_value == null) {
			throw new SoapSecurityException("No salt value provided");
		}

		return this.salt_value;

	}

	/**
	 * Must be called before verifySecurityHeader to take effect; the key stays set for every later
	 * verification on this instance.
	 */
	public void setPrivateKeyForDecryption(PrivateKey key) {

		if (key == null) {
			throw new IllegalArgumentException("No key passed");
		}

		this.key = key;

	}

	public EncryptionResults getEncryptionResults() throws SoapSecurityException {

		if (this.encryptionResult == null) {
			throw new SoapSecurityException("No Encryption Results found");
		}

		return this.encryptionResult;

	}

	/**
	 * Copies the SOAP part into a new DOM with an identity transform; transform errors come back
	 * as SOAPException.
	 */
	public static Document toDocument(SOAPMessage soapMsg) throws SOAPException {

		Source src = soapMsg.getSOAPPart().getContent();

		TransformerFactory tf = TransformerFactory.newInstance();

		try {

			Transformer transformer = tf.newTransformer();

			DOMResult result = new DOMResult();
			transformer.transform(src, result);

			return (Document) result.getNode();
		} catch (TransformerException e) {
			throw new SOAPException(e);
		}

	}

	/**
	 * Returns a copy of the document parsed anew by the platform's DOM, so that it can be added
	 * to a SAAJ message whatever DOM implementation built it.
	 */
	public static Document workaround(Document doc) throws TransformerException, ParserConfigurationException, SAXException, IOException {

		// Serializing and reparsing with namespace awareness also keeps the namespace-based
		// lookups in this class, such as getElementsByTagNameNS, working on the copy.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));

	}

	public static SOAPMessage toSoap(Document doc) throws SOAPException {

		// Null matches the MimeHeaders overload, not the boolean one, so this path copies the
		// whole document and goes through the synchronized method.
		return SoapSecurity.toSoap(doc, null);

	}

	/**
	 * Builds a new SOAP 1.2 message and copies into it only the children of the document's Body
	 * and Header, so attributes and namespace declarations on the original Envelope are not
	 * carried over.
	 */
	public static SOAPMessage toSoap(Document doc, boolean isMultiPart) throws SOAPException {

		MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
		SOAPMessage message = messageFactory.createMessage();

		// addHeader adds another Content-Type value and does not replace the factory's own.
		if (isMultiPart) {
			message.getMimeHeaders().addHeader("Content-Type", "application/xop+xml");
		}

		Document envDoc = message.getSOAPBody().getOwnerDocument();
		// The SOAP 1.2 namespace is required here; a SOAP 1.1 document has no match and hits the
		// exception below.
		NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body");
		Element body = (Element) nl.item(0);
		if (body == null) {
			throw new SOAPException("Body is null or soap version mismatch");
		}
		NodeList nlBody = body.getChildNodes();
		for (int i = 0; i < nlBody.getLength(); i++) {
			// Nodes from another document have to be imported into the message's document before
			// they can be appended.
			Node imported = envDoc.importNode(nlBody.item(i), true);
			message.getSOAPBody().appendChild(imported);
		}
		nl = doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header");
		Element header = (Element) nl.item(0);
		// A Header is optional; without one, only the body is copied.
		if (header != null) {
			NodeList nlHeader = header.getChildNodes();

			for (int i = 0; i < nlHeader.getLength(); i++) {
				Node imported = envDoc.importNode(nlHeader.item(i), true);
				message.getSOAPHeader().appendChild(imported);
			}
		}

		if (message.saveRequired()) {
			message.saveChanges();
		}

		return message;
	}

	/**
	 * Builds a SOAP 1.2 message from the document, copying the requested mime
	 * headers. Notice the synchronized method.
	 */
	public static synchronized SOAPMessage toSoap(Document doc, MimeHeaders requestMimeHeaders)
			throws SOAPException {

		// Static synchronized, so this method and toSoap11 both lock the SoapSecurity class and
		// never run at the same time. Unlike the boolean overload, the whole document becomes the
		// SOAP part.
		MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
		SOAPMessage message = messageFactory.createMessage();
		DOMSource domSource = new DOMSource(doc);
		message.getSOAPPart().setContent(domSource);

		log.debug("Checking if I need to add mime headers");

		if (requestMimeHeaders != null) {

			log.debug("Now adding the ones requested");

			@SuppressWarnings("unchecked")
			Iterator<MimeHeader> it = requestMimeHeaders.getAllHeaders();

			while (it.hasNext()) {
				MimeHeader mimeItem = it.next();
				// Each copied header value has Multipart/Related lowercased.
				String retValue = mimeItem.getValue().replace("Multipart/Related",
						"multipart/related");
				log.debug("ADDING MIME: " + mimeItem.getName() + ": " + retValue);
				message.getMimeHeaders().addHeader(mimeItem.getName(), retValue);
			}

			// Saving right after the headers are added makes SAAJ recompute its own headers with
			// the copied ones present.
			message.saveChanges();

		}

		if (message.saveRequired()) {
			log.debug("Saving changes");
			message.saveChanges();
		}

		MimeHeaders mh = message.getMimeHeaders();

		// The final Content-Type is lowercased the same way and gets a trailing semicolon. For
		// example, Multipart/Related; type="application/xop+xml" becomes multipart/related;
		// type="application/xop+xml";.
		String content = mh.getHeader("Content-Type")[0].replace("Multipart/Related",
				"multipart/related");
		mh.setHeader("Content-Type", content + ";");

		return message;

	}

	/**
	 * Builds a SOAP 1.1 message from the document, copying the requested mime
	 * headers. Notice the synchronized method.
	 */
	public static synchronized SOAPMessage toSoap11(Document doc, MimeHeaders requestMimeHeaders)
			throws SOAPException {

		// Same steps as the MimeHeaders toSoap, except that a SOAP 1.1 factory builds the message.
		MessageFactory messageFactory = new SOAPMessageFactory1_1Impl();
		SOAPMessage message = messageFactory.createMessage();
		DOMSource domSource = new DOMSource(doc);
		message.getSOAPPart().setContent(domSource);

		log.debug("Checking if I need to add mime headers");

		if (requestMimeHeaders != null) {

			log.debug("Now adding the ones requested");

			@SuppressWarnings("unchecked")
			Iterator<MimeHeader> it = requestMimeHeaders.getAllHeaders();

			while (it.hasNext()) {
				MimeHeader mimeItem = it.next();
				String retValue = mimeItem.getValue().replace("Multipart/Related",
						"multipart/related");
				log.debug("ADDING MIME: " + mimeItem.getName() + ": " + retValue);
				message.getMimeHeaders().addHeader(mimeItem.getName(), retValue);
			}

			message.saveChanges();

		}

		if (message.saveRequired()) {
			log.debug("Saving changes");
			message.saveChanges();
		}

		MimeHeaders mh = message.getMimeHeaders();

		String content = mh.getHeader("Content-Type")[0].replace("Multipart/Related",
				"multipart/related");
		mh.setHeader("Content-Type", content + ";");

		return message;

	}

	/**
	 * Appends a BinarySecurityToken holding the Base64 DER encoding of the certificate at the end
	 * of the Security header, with ValueType and EncodingType given as prefixed wsse values.
	 */
	public Document addBinarySecurityToken(Document newnewEnv, X509Certificate cert)
			throws Exception {

		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);
		wssh.insertSecurityHeader(newnewEnv);

		// New elements have to be created by the document that owns the header so they can be
		// appended to it.
		Document doc = wssh.getSecurityHeader().getOwnerDocument();

		Element bst = doc
				.createElementNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"wsse:BinarySecurityToken");

		bst.setAttribute("ValueType", "wsse:X509v3");
		bst.setAttribute("EncodingType", "wsse:Base64Binary");

		try {
			// Certificate encoding failures are rethrown wrapped in a plain Exception, after the
			// stack trace is printed.
			bst.setTextContent(Base64.encode(cert.getEncoded()));
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}

		wssh.getSecurityHeader().appendChild(bst);

		return newnewEnv;

	}

	/**
	 * Builds a UsernameToken holding only the Username element, with no password, nonce or created
	 * time.
	 */
	public Document addUsernameTokenPlainNoPassword(Document newEnv, String username) {

		WSSecHeader wssh = new WSSecHeader();
		wssh.setMustUnderstand(true);

		try {
			// Header failures here become IllegalStateException, so the method declares no checked
			// exception.
			wssh.insertSecurityHeader(newEnv);
		} catch (WSSecurityException e) {
			throw new IllegalStateException(e);
		}

		Document doc = wssh.getSecurityHeader().getOwnerDocument();

		Element bst = doc
				.createElementNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"wsse:UsernameToken");

		Element value = doc
				.createElementNS(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"wsse:Username");

		value.setTextContent(username);

		bst.appendChild(value);

		wssh.getSecurityHeader().appendChild(bst);

		return newEnv;

	}

	public SOAPMessage addSignatureConfirmationWORKAROUND(SOAPMessage response,
			SOAPMessage request, String xPathQuery, boolean isSoap11) throws SOAPException,
			XPathExpressionException, TransformerException {

		// Both messages become DOM documents first. The rebuilt message is SOAP 1.1 via toSoap11
		// or SOAP 1.2 via toSoap, neither with extra mime headers.
		Document doc = this.addSignatureConfirmationWORKAROUND(toDocument(response),
				toDocument(request), xPathQuery);

		if (isSoap11) {
			return toSoap11(doc, null);
		} else {
			return toSoap(doc);
		}

	}

	/**
	 * Copies the request's signature value into a SignatureConfirmation in the response's Security
	 * header. The response is returned unchanged when the request has no signature value.
	 */
	public Document addSignatureConfirmationWORKAROUND(Document response, Document soapRequest,
			String xPathQuery) throws XPathExpressionException {

		String result = "";

		try {

			// The walk from Envelope to Header, Security, Signature and SignatureValue matches
			// local names only, so elements from any namespace or SOAP version qualify.
			NodeList nl1 = soapRequest.getChildNodes();
			int size = nl1.getLength();

			for (int i = 0; i < size; i++) {

				Node n = nl1.item(i);
				log.debug(n.getLocalName());

				if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("Envelope")) {

					Element envelope = (Element) n;

					NodeList nl1a = envelope.getChildNodes();
					int size1a = nl1a.getLength();

					for (int t = 0; t < size1a; t++) {

						Node n1 = nl1a.item(t);

						if (n1.getNodeType() == Node.ELEMENT_NODE
								&& n1.getLocalName().equals("Header")) {

							Element header = (Element) n1;

							NodeList nl2 = header.getChildNodes();
							int size2 = nl2.getLength();

							for (int j = 0; j < size2; j++) {

								Node n2 = nl2.item(j);

								if (n2.getNodeType() == Node.ELEMENT_NODE
										&& n2.getLocalName().equals("Security")) {

									Element security = (Element) n2;

									NodeList nl3 = security.getChildNodes();
									int size3 = nl3.getLength();

									for (int k = 0; k < size3; k++) {

										Node n3 = nl3.item(k);

										if (n3.getNodeType() == Node.ELEMENT_NODE
												&& n3.getLocalName().equals("Signature")) {

											Element signature = (Element) n3;

											NodeList nl4 = signature.getChildNodes();
											int size4 = nl4.getLength();

											for (int u = 0; u < size4; u++) {

												Node n4 = nl4.item(u);

												if (n4.getNodeType() == Node.ELEMENT_NODE
														&& n4.getLocalName().equals(
																"SignatureValue")) {

													result = ((Element) n4).getTextContent();

													log.debug("Found signature confirmation header: "
															+ result);
													// This break leaves only the innermost loop. When
													// several Signature elements are present, each one
													// overwrites result, and the last in document order
													// wins.
													break;

												}

											}

										}

									}

								}

							}

						}

					}

				}

			}

			if (result.length() > 0) {
				// The text is Base64-decoded because SignatureConfirmation carries the raw
				// signature bytes.
				byte sigValue[] = Base64.decode(result);
				WSSecSignatureConfirmation conf = new WSSecSignatureConfirmation();
				WSSecHeader wssh = new WSSecHeader();
				wssh.setMustUnderstand(true);
				// The header is only inserted once a value has been found, so a request without a
				// signature leaves the response untouched.
				wssh.insertSecurityHeader(response);
				conf.build(response, sigValue, wssh);
			}

		} catch (Throwable e) {
			// Every failure, including decoding and header errors, is rethrown as an
			// XPathExpressionException with the original as its cause.
			e.printStackTrace();
			throw new XPathExpressionException(e);
		}

		return response;
	}

}

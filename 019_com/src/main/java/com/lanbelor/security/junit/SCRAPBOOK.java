/*
 * JUnit tests and helpers for the security classes: hashing a timestamp, building and signing a
 * SOAP 1.1 message with WS-Security headers, validating certificates read from disk, and turning
 * DER keys and certificates into JKS keystore files. createSoapMessage carries the main flow. It
 * builds a message in the migSoapMessage field and converts it to a DOM Document with
 * SoapSecurity. It then adds a timestamp, a username token and an XML signature with WSS4J,
 * converts the result back to a SOAPMessage, and verifies the signature against the self-signed
 * certificate it generated. Log4j is configured once for the class, and no state other than
 * migSoapMessage is kept between steps.
 */
package com.lanbelor.security.junit;

import com.lanbelor.security.certificate.CertificateReader;
import com.lanbelor.security.certificate.CertificateValidator;
import com.lanbelor.security.certificate.CertificateValidator2;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.checksum.SHA;
import com.lanbelor.security.soap.FakeCrypto;
import com.lanbelor.security.soap.SoapSecurity;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SCRAPBOOK {
	/**
	 * Holds the message across the build, sign and reconvert steps of createSoapMessage; it is
	 * replaced by the signed message after toSoap11.
	 */
	private SOAPMessage migSoapMessage;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		BasicConfigurator.configure();
	}

	@Test
	public void aaaa() throws NoSuchAlgorithmException{
		
		// The time in milliseconds becomes its decimal string, e.g. 1234567890123 becomes the 13
		// characters "1234567890123"; those bytes go to sha.encode, and the result is
		// Base64-encoded and printed along with its length.
		long m1 = System.currentTimeMillis();
		System.currentTimeMillis();
		SHA sha = new SHA();
		String pk = Base64.encodeBase64String(sha.encode(String.valueOf(m1).getBytes()));
		System.out.println(pk);
		System.out.println(pk.length());
	}
	
	@Before
	public void setUp() throws Exception {

	}

	@Test
	public void sean() throws Exception {
		// Runs the whole build, sign and verify flow; the test fails only if createSoapMessage
		// throws.
		createSoapMessage();
	}

	public void createSoapMessage() throws Exception {
		// The SAAJ SOAP 1.1 factory fixes the envelope to SOAP 1.1, which matches the later
		// toSoap11 conversion.
		MessageFactory messageFactory = new SOAPMessageFactory1_1Impl();
		try {
			// If creation fails, the error is printed and rethrown.
			migSoapMessage = messageFactory.createMessage();
		} catch (SOAPException e) {
			e.printStackTrace();
			throw e;
		}

		try {
			SOAPEnvelope envelope = migSoapMessage.getSOAPPart().getEnvelope();
			SOAPHeader header = envelope.getHeader();
			// Declaring the wsa prefix on the header lets the Action and MessageID elements below
			// use it.
			header.addNamespaceDeclaration("wsa",
			    "http://www.w3.org/2005/08/addressing");

			//set our Addressing Header
			String AUTH_NS = "http://www.w3.org/2005/08/addressing";
			String AUTH_PREFIX = "wsa";
			
			QName actionQualifiedName = new QName(AUTH_NS,
			    "Action", AUTH_PREFIX);
			SOAPHeaderElement actionElm = migSoapMessage.getSOAPHeader()
			    .addHeaderElement(actionQualifiedName);
			actionElm.setTextContent("MiG");
		
			AUTH_NS = "http://www.w3.org/2005/08/addressing";
			AUTH_PREFIX = "wsa";
			QName messageIdQualifiedName = new QName(AUTH_NS,
			    "MessageID", AUTH_PREFIX);
			SOAPHeaderElement messageIdElm = migSoapMessage.getSOAPHeader()
			    .addHeaderElement(messageIdQualifiedName);
			// A random UUID gives each run a distinct MessageID.
			messageIdElm.setTextContent(UUID.randomUUID().toString());

			// The body's owner document is the same DOM that holds the envelope, so elements
			// created from it can be appended to the body.
			Document envDoc =
					migSoapMessage.getSOAPBody().getOwnerDocument();

			// create a test element
			Element el = envDoc.createElement("JUNIT_TEST");
			el.setTextContent("Ciao");
			// append it to the body
			Node node = el;
			migSoapMessage.getSOAPBody().appendChild(node);

			// saveChanges updates the message after the DOM edits, before it is written to
			// standard output.
			migSoapMessage.saveChanges();

			migSoapMessage.writeTo(System.out);
		} catch (SOAPException e) {
			// A SOAPException in this block is only printed; the signing block below still runs on
			// whatever message was built.
			e.printStackTrace();
		}

		// signing 
		try {

			// converting to document
			Document soapDoc = SoapSecurity.toDocument(migSoapMessage);

			// Add Security Header in the document
			WSSecHeader secHeader = new WSSecHeader();
			// The Security header must exist before the timestamp, username token and signature
			// are built, because each build call receives secHeader and adds its element to it;
			// mustUnderstand tells the receiver to process the header or reject the message.
			secHeader.insertSecurityHeader(soapDoc);
			secHeader.setMustUnderstand(true);

			// Add timestamp
			WSSecTimestamp addTimestamp = new WSSecTimestamp();

			// The timestamp expires 900 seconds, that is 15 minutes, after it is created.
			addTimestamp.setTimeToLive( 900);
			addTimestamp.build(soapDoc, secHeader);

			// add username token
			WSSecUsernameToken addUserName = new WSSecUsernameToken ();
			// The username token carries an empty password, sent as plain text according to the
			// profile URI.
			addUserName.setUserInfo("JdoeUserName", "");
			addUserName.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
			addUserName.build(soapDoc, secHeader);

			// create certificate itself
			KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
			// A new 2048-bit RSA pair is generated on every run.
			Assert.assertNotNull(kp);
			Date notBefore = new Date(System.currentTimeMillis());
			// The certificate is valid from now for 50000 ms, that is 50 seconds, a window that
			// covers only this run.
			Date notAfter = new Date(System.currentTimeMillis() + 50000);
			X509CertificateCreator certCreator = new X509CertificateCreator();
			X509Certificate generateSelfSignedCertificate = certCreator
					.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=jdoe@mail.example",  notBefore,

							notAfter,  kp);
			X509Certificate cert = generateSelfSignedCertificate;
			WSSecSignature builder = new WSSecSignature ();
			builder.setX509Certificate(cert);

			// single certificate embedded in message
			builder.setUseSingleCertificate(true);

			// key identifier type 1: issuer serial
			builder.setKeyIdentifierType(1);

			// FakeCrypto is given the generated certificate and its private key and is passed to
			// builder.build as the source of signing material.
			FakeCrypto fc = new FakeCrypto();
			fc.setX509Certificate(cert);
			fc.setPrivakeKey(kp.getPrivate());

			// Only the Timestamp element in the wsu namespace is listed as a part to sign.
			Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();
			WSEncryptionPart part = new WSEncryptionPart ("Timestamp"
					, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Content");
			parts.add(part);
			builder.setParts(parts);

			Document signedDoc = builder.build(soapDoc, fc, secHeader);

			// converting back to message
			migSoapMessage = SoapSecurity.toSoap11(signedDoc, null);

			migSoapMessage.saveChanges();
			migSoapMessage.saveChanges();
			migSoapMessage.writeTo(System.out);
			
			// verification

			SoapSecurity sec11 = new SoapSecurity();
			// The signed message is converted to a DOM again, and its Security header is checked
			// against the same certificate that produced the signature.
			sec11.verifySecurityHeader(SoapSecurity.toDocument(migSoapMessage), cert);
		} catch (Exception e) {
			// Exceptions from signing or verification are printed and rethrown, so sean fails
			// when they occur.
			e.printStackTrace();
			throw e;
		}

	}

	@Test
	public void b() throws Exception{
		// Reads a certificate and runs two validators over it.
		Logger l = Logger.getLogger(SCRAPBOOK.class);
		X509Certificate cert = CertificateReader.readX509(new File("/Users/jdoe/Downloads/zpi.der"));
		CertificateReader.readX509(new File("/Users/jdoe/Downloads/CertError80/zpi0.der"));
		CertificateReader.readX509(new File("/Users/jdoe/Downloads/CertError80/zpi1.der"));
		CertificateReader.readX509(new File("/Users/jdoe/Downloads/CertError80/zpi2.der"));
		CertificateReader.readX509(new File("/Users/jdoe/Downloads/CertError80/zpi3.der"));
		CertificateValidator2 val = new CertificateValidator2();
		val.setCertificate(cert);
		val.checkIsServerCertificate();
		// Each check returns an object on which the next check is called, and validateAll is
		// called last; exceptions from this chain are not caught, so they fail the test.
		val.checkBasicConstraints().checkForExtendedKeyUsage().validateAll();

		X509Certificate[] certs = new X509Certificate[]{cert};
		try {
		CertificateValidator validator;

		validator = new CertificateValidator();
		validator.setCertificates(certs);
		// Exceptions from this validator are logged and printed but not rethrown, so b still
		// passes when validate fails.
		validator.validate(false);
		l.debug("Certificate valid");
		} catch (Exception e) {

			l.error("Unable to validate the established session: "
			    + e.getMessage());
			e.printStackTrace();
			l.error(e.getMessage());
		}
	}

	
	/**
	 * Builds two JKS keystore files, each holding one private-key entry whose chain is the key's
	 * own certificate followed by the CA certificate.
	 */
	public void a()
	    throws Exception {
		X509Certificate cacert = CertificateReader.readX509(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/cacert.der"));
		X509Certificate frcert = CertificateReader.readX509(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/frcert.der"));
		X509Certificate gbcert = CertificateReader.readX509(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/gbcert.der"));
		PrivateKey frkey = CertificateReader.readPrivateKey(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/frkey.der"));
		PrivateKey gbkey = CertificateReader.readPrivateKey(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/gbkey.der"));
		X509Certificate frarr[] = new X509Certificate[]{frcert, cacert};
		X509Certificate gbarr[] = new X509Certificate[]{gbcert, cacert};
		
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading with a null stream creates an empty store; it is stored, reloaded from the same
		// file, given the key entry and stored again, which overwrites the file.
		ks.load(null, "keystore-password".toCharArray());
		try (FileOutputStream out = new FileOutputStream(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/keystoreFR.jks"))) { ks.store(out, "keystore-password".toCharArray()); }
		try (FileInputStream in = new FileInputStream(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/keystoreFR.jks"))) { ks.load(in, "keystore-password".toCharArray()); }
		// setKeyEntry needs the chain to start with the certificate that matches the private key,
		// so frcert comes before cacert; the entry uses the same password as the store.
		ks.setKeyEntry("fr", frkey, "keystore-password".toCharArray(), frarr);
		try (FileOutputStream out = new FileOutputStream(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/keystoreFR.jks"))) { ks.store(out, "keystore-password".toCharArray()); }
		
		// The same create, store, reload, add and store sequence is repeated for the second key,
		// under alias "gb".
		KeyStore ks1 = KeyStore.getInstance("JKS");
		ks1.load(null, "keystore-password".toCharArray());
		try (FileOutputStream out = new FileOutputStream(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/keystoreGB.jks"))) { ks1.store(out, "keystore-password".toCharArray()); }
		try (FileInputStream in = new FileInputStream(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/keystoreGB.jks"))) { ks1.load(in, "keystore-password".toCharArray()); }
		ks1.setKeyEntry("gb", gbkey, "keystore-password".toCharArray(), gbarr);
		try (FileOutputStream out = new FileOutputStream(new File("/Users/jdoe/Documents/epSOS/CertificatiEpSOS/MacPRO/keystoreGB.jks"))) { ks1.store(out, "keystore-password".toCharArray()); }

	}
	
	

	private Document createSoapEnvelope() throws SOAPException,
	    ParserConfigurationException, SAXException, IOException {

		//for tests
		DocumentBuilder doc = DocumentBuilderFactory.newInstance()
		    .newDocumentBuilder();
		Document docs = doc.newDocument();
		// create a test element
		Element el = docs.createElement("JUNIT_TEST");
		el.setTextContent("Ciao");
		// append it as the document root
		docs.appendChild(el);

		MessageFactory messageFactory = new SOAPMessageFactory1_1Impl();

		SOAPMessage message = messageFactory.createMessage();
		SOAPPart part = message.getSOAPPart();
		// owner document of the SOAP envelope
		Document document =
		part.getDocumentElement().getOwnerDocument();

		return document;
	}
}

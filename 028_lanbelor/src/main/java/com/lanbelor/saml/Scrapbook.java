/*
 * Holds JUnit experiments, most of which bootstrap OpenSAML, parse SAML or SOAP XML from disk or
 * test resources, and run the project's helpers on it. One copies the signing certificate of a
 * parsed SAML response's first assertion into a JKS keystore file. Another issues an identity
 * assertion with a freshly generated self-signed RSA key and round-trips it through DOM. Another
 * checks an assertion's signature against a certificate read from a keystore. The methods share no
 * fields, so each runs on its own, but each one that touches OpenSAML objects calls the bootstrap
 * itself first.
 */
package com.lanbelor.saml;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.issuer.epsos.IdentityAssertion;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Ignore;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Scrapbook extends TestTools  {

	/**
	 * Parses the response file and takes the Base64 certificate text from the first assertion's
	 * signature KeyInfo. It decodes that into a Java certificate and adds it to a JKS keystore
	 * under two aliases, then writes the keystore back. If the chain of getters finds no
	 * assertion, signature, KeyInfo or certificate, it throws before any keystore work.
	 */
	@Test
	public void jack() throws SAXException, IOException,
			ParserConfigurationException, GeneralSAMLException,
			ConfigurationException, GeneralSecurityException {

		// OpenSAML registers its builders and unmarshallers here, so this must run before any SAML
		// object is unmarshalled from the DOM.
		DefaultBootstrap.bootstrap();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		// With validation on, the parser checks the DTD the document declares, and ignoring
		// element-content whitespace only takes effect when validating.
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new FileInputStream("test/testData/REMOVEME"));
		// The root element must unmarshal to a SAML 2.0 Response, otherwise this cast throws
		// ClassCastException.
		Response r = (Response) SAML2Utils.fromElement(doc.getDocumentElement());
		
		X509Certificate cert = r.getAssertions().get(0).getSignature().getKeyInfo().getX509Datas().get(0).getX509Certificates().get(0);
		String cert_encoded = cert.getValue();
		// The certificate element holds Base64 text; decoding it gives the encoded certificate
		// bytes that readX509 receives as a stream.
		ByteArrayInputStream bais = new ByteArrayInputStream(
				Base64.decode(cert_encoded));
		java.security.cert.X509Certificate keyInfo_certificate = null;
		keyInfo_certificate = SAML2Utils.readX509(bais);
		
		KeyStore ehr_client_ks = KeyStore.getInstance("JKS");
		// A null stream initialises an empty keystore; store below would throw KeyStoreException
		// on a keystore that was never loaded.
		ehr_client_ks.load(null, "keystore-password".toCharArray());
		FileOutputStream ks_out = new FileOutputStream(new File("/Users/tester/Downloads/keystore.jks"));
		try {
			ehr_client_ks.store(ks_out, "keystore-password".toCharArray());
		} finally {
			ks_out.close();
		}
		
		FileInputStream ks_in = new FileInputStream(new File("/Users/tester/Downloads/keystore.jks"));
		try {
			// Loading replaces the in-memory contents with what the file holds, which at this
			// point is the empty store just written.
			ehr_client_ks.load(ks_in, "keystore-password".toCharArray());
		} finally {
			ks_in.close();
		}
		// Both aliases hold the same certificate; setCertificateEntry replaces an existing
		// trusted-certificate entry with the same alias.
		ehr_client_ks.setCertificateEntry("tester", keyInfo_certificate);
		ehr_client_ks.setCertificateEntry("testerca", keyInfo_certificate);
		// Opening a new output stream truncates the file, so the stored keystore ends up with just
		// these two entries.
		FileOutputStream ks_out2 = new FileOutputStream(new File("/Users/tester/Downloads/keystore.jks"));
		try {
			ehr_client_ks.store(ks_out2, "keystore-password".toCharArray());
		} finally {
			ks_out2.close();
		}
		
	}
	
	@Ignore
	@Test
	public void b() throws Exception {

		DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
		dbf2.setNamespaceAware(true);
		dbf2.setIgnoringElementContentWhitespace(true);
		dbf2.setValidating(true);
		DocumentBuilder db2 = dbf2.newDocumentBuilder();
		Document doc = db2.parse(getInputStream("testData/sample-role-mapping.xml"));
		
		// The certificate and the private key of this 1024-bit pair are both passed to issue
		// below.
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		java.security.cert.X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);
		
		
		// Bootstrap comes before the IdentityAssertion is created, because issue builds OpenSAML
		// objects.
		DefaultBootstrap.bootstrap();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(l);
		ass.setXmlRoleMappingFile(doc);
		
		// Arguments are positional per issue's signature; the certificate and private key come
		// from the pair above, and the two nulls leave those slots unset.
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {"a"}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Arzt", "xspaSpeciality", "xspaOrganization", null, "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);
		Element out = SAML2Utils.toElement(asser);
		
		// The unmarshalled result is discarded, so only an exception here shows that the
		// marshalled assertion cannot be read back.
		SAML2Utils.fromElement(out);
		
	}

	
	@Ignore
	@Test
	public void a() throws Exception {

		DefaultBootstrap.bootstrap();
		
		XmlReader reader = new XmlReader();
		
		Document document = reader.read(new File("/Users/tester/a.xml"));
		
		SOAPMessage message = SoapSecurity.toSoap(document);
		
		ServerXUAHandler h = new ServerXUAHandler(message);
		
		h.createSAMLResultContainer();
		
	}	
		

	
	
	@Test
	public void testSandra() {
	
		DateTime a = new DateTime("2013-08-03T10:33:21.000Z");
		Duration d =  new Duration("PT28S");
	}
		
	@Ignore
	@Test
	public void testKostas() throws ParserConfigurationException,
			SAXException, IOException, GeneralSAMLException, Exception {

		DefaultBootstrap.bootstrap();

		XmlReader reader = new XmlReader();

		Document output = reader
				.read(getInputStream("testData/attribute.xml"));
		AttributeStatement a = (AttributeStatement) SAML2Utils
				.fromElement(output.getDocumentElement());

	}
	
	@Test
	public void testGernot() throws SAXException, IOException, ParserConfigurationException, GeneralSAMLException, NoSuchAlgorithmException, CertificateException, KeyStoreException,  ValidationException, ConfigurationException {
		
		DefaultBootstrap.bootstrap();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so SAML elements can be matched by namespace URI when
		// unmarshalling; unlike the first test, no DTD validation is switched on.
		dbf.setNamespaceAware(true);
		
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		Document doc = db.parse(new File("/Users/tester/Downloads/IDA.xml"));
		
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("TESTER"), "TESTER2");
		DefaultSignatureValidator dsv = new DefaultSignatureValidator(l);
		
		Assertion a = (Assertion) SAML2Utils.fromElement(doc.getDocumentElement());
		
		
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream ks_in = new FileInputStream(new File("/Users/tester/Downloads/s1.keystore"));
		try {
			ks.load(ks_in, "keystore-password".toCharArray());
		} finally {
			ks_in.close();
		}
		// getCertificate returns null when the alias is absent, and the cast assumes the entry is
		// an X.509 certificate.
		java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) ks.getCertificate("server1");
		
		// The assertion's own Signature is checked; OpenSAML returns null from getSignature when
		// the assertion is unsigned.
		dsv.validate(a.getSignature(), cert);
		
	}
	
}

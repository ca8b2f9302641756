/*
 * Builds a signed identity assertion and then a TRC assertion that refers to it, and checks both
 * against schema and spec rules. testWithURI issues the identity assertion using a role-mapping
 * XML file and returns its signed element. testTrcAssertion turns that element back into an
 * OpenSAML Assertion, hands it to TRCAssertion.issue, and validates the result in both object and
 * element form. Each of the two steps signs with its own freshly generated 1024-bit RSA key pair
 * and self-signed certificate.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.epsos.IdentityAssertion;
import com.lanbelor.saml.issuer.epsos.IdentityAssertionException;
import com.lanbelor.saml.issuer.epsos.TRCAssertion;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestTRCAssertion extends TestTools{

    @BeforeClass
    public static void setUpClass() throws ConfigurationException {
	DefaultBootstrap.bootstrap();
    }

    @Test
    public void testTrcAssertion() throws GeneralSAMLException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, IllegalStateException, ConfigurationException, IdentityAssertionException, SAXException, IOException, ParserConfigurationException, org.opensaml.xml.signature.SignatureException, ValidationException {
	ArchiveLogMessage log =  new ArchiveLogMessage(new Action("TESTER"), "TESTER");
	KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
	X509CertificateCreator creat = new X509CertificateCreator();
	X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);
	// The identity assertion comes back as a DOM element and is parsed into an Assertion here,
	// because TRCAssertion.issue takes the object form.
	Element identityAssertionEl = testWithURI();
	Assertion identityAssertion = (Assertion) SAML2Utils.fromElement(identityAssertionEl);

	TRCAssertion ass = new TRCAssertion(log);
	// The TRC is built from the whole identity assertion, so testWithURI has to succeed before
	// this step can run. The value 100 is passed through as it stands.
	Assertion ret = ass.issue(identityAssertion, "patientID","issuerString", 100, "TREATMENT", cert, kp.getPrivate());
	Assert.assertNotNull(ret);

	// The element is fetched after issue, so what is printed and checked is the assertion just
	// built. The three validators then check the object form against schema and spec, and the
	// element form on its own.
	Element retEl = ass.getTrcElement();
	new XmlSerializer().serialize(retEl, System.out);

	SAML2Utils.validateSchema(ret);
	SAML2Utils.validateSpec(ret);
	SAML2Utils.validate(retEl);
    }

    public Element testWithURI() throws ConfigurationException, IdentityAssertionException, GeneralSAMLException, SAXException, IOException, ParserConfigurationException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, IllegalStateException, org.opensaml.xml.signature.SignatureException, ValidationException {

        // The parser is namespace-aware and validating, so the role-mapping file is read against
        // the grammar it declares, with ignorable whitespace dropped.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setValidating(true);

        DocumentBuilder db = dbf.newDocumentBuilder();
	Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));


        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
        X509CertificateCreator creat = new X509CertificateCreator();
        X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

	// Repeats the class-level bootstrap so that this method also sets up OpenSAML itself.
	DefaultBootstrap.bootstrap();
	ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
	IdentityAssertion ass = new IdentityAssertion(log);
	ass.setXmlRoleMappingFile(doc);
	// setXmlRoleMappingFile is called before issue so that the parsed mapping is already set when
	// the assertion is built. The trailing null and the value 50 are passed as they stand.
	Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {"a"}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Arzt", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);
	// The signed element is read after issue, and it is the element that gets validated and
	// returned to the caller.
	Element el = ass.getSignedAssertionElement();
	new XmlSerializer().serialize(el, System.out);
	SAML2Utils.validateSchema(asser);
	SAML2Utils.validateSpec(asser);
	SAML2Utils.validate(el);
	return el;

    }


}

/*
 * Exercises IdentityAssertion against the role mapping document testData/sample-role-mapping.xml.
 * Each test parses that mapping with a validating, namespace-aware parser, generates a fresh RSA
 * key pair and self-signed certificate, and bootstraps OpenSAML. It then hands the mapping to a
 * new IdentityAssertion through setXmlRoleMappingFile and calls issue, after which the signed DOM
 * element is fetched, printed and mostly validated. The tests differ in the role string, in which
 * arguments are null, in the extra elements passed, and in whether the on-behalf-of attribute must
 * appear.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.epsos.IdentityAssertion;
import com.lanbelor.saml.issuer.epsos.IdentityAssertionException;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Inherits getInputStream from TestTools, which supplies the mapping document that every test
 * parses.
 */
public class TestIdentityAssertion extends TestTools {

	/**
	 * Same flow as testWithoutOnBehalfOf, but with role "Administrator" and null where the other
	 * tests pass "xspaOrganizationId". Issuing must still succeed, and the result must pass
	 * schema, spec and element validation without that value.
	 */
	@Test
	public void testWithoutOrgIDUri() throws Exception {
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		// Ignoring element content whitespace only takes effect while the parser validates, which
		// is why setValidating(true) is set with it. With no ErrorHandler set, validity errors are
		// reported rather than thrown, so only fatal parse errors stop the test.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));
		PrivateKey privatek = kp.getPrivate();

		// This class has no @BeforeClass, so each test bootstraps OpenSAML itself; this must
		// happen before issue, which returns an OpenSAML Assertion.
		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(log);

		// issue takes no mapping argument, so the parsed document is handed to this instance here,
		// before issuing.
		ass.setXmlRoleMappingFile(doc);
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Administrator", "xspaSpeciality", "xspaOrganization", null, "xspaType", "xspaLocality", "TREATMENT", cert, privatek, null);

		// Read only after issue has run; the tests treat it as the DOM form of the assertion just
		// issued.
		Element el = ass.getSignedAssertionElement();

		new XmlSerializer().serialize(el, System.out);
		// Schema and spec checks run on the OpenSAML object, while validate runs on the signed DOM
		// element, so both forms are checked.
		SAML2Utils.validateSchema(asser);
		SAML2Utils.validateSpec(asser);
		SAML2Utils.validate(el);

		new DefaultSAMLAssertionValidator(log);
	}

	/**
	 * Uses role "Arzt" with every optional string filled in. It is the only test here that also
	 * passes the signed element through DefaultSAMLAssertionValidator.validate, with an array
	 * holding just the generating certificate.
	 */
	@Test
	public void testWithoutOnBehalfOf() throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(log);

		ass.setXmlRoleMappingFile(doc);
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Arzt", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);

		Element el = ass.getSignedAssertionElement();

		new XmlSerializer().serialize(el, System.out);
		SAML2Utils.validateSchema(asser);
		SAML2Utils.validateSpec(asser);
		SAML2Utils.validate(el);

		DefaultSAMLAssertionValidator vali = new DefaultSAMLAssertionValidator(log);
		vali.validate(el, new X509Certificate[] {
			cert
		});
	}

	/**
	 * Passes the same arguments as testWithoutOnBehalfOf. It also checks that, for role "Arzt",
	 * the first attribute statement has no attribute named
	 * urn:epsos:names:wp3.4:subject:on-behalf-of.
	 */
	@Test
	public void testWithURI() throws ConfigurationException, IdentityAssertionException, GeneralSAMLException, SAXException, IOException, ParserConfigurationException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, IllegalStateException, org.opensaml.xml.signature.SignatureException, ValidationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(log);

		ass.setXmlRoleMappingFile(doc);
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Arzt", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);

		// Assumes issue produced at least one attribute statement; if there is none, get(0) throws
		// IndexOutOfBoundsException and the test fails.
		List<Attribute> attributes = asser.getAttributeStatements().get(0).getAttributes();

		boolean found = false;

		// Scans every attribute without resetting the flag, so a match anywhere leaves found true.
		// An attribute whose getName() is null would throw NullPointerException here.
		for (int i = 0; i < attributes.size(); i++) {
			org.opensaml.saml2.core.Attribute att = attributes.get(i);
			if (att.getName().equals("urn:epsos:names:wp3.4:subject:on-behalf-of")) {
				found = true;
			}
		}

		Assert.assertFalse(found);

		Element el = ass.getSignedAssertionElement();

		new XmlSerializer().serialize(el, System.out);
		SAML2Utils.validateSchema(asser);
		SAML2Utils.validateSpec(asser);
		SAML2Utils.validate(el);
	}

	/**
	 * Passes null for all seven string arguments between the authentication context and
	 * "TREATMENT", plus one extra element built by createNewAtt. No validation follows, so the
	 * test only checks that issuing succeeds, then prints the elapsed time and the element.
	 */
	@Test
	public void testAdditionalAttributes() throws GeneralSAMLException, Exception {

		Element newAtt = createNewAtt();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		// Timing starts before the IdentityAssertion is constructed and stops after the signed
		// element is fetched. It therefore covers construction, mapping setup, issue and the
		// element lookup; the printed value is in milliseconds, for example 350 for about a third
		// of a second.
		long start = System.currentTimeMillis();
		IdentityAssertion ass = new IdentityAssertion(log);

		ass.setXmlRoleMappingFile(doc);
		ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", null, null, null, null, null, null, null, "TREATMENT", cert, kp.getPrivate(), new Element[] {
			newAtt
		});

		Element el = ass.getSignedAssertionElement();
		long end = System.currentTimeMillis();
		long status = end - start;
		System.out.println(status);

		new XmlSerializer().serialize(el, System.out);
	}

	/**
	 * Differs from testWithURI only in the role, "Stationsschwester", and here the on-behalf-of
	 * attribute must be present. Together the two tests pin which outcome each role yields with
	 * the sample mapping.
	 */
	@Test
	public void testWithOnBehalfOf() throws SAXException, IOException, GeneralSAMLException, IdentityAssertionException, ConfigurationException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, IllegalStateException, ParserConfigurationException, ValidationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(log);

		ass.setXmlRoleMappingFile(doc);
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Stationsschwester", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);

		List<Attribute> attributes = asser.getAttributeStatements().get(0).getAttributes();

		boolean found = false;

		for (int i = 0; i < attributes.size(); i++) {
			org.opensaml.saml2.core.Attribute att = attributes.get(i);
			if (att.getName().equals("urn:epsos:names:wp3.4:subject:on-behalf-of")) {
				found = true;
			}
		}

		Assert.assertTrue(found);

		Element el = ass.getSignedAssertionElement();

		new XmlSerializer().serialize(el, System.out);
		SAML2Utils.validateSchema(asser);
		SAML2Utils.validateSpec(asser);
		SAML2Utils.validate(el);
	}

	/**
	 * Role "Apotheker" with otherwise identical arguments; like "Arzt", it must yield no
	 * on-behalf-of attribute.
	 */
	@Test
	public void testApotheker() throws SAXException, IOException, GeneralSAMLException, IdentityAssertionException, ConfigurationException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, IllegalStateException, ParserConfigurationException, ValidationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(log);

		ass.setXmlRoleMappingFile(doc);
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Apotheker", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);

		List<Attribute> attributes = asser.getAttributeStatements().get(0).getAttributes();

		boolean found = false;

		for (int i = 0; i < attributes.size(); i++) {
			org.opensaml.saml2.core.Attribute att = attributes.get(i);
			if (att.getName().equals("urn:epsos:names:wp3.4:subject:on-behalf-of")) {
				found = true;
			}
		}

		Assert.assertFalse(found);

		Element el = ass.getSignedAssertionElement();

		new XmlSerializer().serialize(el, System.out);
		SAML2Utils.validateSchema(asser);
		SAML2Utils.validateSpec(asser);
		SAML2Utils.validate(el);
	}

	/**
	 * Builds an empty AttributeStatement through the OpenSAML builder factory and converts it to a
	 * DOM element with SAML2Utils.toElement. The result is used as the extra element array in
	 * testAdditionalAttributes. The factory only has a builder for this element name after
	 * DefaultBootstrap.bootstrap() has run; otherwise getBuilder returns null and buildObject
	 * throws NullPointerException.
	 */
	public Element createNewAtt() throws GeneralSAMLException {
		XMLObjectBuilderFactory fac = Configuration.getBuilderFactory();
		AttributeStatementBuilder asb = (AttributeStatementBuilder) fac.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);

		AttributeStatement statement = asb.buildObject();
		return SAML2Utils.toElement(statement);
	}

	/**
	 * Issues an assertion with the same arguments as testApotheker. It then gives that assertion's
	 * signed element, an issuer name, the certificate and the private key to the element-taking
	 * issue overload on a second IdentityAssertion. The test passes if neither call throws.
	 */
	@Test
	public void testWithAssertion() throws Throwable {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creat = new X509CertificateCreator();
		X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

		DefaultBootstrap.bootstrap();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(log);

		ass.setXmlRoleMappingFile(doc);
		ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[] {
			"a"
		}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Apotheker", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp.getPrivate(), null);

		new XmlSerializer().serialize(ass.getSignedAssertionElement(), System.out);
		
		// This second instance never gets setXmlRoleMappingFile, so the element-taking overload
		// has to run without a mapping document for the test to pass.
		IdentityAssertion ass2 = new IdentityAssertion(log);
		
		ass2.issue(ass.getSignedAssertionElement(), "Issuer", cert, kp.getPrivate());
	}
}

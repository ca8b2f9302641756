/*
 * Exercises AssertionBuilder by filling a SessionContext with issuer, key material, validity
 * times, authentication and subject details, a list of four attributes and, in the first test, one
 * policy document. The first test builds the assertion and prints the owning DOM document. It then
 * parses that document back into an OpenSAML Assertion and checks the policy statement count. The
 * second test fills almost the same context but never sets a certificate, and it expects
 * NoCertificatePassedException. The two tests duplicate the attribute setup, so a change to one
 * usually belongs in both.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.NoCertificatePassedException;
import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.MultiValuedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.saml.assertion.builders.statements.QNameString;
import com.lanbelor.wstrust.WSTrustLib;

import java.net.URI;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;

public class AssertionBuilderTest {

	/**
	 * Runs once before both tests, so the library setup precedes building and parsing assertions.
	 */
	@BeforeClass
	public static void initialize() throws ConfigurationException {
		WSTrustLib.init();
	}

	@Test
	public void testCreateELGAToken() throws Exception {
		// The container supplies both the private key and the certificate placed in the context
		// below. Passing only the key is what the second test does to trigger its expected
		// exception.
		CertificateContainer c = TestHelper.helperCreateCertificate();
		SessionContext sessCtx = new SessionContext();

		// Only the authentication instant is converted to UTC. The validity times below use the
		// default time zone of new DateTime.
		sessCtx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		sessCtx.setIssuerValue("urn:tiani-spirit:sts");
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setPrivateKey(c.getPrivateKey());
		sessCtx.setCertificates(c.getCertificate());
		sessCtx.setNotBefore(new DateTime());
		sessCtx.setNotOnOrAfter(new DateTime());
		// Both the signature and digest algorithms are given as URIs, here RSA-SHA256 and SHA-256.
		// The second test uses RSA-SHA1 and sets no digest algorithm.
		sessCtx.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sessCtx.setDigestReferenceAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");
		sessCtx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setAuthnMethod(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setDestinationSite("http://www.gda1.elga.at");
		sessCtx.setSessionIndex(null);
		sessCtx.setSourceSite("http://www.gdaSource.elga.at");
		sessCtx.setSubject("KA-Nummer des angef??hrten GDA");
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectIP("192.168.1.2");
		sessCtx.setSubjectSPProvidedID("Allgemeines Krankenhaus der Stadt Wien");

		// Four FixedAttribute entries are added in this order: subject id, organization id, role
		// and a multivalued example. Each entry combines a name, a friendly name, a name format
		// and one value object of a different kind.
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();

		FixedAttribute xspaSubjectID = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"), new FriendlyName(
				"XSPA Subject"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute("Dr. Max Mustermann"));
		attributeList.add(xspaSubjectID);

		FixedAttribute xspaOrganization = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:organization-id"), new FriendlyName(
				"XSPA Organization ID"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new URIAttribute("urn:tiani-spirit:sts"));
		attributeList.add(xspaOrganization);

		// The role value is built from four name/value pairs with unqualified QNames. They are
		// passed as one list to AnyAttribute instead of as separate attributes.
		LinkedList<QNameString> roleInformation = new LinkedList<QNameString>();

		QNameString code = new QNameString(new QName("code"), "224608005");
		roleInformation.add(code);
		QNameString codeSystem = new QNameString(new QName("codeSystem"), "2.16.840.1.113883.6.96");
		roleInformation.add(codeSystem);
		QNameString codeSystemName = new QNameString(new QName("codeSystemName"), "SNOMED CT");
		roleInformation.add(codeSystemName);
		QNameString displayName = new QNameString(new QName("displayName"), "Medical Doctor");
		roleInformation.add(displayName);

		FixedAttribute xuaPPRole = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "Role"));
		attributeList.add(xuaPPRole);

		// Two string values are wrapped in one MultiValuedAttribute, so a single FixedAttribute
		// below carries both values.
		LinkedList<StringAttribute> valuesVector = new LinkedList<StringAttribute>();
		valuesVector.add(new StringAttribute("value1"));
		valuesVector.add(new StringAttribute("value2"));
		MultiValuedAttribute<StringAttribute> mva = new MultiValuedAttribute<StringAttribute>(
				valuesVector);

		FixedAttribute multivalued = new FixedAttribute(
				new Name("urn:tiani-spirit:example:multivalued"),
				new FriendlyName("Multivalued attribute"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), 
				mva);
		attributeList.add(multivalued);

		sessCtx.setAttributeList(attributeList);

		// Exactly one policy document goes into the list. The assertion at the end of the test
		// expects a policy statement count of 1, so changing this list means revisiting that
		// expectation.
		Document doc1 = TestHelper.readGenericFile("spiritCfg/policies/fakePolicy.xml");

		LinkedList<Document> polList = new LinkedList<Document>();
		polList.add(doc1);
		sessCtx.setPolicies(polList);
		
		// The builder works only from the filled context. getDOM yields an element, and its owner
		// document is used both for printing and as the input to parsing.
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);

		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		TestHelper.printDocument(doc, System.out);
		
		// The document element is parsed back through OpenSAML. The cast requires the root to
		// unmarshal to an Assertion, otherwise a ClassCastException fails the test.
		Assertion assertion_back = (Assertion) SAML2Utilities.fromElement(doc.getDocumentElement());
		Assert.assertEquals(1,SAML2Utilities.getPolicyStatement(assertion_back).size());

	}
	
	/**
	 * This test passes only if NoCertificatePassedException leaves the method. Completing normally
	 * or throwing anything else fails it.
	 */
	@Test(expected=NoCertificatePassedException.class)
	public void testPassNoCertificate() throws Exception {
		
		SessionContext sessCtx = new SessionContext();

		sessCtx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		// The certificate container is created only for its private key. setCertificates is never
		// called, which is the missing input this test depends on.
		CertificateContainer c = TestHelper.helperCreateCertificate();
		sessCtx.setIssuerValue("urn:tiani-spirit:sts");
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setPrivateKey(c.getPrivateKey());
		sessCtx.setNotBefore(new DateTime());
		sessCtx.setNotOnOrAfter(new DateTime());
		sessCtx.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		sessCtx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setAuthnMethod(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setDestinationSite("http://www.gda1.elga.at");
		sessCtx.setSessionIndex(null);
		sessCtx.setSourceSite("http://www.gdaSource.elga.at");
		sessCtx.setSubject("KA-Nummer des angef??hrten GDA");
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectIP("192.168.1.2");
		sessCtx.setSubjectSPProvidedID("Allgemeines Krankenhaus der Stadt Wien");
		
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();

		FixedAttribute xspaSubjectID = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"), new FriendlyName(
				"XSPA Subject"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute("Dr. Max Mustermann"));
		attributeList.add(xspaSubjectID);

		FixedAttribute xspaOrganization = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:organization-id"), new FriendlyName(
				"XSPA Organization ID"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new URIAttribute("urn:tiani-spirit:sts"));
		attributeList.add(xspaOrganization);

		LinkedList<QNameString> roleInformation = new LinkedList<QNameString>();

		QNameString code = new QNameString(new QName("code"), "224608005");
		roleInformation.add(code);
		QNameString codeSystem = new QNameString(new QName("codeSystem"), "2.16.840.1.113883.6.96");
		roleInformation.add(codeSystem);
		QNameString codeSystemName = new QNameString(new QName("codeSystemName"), "SNOMED CT");
		roleInformation.add(codeSystemName);
		QNameString displayName = new QNameString(new QName("displayName"), "Medical Doctor");
		roleInformation.add(displayName);

		FixedAttribute xuaPPRole = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "Role"));
		attributeList.add(xuaPPRole);

		LinkedList<StringAttribute> valuesVector = new LinkedList<StringAttribute>();
		valuesVector.add(new StringAttribute("value1"));
		valuesVector.add(new StringAttribute("value2"));
		MultiValuedAttribute<StringAttribute> mva = new MultiValuedAttribute<StringAttribute>(
				valuesVector);

		FixedAttribute multivalued = new FixedAttribute(
				new Name("urn:tiani-spirit:example:multivalued"),
				new FriendlyName("Multivalued attribute"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), 
				mva);
		attributeList.add(multivalued);

		sessCtx.setAttributeList(attributeList);
		
		// The expected exception has to come from this constructor or from getDOM below. If
		// neither throws, the test fails.
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);

		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		TestHelper.printDocument(doc, System.out);
		
	}

}

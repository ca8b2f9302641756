/*
 * Builds and prints a signed SAML identity assertion inside a unit test. A SessionContext is
 * loaded with issuer, private key, certificate, subject, validity times, audience and
 * authentication context. A list of FixedAttribute entries is then assembled and attached to it.
 * Finally an AssertionBuilder is constructed from the context, and the owner document of its DOM
 * is checked and printed. The context is passed to the builder only through its constructor, so
 * every setter, including setAttributeList, must run before the builder is created.
 */
package com.lanbelor.saml.soap;

import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.saml.assertion.builders.statements.QNameString;
import com.lanbelor.saml.issuer.CertificateContainer;
import com.lanbelor.saml.issuer.TestHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class SOAPFromBeS {
	
	/**
	 * The test passes as long as the builder yields a node with a non-null owner document. The
	 * attribute values are printed for inspection only and are not asserted.
	 */
	@Test
	public void testCreateIHEXUAPPLikeIdentityAsssertion() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, GeneralSAMLException, URISyntaxException, SAMLGenerationException, TransformerException {
						
		// Create our helper containers.
		// This includes any private key and attributes that we wish to use.
		CertificateContainer c = TestHelper.helperCreateCertificate();
		SessionContext sessCtx = new SessionContext();
		// Add a reference to the authentication instant that should always be UTC....
		sessCtx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		
		
		// Issuer name and format identify who signs the assertion. The private key and certificate
		// come from the helper container. The algorithm URI is the XML Signature identifier for
		// RSA with SHA-1.
		sessCtx.setIssuerValue("urn:gda:sts");
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setPrivateKey(c.getPrivateKey());
		sessCtx.setCertificates(c.getCertificate());
		sessCtx.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");

		// The subject name and its format URI are passed through unchanged; the test does not
		// check them in the output.
		sessCtx.setSubject("DDr .Gregory");
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));

		sessCtx.setNotBefore(new DateTime().toDateTime(DateTimeZone.UTC));
		sessCtx.setNotOnOrAfter(new DateTime().toDateTime(DateTimeZone.UTC));
		sessCtx.getAudienceRestrictionList().add("https://elga-online.at/ETS");

		// The authentication context class and the authentication method are both set to the SAML
		// X.509 class URI. The session index is a fixed string.
		sessCtx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setAuthnMethod(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setSessionIndex("123456");

		// Each FixedAttribute pairs a Name, a FriendlyName and a NameFormat with one value object,
		// and the value's class (StringAttribute, URIAttribute or AnyAttribute) sets how the value
		// is typed. Attributes go into this list in order, and the whole list is handed to the
		// context in a single call before the builder runs.
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();

		
		// ################################################# 
		// ### SUBJECT ID
		// ################################################# 
		
		FixedAttribute xspaSubjectID = new FixedAttribute(				
				new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"),
				new FriendlyName("XSPA Subject"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute("DDr. Gregory House")			
				);

		attributeList.add(xspaSubjectID);
		
		// ################################################# 
		// ### ORGANIZATION
		// ################################################# 
		
		FixedAttribute xspaOrganization = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:1.0:subject:organization"),
				new FriendlyName("XSPA Organization"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new URIAttribute("somegda")
				);

		attributeList.add(xspaOrganization);
		
		// ################################################# 
		// ### ORGANIZATIONID
		// ################################################# 

		FixedAttribute xspaOrganizationid = new FixedAttribute(				
				new Name("urn:oasis:names:tc:xacml:1.0:subject:organization-id"),
				new FriendlyName("XSPA Organization ID"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new URIAttribute("urn:acme-health:sts")
				);

		attributeList.add(xspaOrganizationid);

		// ################################################# 
		// ### ASSIGNED ROLE INFORMATION (PRACTICE SETTING)
		// ################################################# 
		
		LinkedList<QNameString> roleInformation = new LinkedList<QNameString>();
		
		// Each QNameString pairs an unqualified XML name with a string value. These four entries
		// describe a coded role through code, codeSystem, codeSystemName and displayName, in the
		// order they are added.
		QNameString code = new QNameString(new QName("code"), "224608005");
		roleInformation.add(code);
		
		QNameString codeSystem = new QNameString(new QName("codeSystem"), "2.16.840.1.113883.6.96");
		roleInformation.add(codeSystem);
		
		QNameString codeSystemName = new QNameString(new QName("codeSystemName"), "SNOMED CT");
		roleInformation.add(codeSystemName);
		
		QNameString displayName = new QNameString(new QName("displayName"), "Medical Doctor");
		roleInformation.add(displayName);
		
		// AnyAttribute takes the role list together with the namespace URI and the local name
		// Role, with null as its second argument.
		FixedAttribute xuaPPRole = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "Role")
				);

		attributeList.add(xuaPPRole);

		
		// ################################################# 
		// ### ELGA SPECIFIC DATA ###
		// ################################################# 
			
		FixedAttribute elgaOid = new FixedAttribute(				
				new Name("urn:elga:bes:2013:OIDIssuingAuthority"),
				new FriendlyName("ELGA OID Issuing Authority"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new URIAttribute("1.1.1")
				);

		// The issuing-authority entry and the home community ID that follows use the same
		// URI-valued pattern as the organization attributes.
		attributeList.add(elgaOid);	
		
		// Now continue with other information that we are holding....
		
		FixedAttribute xcaHCID = new FixedAttribute(
				new Name("urn:ihe:iti:xca:2010:homeCommunityId"),
				new FriendlyName("XCA Home Community ID"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new URIAttribute("urn:oid:1.2.3.4.5")
				);
		attributeList.add(xcaHCID);
		


		// ################################################# 
		// ### PURPOSE OF USE ###
		// ################################################# 			
		
		LinkedList<QNameString> pouInformation = new LinkedList<QNameString>();
		
		QNameString poucode = new QNameString(new QName("code"), "224608005");
		pouInformation.add(poucode);
		
		QNameString poucodeSystem = new QNameString(new QName("codeSystem"), "2.16.840.1.113883.6.96");
		pouInformation.add(poucodeSystem);
		
		QNameString poucodeSystemName = new QNameString(new QName("codeSystemName"), "SNOMED CT");
		pouInformation.add(poucodeSystemName);
		
		QNameString poudisplayName = new QNameString(new QName("displayName"), "Medical Doctor");
		pouInformation.add(poudisplayName);
		
		FixedAttribute xuaPPoU = new FixedAttribute(
				new Name("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse"),
				new FriendlyName("XUA++ Purpose of Use"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "PurposeOfUse")
				);
		attributeList.add(xuaPPoU);	
		
		// Add the consolideated list of attributes to our sessionContext...
		sessCtx.setAttributeList(attributeList);

		
		// ######### CREATE THE IDENTITY ASSERTION
		
		
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		// getDOM returns a node, and its owner document is taken so the whole assertion can be
		// asserted on and printed.
		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		
		Assert.assertNotNull(doc);
		TestHelper.printDocument(doc, System.out);
	}

	
}

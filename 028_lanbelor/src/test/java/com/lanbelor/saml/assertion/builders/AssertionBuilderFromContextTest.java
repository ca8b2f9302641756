/*
 * Builds one SessionContext by hand and passes it to AssertionBuilder. The context holds an
 * issuer, a fresh RSA key and self-signed certificate, authentication data, a subject and four
 * attributes of different kinds: a string, a URI, a structured HL7 role and a two-valued
 * attribute. The DOM the builder produces is parsed back through SAML2Utils. The test checks the
 * signature with the same certificate and reads each part back. It covers both the builder's
 * mapping from context to XML and the SAML2Utils getters. It needs no XuaTestDirectory setup.
 */
package com.lanbelor.saml.assertion.builders;

import static org.junit.Assert.assertEquals;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.saml.assertion.builders.statements.MultiValuedAttribute;
import com.lanbelor.saml.assertion.builders.statements.QNameString;
import com.lanbelor.security.certificate.X509CertificateCreator;

import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.SignatureValidator;

/**
 * A generic signed assertion built from a SessionContext.
 */
public class AssertionBuilderFromContextTest {

	@Test
	public void assertionCarriesTheContextAndIsSigned() throws Exception {
		// The key and certificate are local to the test; the certificate is valid one hour
		// (3600000 ms) either side of now.
		KeyPair pair = X509CertificateCreator.generateRSAKeyPair(2048);
		X509Certificate cert = new X509CertificateCreator().generateSelfSignedCertificate("CN=idp,O=Example",
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 3600000L), pair);

		SessionContext ctx = new SessionContext();
		// The authentication instant is set in UTC.
		ctx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		ctx.setIssuerValue("urn:example:idp");
		// A name qualifier is set but no SP name qualifier, which is why getSPNameQualifier is
		// expected to be null below.
		ctx.setIssuerNameQualifier("urn:example:domain");
		ctx.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		ctx.setPrivateKey(pair.getPrivate());
		ctx.setCertificates(new X509Certificate[] {cert});
		// The class reference and the method both use the X509 class URI.
		ctx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"));
		ctx.setAuthnMethod(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"));
		ctx.setSubject("jdoe");
		ctx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));

		LinkedList<Attribute> attributes = new LinkedList<Attribute>();
		// One NameFormat instance is shared by all four attributes.
		NameFormat uri = new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		attributes.add(new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"),
				new FriendlyName("XSPA Subject"), uri, new StringAttribute("John Doe")));
		attributes.add(new FixedAttribute(new Name("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
				new FriendlyName("XSPA Organization ID"), uri, new URIAttribute("urn:oid:1.2.3")));
		// Each QNameString becomes an XML attribute on a Role element in the HL7 v3 namespace; the
		// check below reads code back from it.
		LinkedList<QNameString> role = new LinkedList<QNameString>();
		role.add(new QNameString(new QName("code"), "112247003"));
		role.add(new QNameString(new QName("codeSystem"), "2.16.840.1.113883.6.96"));
		attributes.add(new FixedAttribute(new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("Role"), uri, new AnyAttribute(role, null, "urn:hl7-org:v3", "Role")));
		// Two values in one attribute, counted as 2 below.
		LinkedList<StringAttribute> values = new LinkedList<StringAttribute>();
		values.add(new StringAttribute("a"));
		values.add(new StringAttribute("b"));
		attributes.add(new FixedAttribute(new Name("urn:example:multi"), new FriendlyName("Multi"), uri,
				new MultiValuedAttribute<StringAttribute>(values)));
		ctx.setAttributeList(attributes);

		// The builder's DOM is parsed back, so the checks run on the XML form rather than on
		// builder objects.
		Assertion a = (Assertion) SAML2Utils.fromElement(new AssertionBuilder(ctx).getDOM());
		// validate throws on a signature that does not match cert, which fails the test.
		new SignatureValidator(SecurityHelper.getSimpleCredential(cert, null)).validate(a.getSignature());
		assertEquals("urn:example:idp", a.getIssuer().getValue());
		assertEquals("urn:example:domain", a.getIssuer().getNameQualifier());
		assertEquals(null, a.getIssuer().getSPNameQualifier());
		assertEquals("jdoe", a.getSubject().getNameID().getValue());
		assertEquals("John Doe", SAML2Utils.getXSPASubject(a));
		assertEquals("urn:oid:1.2.3", SAML2Utils.getOrganizationID(a));
		// The role value parses as an XSAny wrapping the Role element.
		XSAny r = (XSAny) SAML2Utils.getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role", a).getAttributeValues().get(0);
		// The first child of that value carries the code as an unknown attribute keyed by the
		// unqualified QName "code".
		assertEquals("112247003", ((XSAny) r.getUnknownXMLObjects().get(0)).getUnknownAttributes().get(new QName("code")));
		assertEquals(2, SAML2Utils.getAttribute("urn:example:multi", a).getAttributeValues().size());
	}
}

/*
 * A JUnit test that issues a signed identity assertion with IdentityAssertion and prints it. It
 * first bootstraps OpenSAML and parses a role-mapping XML file. It then takes a certificate and
 * private key from a JKS keystore under one alias. Last, it builds a standalone XSPA subject
 * attribute through XUASignedTokenIssuer and prints that attribute's name and first value.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.issuer.epsos.IdentityAssertion;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.w3c.dom.Document;

public class NetsmartTRCIssuer extends TestTools {
	
	@Test
	public void a() throws Exception {
		//	initialize the OpenSAML Java API
		DefaultBootstrap.bootstrap();
		
		//	prepare the XML document builder
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so the OpenSAML and DOM code see qualified element names.
		dbf.setNamespaceAware(true);
		// JAXP drops element-content whitespace only when the parser validates, which the next
		// line enables.
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		//	parse the role-mapping XML file
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));
		
		// The same password opens the keystore and the key entry read below.
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream ksIn = new FileInputStream("/opt/jboss/server/spirit/conf/ehr_keystore.jks");
		try {
			ks.load(ksIn, "KEYSTORE_PASSWORD".toCharArray());
		} finally {
			// Closing in finally releases the file even when load throws.
			ksIn.close();
		}
		// Certificate and private key both come from the single alias "ehr".
		X509Certificate cert = (X509Certificate) ks.getCertificate("ehr");
		PrivateKey kp = (PrivateKey) ks.getKey("ehr", "KEYSTORE_PASSWORD".toCharArray());
		
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
		IdentityAssertion ass = new IdentityAssertion(l);
		ass.setXmlRoleMappingFile(doc);
		// The role-mapping document is set before issue so the call can use it. The keystore
		// certificate and key are passed as the signing credentials.
		ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50, new String[]{"a"}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Apotheker", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", "xspaLocality", "TREATMENT", cert, kp, null);
		new XmlSerializer().serialize(ass.getSignedAssertionElement(), System.out);
		
		
		// Used only for its builder factory and createAttribute helper.
		XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(new ArchiveLogMessage(new Action("A"),"A"));
		AttributeBuilder ab = (AttributeBuilder) xuaIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		XSStringBuilder xsb = (XSStringBuilder) xuaIssuer.bf.getBuilder(XSString.TYPE_NAME);
		// Building with XSString.TYPE_NAME gives the AttributeValue an explicit xs:string type.
		XSString xspaSubjectXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
				XSString.TYPE_NAME);
		xspaSubjectXS.setValue("tester");
		Attribute xspaSubjectObject = xuaIssuer.createAttribute(ab,
				"XSPA Subject", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
				XSPAConstants.SUBJECT, new XSString[]{xspaSubjectXS});
		LinkedList<Attribute> li = new LinkedList<Attribute>();
		System.out.println(xspaSubjectObject.getName());
		System.out.println(xspaSubjectObject.getAttributeValues().get(0));
		li.add(xspaSubjectObject);
	}

}

/*
 * Signs an identity assertion with a freshly generated key and self-signed certificate, parses it
 * back into an OpenSAML Assertion, and issues a PoT assertion from it. The PoT result is printed,
 * run through the three SAML2Utils validations, checked for its purpose value and finally checked
 * by PoTValidator against the same certificate. testWithURI must run first, because it bootstraps
 * OpenSAML before any assertion objects are built.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.epsos.IdentityAssertion;
import com.lanbelor.saml.issuer.epsos.PoTAssertion;
import com.lanbelor.saml.validators.PoTValidator;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Assert;

import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreatePoTAssertion extends TestTools {

	@Test
	public void test() throws Throwable {
		try {
			
			ArchiveLogMessage l = new ArchiveLogMessage(new Action("TESTER"),"TESTER");

			
			
			KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
			X509CertificateCreator creat = new X509CertificateCreator();
			// This one certificate signs both assertions and is the only certificate the validator
			// below trusts.
			X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);
			
			Element identityAssertionEl = testWithURI(kp.getPrivate(), cert);
			
			Assertion identityAssertion = (Assertion) SAML2Utils.fromElement(identityAssertionEl);

			PoTAssertion ass = new PoTAssertion(l);
			// 100 and TRANSACTION_WORKFLOW go to the PoT issuer, and the assertEquals below reads
			// the purpose back from the result.
			Assertion ret = ass.issue(identityAssertion, 
					"patientID", 
					"urn:example-vendor:sts", 
					100, 
					"TRANSACTION_WORKFLOW",
					cert, kp.getPrivate());
			
			Assert.assertNotNull(ret);
			
			Element retEl = ass.getPoTElement();
			new XmlSerializer().serialize(retEl,System.out);
			SAML2Utils.validateSchema(ret);
			SAML2Utils.validateSpec(ret);
			SAML2Utils.validate(retEl);
			org.junit.Assert.assertEquals(SAML2Utils.getPurposeOfTransaction(ret), "TRANSACTION_WORKFLOW");
			
			PoTValidator validator = new PoTValidator(l);
			// The same single certificate fills both trusted certificate arrays.
			validator.validate(identityAssertion, ret, new X509Certificate[]{cert}, new X509Certificate[]{cert});
			
		} catch (Throwable e) {
			e.printStackTrace();
			// Rethrowing after printing keeps the test failing with the original exception.
			throw e;
		}
	}
	
	/**
	 * Builds and signs an identity assertion from a role mapping file and returns its signed DOM
	 * element after schema, spec and general validation.
	 */
	private Element testWithURI(PrivateKey private1, X509Certificate cert) throws Exception{
		
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setIgnoringElementContentWhitespace(true);
        // Validation turns on DTD checking while parsing, and ignoring element content whitespace
        // only takes effect in validating mode.
        dbf.setValidating(true);
        final DocumentBuilder db = dbf.newDocumentBuilder();
		
		final Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));
		
		
		
        // OpenSAML must load its configuration before its builders, marshallers and unmarshallers
        // are used.
        DefaultBootstrap.bootstrap();

        ArchiveLogMessage l = new ArchiveLogMessage(new Action("TESTER"),"TESTER");

		IdentityAssertion ass = new IdentityAssertion(l);
		ass.setXmlRoleMappingFile(doc);
		Assertion asser = ass.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", 
				"urn:example-vendor:sts", 50, new String[]{"a"},   "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", 
				"xspaSubject", "Arzt", "xspaSpeciality", "xspaOrganization", "xspaOrganizationId", "xspaType", 
				"xspaLocality", "TREATMENT",
				cert, private1, null);
		
		// The signed element is what is returned, and the Assertion object is used here only for
		// validation.
		Element el = ass.getSignedAssertionElement();
		new XmlSerializer().serialize(el,System.out);


		SAML2Utils.validateSchema(asser);
		SAML2Utils.validateSpec(asser);
		SAML2Utils.validate(el);
		
		return el;
		
	}

}

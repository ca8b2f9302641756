/*
 * Loads three stored SAML samples and checks each assertion's XML signature against one
 * certificate, to confirm that signatures still verify after parsing, canonicalization and
 * unmarshalling. Two samples are bare assertion documents. The third is a SOAP message, and
 * getAssertion digs its assertion out of the WS-Security header. The certificate comes from the
 * KeyInfo of the first sample's signature and is reused for all three checks. OpenSAML must be
 * bootstrapped before any unmarshalling, which setup does once for the class.
 */
package com.lanbelor.saml.issuer.validators.c14n;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestC14n {
	
	/**
	 * Runs once before any test; SAML2Utils.fromElement needs OpenSAML's builders and
	 * unmarshallers registered by bootstrap.
	 */
	@BeforeClass
	public static void setup() throws ConfigurationException {
		DefaultBootstrap.bootstrap();
	}

	@Test
	public void testc14nSubjectConfirmationData() throws FileNotFoundException, SAXException, IOException, ParserConfigurationException, GeneralSAMLException, ValidationException, XPathExpressionException, SamlValidationException {
		// Paths are relative to the process working directory. The third file has a .txt extension
		// but is still parsed as XML.
		File xml1 = new File("test/testData/c14n/2_saml_from_testuser.xml");
		File xml2 = new File("test/testData/c14n/2_saml_from_soap.xml");
		File xml3 = new File("test/testData/c14n/saml_testuser2_from_xua++_response.txt");

		Document doc1 = new XmlReader().read(xml1);
		Document doc2 = new XmlReader().read(xml2);
		Document doc3 = new XmlReader().read(xml3);
		// Prints the first two documents for manual inspection only; nothing is asserted on this
		// output.
		new XmlSerializer().serialize(doc1, System.out);
		System.out.println("********************************************************");
		new XmlSerializer().serialize(doc2, System.out);

		// doc1 and doc3 have an Assertion as their root element. doc2 is a SOAP envelope, so its
		// assertion is found with getAssertion instead.
		org.opensaml.saml2.core.Assertion kathiWithNS = (org.opensaml.saml2.core.Assertion) SAML2Utils.fromElement(doc1.getDocumentElement());
		org.opensaml.saml2.core.Assertion xuppwithns = (org.opensaml.saml2.core.Assertion) SAML2Utils.fromElement(doc3.getDocumentElement());

		// Takes the first certificate of the first X509Data in the first sample's signature
		// KeyInfo. A missing signature or empty list fails here with a runtime exception rather
		// than a validation error.
		X509Certificate certOS = (X509Certificate) ((X509Data) kathiWithNS.getSignature().getKeyInfo().getX509Datas().get(0)).getX509Certificates().get(0);
		// The KeyInfo certificate text is base64, and it is decoded to the raw certificate bytes
		// before parsing.
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(certOS.getValue()));

		java.security.cert.X509Certificate keyInfo_certificate = null;
		// Any parsing failure is rethrown as ValidationException, which fails the test.
		try {
			keyInfo_certificate = SAML2Utils.readX509(bais);
		} catch (Exception e) {
			throw new ValidationException("Unable to build an X509Structure");
		}
		System.out.println(keyInfo_certificate);

		org.opensaml.saml2.core.Assertion proxyAssertion = getAssertion(doc2);
		
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("A"), "A", "A");
		DefaultSAMLAssertionValidator val1 = new DefaultSAMLAssertionValidator(l);
		// The test has no assertions; it passes only if none of the three checkSignature calls
		// throws, since JUnit fails a test on any exception.
		val1.checkSignature(kathiWithNS, new java.security.cert.X509Certificate[]{keyInfo_certificate});
		
		DefaultSAMLAssertionValidator val2 = new DefaultSAMLAssertionValidator(l);
		val2.checkSignature(proxyAssertion, new java.security.cert.X509Certificate[]{keyInfo_certificate});
		
		DefaultSAMLAssertionValidator val3 = new DefaultSAMLAssertionValidator(l);
		val3.checkSignature(xuppwithns, new java.security.cert.X509Certificate[]{keyInfo_certificate});
		

	}

	/**
	 * Walks SOAP 1.2 Header, then WS-Security Security, then SAML 2.0 Assertion, and unmarshals
	 * the first assertion element found. Returns null when any level is absent; that null would
	 * reach checkSignature.
	 */
	private Assertion getAssertion(Document doc2) throws GeneralSAMLException, XPathExpressionException {
		Element envelope = doc2.getDocumentElement();
		// getElementsByTagNameNS matches descendants at any depth in document order, not only
		// direct children.
		NodeList nlEnvelope = envelope.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header");
		for (int i = 0; i < nlEnvelope.getLength(); i++) {
			Node nlEnvNode = nlEnvelope.item(i);
			if(nlEnvNode.getNodeType() == Node.ELEMENT_NODE){
				Element header = (Element) nlEnvNode;
				System.out.println(header.getLocalName());
				if(header.getLocalName().equals("Header")){
					NodeList nlHeader = header.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
					for (int j = 0; j < nlHeader.getLength(); j++) {
						Node nlHeadNode = nlHeader.item(j);
						if(nlHeadNode.getNodeType() == Node.ELEMENT_NODE){
							Element security = (Element) nlHeadNode;
							System.out.println(security.getLocalName());							
							if(security.getLocalName().equals("Security")){
								NodeList secNl = security.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
								for (int k = 0; k < secNl.getLength(); k++) {
									Node secNlNode = secNl.item(k);
									if(secNlNode.getNodeType() == Node.ELEMENT_NODE){
										Element assertion = (Element) secNlNode;
										System.out.println(assertion.getLocalName());										
										// Returns on the first match, so any later assertions in
										// the header are ignored.
										return (Assertion) SAML2Utils.fromElement(assertion);
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
}

/*
 * Builds a SOAP 1.2 envelope around an XCPD request file and issues a SAML assertion. It checks
 * that assertion against the configured trusted certificates, then adds a timestamp, a signature
 * and the SAML token. Finally it posts the message with WS-Addressing headers and prints both
 * request and response. Each step takes the document returned by the previous one. Signing is
 * given the Timestamp element name and the WS-Security utility namespace, so the timestamp is
 * added before signing and the token after. Issuer certificate, signing key and trusted
 * certificates all come from the ServerXUAConfiguration singleton.
 */
package com.lanbelor.saml;

import com.lanbelor.saml.issuer.NHIN_TokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestCreateNwHIN2011Soap {

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@Test
	public void test() throws SOAPException, ParserConfigurationException, SAXException, IOException, 
			GeneralSAMLException, SoapSecurityException, ValidationException, SamlValidationException, SoapFaultException {

		Document myEnvelope = createSoapEnvelope();

		XmlSerializer serializer = new XmlSerializer();
		serializer.serialize(myEnvelope, System.out);

		Element assertion = getNwHINAssertion();

		// OpenSAML must already be bootstrapped for this unmarshalling; the Assertion object is
		// what the check and the signing and token calls take.
		Assertion assertion_as_object = (Assertion) SAML2Utils
				.fromElement(assertion);

		ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN");
		
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();

		// Rejects the issued assertion before it is used if it fails the check against the
		// configured trusted certificates; the trailing false is passed to checkAssertion
		// unchanged.
		ServerXUAHandler.checkAssertion(assertion_as_object, l, conf.getTrusted_certs(), false);

		SoapSecurity security = new SoapSecurity();
		
		Document env_with_timestamp = security.addTimestamp(myEnvelope, 300);
		
		// Signs with the configured issuer certificate and key, and passes the assertion along
		// with the Timestamp name and utility namespace, so the timestamped document must come
		// first.
		Document envAsDocumentWithSignature = security.signSoapNHIN(
						env_with_timestamp, assertion_as_object,
						ServerXUAConfiguration.getInstance()
								.getIssuer_certificate(),
						ServerXUAConfiguration.getInstance()
								.getIssuer_signing_key(), "Timestamp", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

		// The SAML token is added to the already signed document.
		Document envAsDocumentWithSAML = security.addSamlToken(
				envAsDocumentWithSignature, assertion_as_object);

		new XmlSerializer().serialize(envAsDocumentWithSAML, System.out);

		send(envAsDocumentWithSAML);
		
	}

	private void send(Document envAsDocumentWithSAML)
			throws SOAPException, SoapFaultException, IOException {
		SoapMessagePrinter smp = SoapMessagePrinter.getInstance();
		
		SendSoapHelper ssh = new SendSoapHelper();

		String endpoint = "http://proxy-host.example:8081/SpiritProxy/XCPD";
		
		SOAPMessage toSoap = SoapSecurity.toSoap(envAsDocumentWithSAML);
		ssh.addAddressingToSoapHeader(
				toSoap.getSOAPHeader(),
				"urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery",
				endpoint, null, null, null);
		// saveChanges makes the message reflect the header edits before it is printed and sent.
		toSoap.saveChanges();

		smp.printMessage(toSoap, "REQUEST");
		SOAPMessage soapBack = ssh.send(toSoap, endpoint);
		smp.printMessage(soapBack, "RESPONSE");
		
	}

	private Document createSoapEnvelope() throws SOAPException,
			ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
		docFact.setNamespaceAware(true);
		DocumentBuilder doc = docFact.newDocumentBuilder();

		// get a document object using the parser 
		Document docEl = doc.parse(new File("test/testData/healtheway/xcpd.xml"));
		new XmlSerializer().serialize(docEl, System.out);

		// The SOAP 1.2 factory gives the envelope namespace that matches the mustUnderstand
		// attributes added later in send.
		MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
		SOAPMessage message = messageFactory.createMessage();

		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		SOAPBody soapBody = envelope.getBody();

		Document doc1 = null;
		try {
			// Exceptions from the conversion are rethrown as SOAPException, so doc1 is not
			// null after this block.
			doc1 = SoapSecurity.workaround(docEl);
		} catch (Exception e) {
			throw new SOAPException(e);
		}
		// addDocument moves the root of doc1 into the body, and SAAJ leaves doc1 unusable
		// afterwards.
		soapBody.addDocument(doc1);

		SOAPPart part = message.getSOAPPart();
		// The owner document of the SOAP part's root is the whole envelope, body included.
		return part.getDocumentElement().getOwnerDocument();
	}

	/**
	 * Issues a token with NHIN_TokenIssuer using fixed subject and organisation values and the
	 * configured issuer certificate, prints it, and returns the element.
	 */
	private Element getNwHINAssertion() throws GeneralSAMLException, IOException {
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();

		ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN");
		
		NHIN_TokenIssuer i = new NHIN_TokenIssuer(l);
		Element retu = i.issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell",
				"Walter H.Brattain IV", "Administrator", "Family Medical Clinic",
				"http://familymedicalclinic.org", "TREATMENT",
				"urn:oid:1.2.3.4", null, conf.getIssuer_certificate(),
				"http://www.wsaTo.org", "Execute");

		new XmlSerializer().serialize(retu, System.out);

		return retu;
	}

}

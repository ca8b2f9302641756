/*
 * Drives a patient-discovery request end to end against a SOAP peer that is started once for the
 * class and stopped after it. One test issues an NHIN token and puts a timestamp, a signature and
 * the token into the WS-Security header. It adds WS-Addressing, sends the request, checks the
 * addressing in the response, and then checks the token as the receiver got it. The other test
 * sends the same kind of request with no token. Both tests rebuild the last message the peer
 * recorded and hand it to ServerXUAHandler. The handler must accept the token only under the
 * issuing certificate and must refuse the token-less request.
 */
package com.lanbelor.saml;

import static com.lanbelor.saml.XuaTestDirectory.cert;
import static com.lanbelor.saml.XuaTestDirectory.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.saml.issuer.NHIN_TokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.stubs.soap.SoapPeer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP request with WS-Addressing and a signed NHIN token in its WS-Security header, sent to a
 * SOAP peer on this machine, and the receiving side's check of the token.
 */
public class SoapWithTokenTest {

	/**
	 * The response must carry this same action with "Response" appended, as the first test
	 * asserts.
	 */
	private static final String ACTION = "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery";
	private static SoapPeer peer;
	private final ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN");

	@BeforeClass
	public static void start() throws Exception {
		// Sets XuaTestDirectory.cert and key, which the issuing, signing and checking below use; a
		// second call returns at once because start skips setup once cert is set.
		XuaTestDirectory.start();
		peer = new SoapPeer();
	}

	@AfterClass
	public static void stop() {
		peer.stop();
	}

	/** The last request the peer was sent */
	private static SOAPMessage received() throws Exception {
		MimeHeaders headers = new MimeHeaders();
		// The content type tells the SOAP 1.2 factory how to read the raw bytes, so it must match
		// the SOAP 1.2 protocol the requests are built with.
		headers.addHeader("Content-Type", "application/soap+xml");
		// Only the newest entry (index size minus one) is parsed, so each test reads the request
		// it has just sent.
		return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(headers,
				new ByteArrayInputStream(peer.getReceived().get(peer.getReceived().size() - 1)));
	}

	@Test
	public void signedTokenTravelsAndIsCheckedByTheReceiver() throws Exception {
		// The argument that ConfiguredTokenTest fills with a patient resource id is null here, and
		// the peer's own URL is passed where that test gives an XCPD address.
		Element token = new NHIN_TokenIssuer(l).issueNHIN("CN=Jane Sample", "Jane Sample", "doctor", "Clinic A",
				"urn:oid:1.2.3", "TREATMENT", "urn:oid:1.2.3.4.5", null, cert, peer.getUrl(), "Execute");
		Assertion assertion = (Assertion) SAML2Utils.fromElement(token);

		SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		request.getSOAPBody().addChildElement("PRPA_IN201305UV02", "hl7", "urn:hl7-org:v3").addTextNode("query");
		SoapSecurity security = new SoapSecurity();
		// signSoapNHIN is given the element name Timestamp and the WS-Security utility namespace,
		// so the timestamp has to be in the envelope before signing.
		Document env = security.addTimestamp(SoapSecurity.toDocument(request), 300);
		env = security.signSoapNHIN(env, assertion, cert, key, "Timestamp",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		env = security.addSamlToken(env, assertion);
		SendSoapHelper sender = new SendSoapHelper();
		SOAPMessage toSoap = SoapSecurity.toSoap(env);
		// "uuid:1234" is the MessageID; the peer's RelatesTo must echo it back.
		sender.addAddressingToSoapHeader(toSoap.getSOAPHeader(), ACTION, peer.getUrl(), "uuid:1234", null, null);
		// Under SAAJ, saveChanges folds the header edits into the message before send serializes
		// it.
		toSoap.saveChanges();

		SOAPMessage response = sender.send(toSoap, peer.getUrl());
		assertEquals("uuid:1234", response.getSOAPHeader().getElementsByTagNameNS(SoapPeer.WSA, "RelatesTo").item(0).getTextContent());
		assertEquals(ACTION + "Response", response.getSOAPHeader().getElementsByTagNameNS(SoapPeer.WSA, "Action").item(0).getTextContent());

		// Parsing the bytes the peer received tests the token as it crossed the wire, not the
		// in-memory objects that were sent.
		ServerXUAHandler handler = new ServerXUAHandler(received());
		handler.createSAMLResultContainer();
		Assertion got = handler.getSAMLResultContainer().getAuthnAssertionOpensaml();
		assertEquals(assertion.getID(), got.getID());
		// With the issuing certificate as the only trusted one, this call must return normally.
		ServerXUAHandler.checkAssertion(got, l, new X509Certificate[] {cert}, false);

		// A fresh key pair with a validity of one hour (3600000 ms) either side of now, so only
		// the key differs from cert.
		X509Certificate other = new X509CertificateCreator().generateSelfSignedCertificate("CN=other",
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 3600000L),
				X509CertificateCreator.generateRSAKeyPair(2048));
		// checkAssertion must throw SamlValidationException here; if it returns, fail ends the
		// test.
		try {
			ServerXUAHandler.checkAssertion(got, l, new X509Certificate[] {other}, false);
			fail("a token of an untrusted signer was accepted");
		} catch (SamlValidationException expected) {
		}
	}

	@Test
	public void requestWithoutTokenIsRefusedByTheReceiver() throws Exception {
		// The body element is empty and no security header is added, so the request carries no
		// token.
		SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		request.getSOAPBody().addChildElement("PRPA_IN201305UV02", "hl7", "urn:hl7-org:v3");
		SendSoapHelper sender = new SendSoapHelper();
		// No MessageID is set because this test checks no response.
		sender.addAddressingToSoapHeader(request.getSOAPHeader(), ACTION, peer.getUrl(), null, null, null);
		request.saveChanges();
		// The response is ignored; sending only makes the peer record the request.
		sender.send(request, peer.getUrl());
		// Only GeneralSAMLException is expected; any other exception propagates and fails the
		// test.
		try {
			new ServerXUAHandler(received()).createSAMLResultContainer();
			fail("a request without a token was accepted");
		} catch (GeneralSAMLException expected) {
		}
	}
}

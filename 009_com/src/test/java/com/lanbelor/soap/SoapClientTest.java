/*
 * Runs SoapClient against a local SOAP 1.2 peer whose timeouts come from a settings file written
 * at class start. start writes SSysCfg.properties with a 2000 ms connection timeout and a 1000 ms
 * read timeout into a fresh temporary folder, and points spiritCfgDir at it before any client is
 * made. ping builds each request body and envelope, and the tests check the round trip, the
 * mapping of a fault to SoapFaultException and the read timeout.
 */
package com.lanbelor.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.stubs.soap.SoapPeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SoapClient against a local SOAP 1.2 peer, with the timeouts taken from a settings file.
 */
public class SoapClientTest {

	/**
	 * Shared by all tests, so each test counts received messages from where it starts.
	 */
	private static SoapPeer peer;

	@BeforeClass
	public static void start() throws Exception {
		File cfg = Files.createTempDirectory("spiritCfg").toFile();
		try (FileWriter w = new FileWriter(new File(cfg, "SSysCfg.properties"))) {
			w.write("soap.connection.timeout=2000\nsoap.read.timeout=1000\n");
		}
		System.setProperty("spiritCfgDir", cfg.getAbsolutePath());
		peer = new SoapPeer();
	}

	@AfterClass
	public static void stop() {
		peer.stop();
	}

	private static SOAPMessage ping(String url, String text) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Needed so the Ping element keeps its namespace and the answer can be searched by
		// namespace.
		f.setNamespaceAware(true);
		Document body = f.newDocumentBuilder().newDocument();
		Element ping = body.createElementNS("urn:test:ping", "p:Ping");
		ping.setTextContent(text);
		body.appendChild(ping);
		// The action urn:test:Ping is what the peer answers with urn:test:PingResponse.
		return new SoapMessageCreator().createSoap(new SoapParameter(new SoapEndpoint(url, null), "urn:test:Ping"), body);
	}

	@Test
	public void requestReturnsTheAnswerOfThePeer() throws Exception {
		SoapClient client = new SoapClient();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		client.setLogOutputStream(log);
		// The peer is shared, so only the growth from this count is asserted.
		int before = peer.getReceived().size();

		// The cookie and authorization values travel as the HTTP headers checked below.
		SOAPMessage response = client.request(ping(peer.getUrl(), "hello"), peer.getUrl(), "JSESSIONID=42", "Basic dXNlcjpwYXNz");

		assertEquals(before + 1, peer.getReceived().size());
		Document answer = response.getSOAPBody().getOwnerDocument();
		assertEquals("hello", answer.getElementsByTagNameNS("urn:test:ping", "Ping").item(0).getTextContent());
		assertEquals("urn:test:PingResponse", answer.getElementsByTagNameNS(SoapMessageCreator.WSA_NS, "Action").item(0).getTextContent());
		String sent = new String(peer.getReceived().get(before), "UTF-8");
		String relatesTo = answer.getElementsByTagNameNS(SoapMessageCreator.WSA_NS, "RelatesTo").item(0).getTextContent();
		// RelatesTo must carry a urn:uuid: value that also appears in the request sent, which ties
		// the answer to it.
		assertTrue(relatesTo.startsWith("urn:uuid:") && sent.contains(relatesTo));
		assertTrue(peer.getRequestHeaders().contains("Cookie: JSESSIONID=42"));
		assertTrue(peer.getRequestHeaders().contains("Authorization: Basic dXNlcjpwYXNz"));
		String logged = log.toString("UTF-8");
		// The log stream given to the client receives the URL and both the request and the
		// response.
		assertTrue(logged.contains("URL = " + peer.getUrl()) && logged.contains("CLIENT REQUEST") && logged.contains("CLIENT RESPONSE"));
	}

	@Test
	public void faultComesBackAsSoapFaultException() throws Exception {
		SOAPMessage request = ping(peer.getUrl(), "fault");
		Element block = request.getSOAPHeader().getOwnerDocument().createElementNS("urn:test:unknown", "u:Block");
		// A header block from an unknown namespace, marked mustUnderstand in the SOAP 1.2 envelope
		// namespace, makes the peer answer with a MustUnderstand fault naming that namespace.
		block.setAttributeNS("http://www.w3.org/2003/05/soap-envelope", "env:mustUnderstand", "true");
		request.getSOAPHeader().appendChild(block);
		// Applies the added header to the message before it is sent.
		request.saveChanges();
		try {
			new SoapClient().request(request, peer.getUrl());
			fail("a fault must throw");
		} catch (SoapFaultException e) {
			assertEquals("env:MustUnderstand", e.getCode());
			assertTrue(e.getReason().contains("urn:test:unknown"));
			assertNotNull(e.getSoapDocument());
		}
	}

	@Test
	public void readTimeoutComesFromTheSettings() throws Exception {
		SoapPeer slow = new SoapPeer();
		// A separate peer that answers only after 4000 ms, well past the 1000 ms read timeout.
		slow.setResponseDelay(4000);
		long start = System.currentTimeMillis();
		try {
			new SoapClient().request(ping(slow.getUrl(), "slow"), slow.getUrl());
			fail("the read timeout of 1000 ms must end the call");
		} catch (SOAPException e) {
			assertTrue(e.getCause() instanceof SocketTimeoutException);
			// Under 3500 ms shows the call ended on the read timeout and not on the delayed
			// answer.
			assertTrue(System.currentTimeMillis() - start < 3500);
		} finally {
			slow.stop();
		}
	}
}

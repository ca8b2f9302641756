/*
 * Unlike a real service, it answers a request to any path and with any HTTP method, not only a
 * POST to the URL that getUrl gives out.
 */
package com.lanbelor.stubs.soap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for a remote SOAP 1.2 service, on 127.0.0.1 at a free port. It keeps every request
 * it is sent and answers from it as a SOAP node would: the body of the request comes back in the
 * response body, with WS-Addressing Action (request action + "Response") and RelatesTo (request
 * MessageID). A message that is no SOAP 1.2 envelope gets a VersionMismatch or Sender fault, a
 * mustUnderstand header block other than WS-Addressing or WS-Security a MustUnderstand fault; the
 * WS-Security header is kept with the request, for the service's own check of it.
 */
public class SoapPeer {

	public static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String WSA = "http://www.w3.org/2005/08/addressing";
	public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private final HttpServer server;
	private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
	private final List<String> requestHeaders = new CopyOnWriteArrayList<String>();
	private volatile long responseDelay = 0;

	public SoapPeer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
	}

	/** The raw requests received, oldest first. */
	public List<byte[]> getReceived() {
		return received;
	}

	/** "Name: value" of the Cookie, Authorization and Content-Type headers of each request. */
	public List<String> getRequestHeaders() {
		return requestHeaders;
	}

	/** Makes the peer wait this long before it answers, as a slow service does. */
	public void setResponseDelay(long millis) {
		this.responseDelay = millis;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] request;
		try (InputStream in = exchange.getRequestBody()) {
			request = in.readAllBytes();
		}
		received.add(request);
		for (String name : new String[] { "Cookie", "Authorization", "Content-Type" }) {
			if (exchange.getRequestHeaders().getFirst(name) != null) {
				requestHeaders.add(name + ": " + exchange.getRequestHeaders().getFirst(name));
			}
		}
		try {
			if (responseDelay > 0) Thread.sleep(responseDelay);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document in;
			try {
				in = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			} catch (Exception e) {
				respond(exchange, 400, fault(factory, "env:Sender", "Not well-formed XML: " + e.getMessage()));
				return;
			}
			Element envelope = in.getDocumentElement();
			if (!"Envelope".equals(envelope.getLocalName()) || !SOAP12.equals(envelope.getNamespaceURI())) {
				boolean soap11 = SOAP11.equals(envelope.getNamespaceURI());
				respond(exchange, soap11 ? 500 : 400, fault(factory, soap11 ? "env:VersionMismatch" : "env:Sender", "A SOAP 1.2 envelope is expected"));
				return;
			}
			// Only the first Header and the first Body child are looked up, and their order and
			// any other elements beside them go unchecked, whereas SOAP 1.2 allows only an
			// optional Header followed by the Body as the envelope's element children.
			Element header = child(envelope, SOAP12, "Header");
			Element body = child(envelope, SOAP12, "Body");
			if (body == null) {
				respond(exchange, 400, fault(factory, "env:Sender", "The envelope has no Body"));
				return;
			}
			String action = null;
			String messageId = null;
			for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) continue;
				Element block = (Element) n;
				String mu = block.getAttributeNS(SOAP12, "mustUnderstand");
				if (WSA.equals(block.getNamespaceURI())) {
					if ("Action".equals(block.getLocalName())) action = block.getTextContent().trim();
					if ("MessageID".equals(block.getLocalName())) messageId = block.getTextContent().trim();
				} else if (("true".equals(mu) || "1".equals(mu)) && !WSSE.equals(block.getNamespaceURI())) {
					respond(exchange, 500, fault(factory, "env:MustUnderstand", "Header block not understood: {" + block.getNamespaceURI() + "}" + block.getLocalName()));
					return;
				}
			}
			Document out = newEnvelope(factory);
			Element outHeader = (Element) out.getDocumentElement().getFirstChild();
			Element outBody = (Element) outHeader.getNextSibling();
			if (action != null) addText(outHeader, "wsa:Action", action + "Response");
			if (messageId != null) addText(outHeader, "wsa:RelatesTo", messageId);
			for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
				outBody.appendChild(out.importNode(n, true));
			}
			respond(exchange, 200, out);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Document newEnvelope(DocumentBuilderFactory factory) throws Exception {
		Document doc = factory.newDocumentBuilder().newDocument();
		Element envelope = doc.createElementNS(SOAP12, "env:Envelope");
		envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsa", WSA);
		doc.appendChild(envelope);
		envelope.appendChild(doc.createElementNS(SOAP12, "env:Header"));
		envelope.appendChild(doc.createElementNS(SOAP12, "env:Body"));
		return doc;
	}

	private static Document fault(DocumentBuilderFactory factory, String code, String reason) throws Exception {
		Document doc = newEnvelope(factory);
		Element body = (Element) doc.getDocumentElement().getLastChild();
		Element fault = doc.createElementNS(SOAP12, "env:Fault");
		body.appendChild(fault);
		Element codeElement = doc.createElementNS(SOAP12, "env:Code");
		fault.appendChild(codeElement);
		addText(codeElement, "env:Value", code);
		Element reasonElement = doc.createElementNS(SOAP12, "env:Reason");
		fault.appendChild(reasonElement);
		Element text = addText(reasonElement, "env:Text", reason);
		text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
		return doc;
	}

	private static Element addText(Element parent, String qname, String value) {
		String ns = qname.startsWith("wsa:") ? WSA : SOAP12;
		Element e = parent.getOwnerDocument().createElementNS(ns, qname);
		e.setTextContent(value);
		parent.appendChild(e);
		return e;
	}

	private static Element child(Element parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static void respond(HttpExchange exchange, int status, Document doc) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(buffer));
		byte[] body = buffer.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

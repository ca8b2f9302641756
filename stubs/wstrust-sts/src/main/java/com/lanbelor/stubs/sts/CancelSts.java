/*
 * Each request body posted under /sts is stored as text and parsed with a namespace-aware DOM
 * parser. cancel either removes the referenced ID from the token set and returns the success
 * envelope, or throws, and handle turns the exception message into the fault.
 */
package com.lanbelor.stubs.sts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a WS-Trust 1.3 security token service (SOAP 1.2) on 127.0.0.1. It issues nothing:
 * it is told of the tokens (assertion IDs) that it is to know, and answers a Cancel request
 * (wst:RequestSecurityToken with RequestType .../Cancel and CancelTarget/SecurityTokenReference/Reference@URI)
 * of a known token with a RequestSecurityTokenResponse holding RequestedTokenCancelled, forgetting the
 * token; any other request gets a SOAP 1.2 Sender fault (wst:InvalidRequest). It keeps the requests.
 * <p>
 * {@code java -jar stubs-wstrust-sts.jar PORT TOKENID...} serves at http://127.0.0.1:PORT/sts.
 */
public class CancelSts {

	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public CancelSts(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sts", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sts";
	}

	/** The token of the ID counts as issued. */
	public void tokenIssued(String id) {
		tokens.add(id);
	}

	public boolean isKnown(String id) {
		return tokens.contains(id);
	}

	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			in.transferTo(buf);
			String request = buf.toString("UTF-8");
			requests.add(request);
			String answer;
			try {
				answer = cancel(request);
			} catch (Exception e) {
				answer = fault(e.getMessage());
			}
			byte[] b = answer.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			// A fault is answered with HTTP 500, whereas the SOAP 1.2 HTTP binding maps an
			// env:Sender fault to 400 Bad Request.
			ex.sendResponseHeaders(answer.contains("<env:Fault>") ? 500 : 200, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private String cancel(String request) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request.getBytes("UTF-8")));
		if (!SOAP12.equals(doc.getDocumentElement().getNamespaceURI()))
			throw new Exception("not a SOAP 1.2 envelope");
		Element rst = first(doc, WST, "RequestSecurityToken");
		Element type = first(doc, WST, "RequestType");
		if (rst == null || type == null || !(WST + "/Cancel").equals(type.getTextContent().trim()))
			throw new Exception("not a WS-Trust Cancel request");
		Element target = first(doc, WST, "CancelTarget");
		Element ref = target == null ? null : (Element) target.getElementsByTagNameNS(WSSE, "Reference").item(0);
		String id = ref == null ? "" : ref.getAttribute("URI");
		if (id.startsWith("#"))
			id = id.substring(1);
		if (!tokens.remove(id))
			throw new Exception("unknown token '" + id + "'");
		return "<env:Envelope xmlns:env=\"" + SOAP12 + "\" xmlns:wst=\"" + WST + "\"><env:Body>"
				+ "<wst:RequestSecurityTokenResponse><wst:RequestedTokenCancelled/></wst:RequestSecurityTokenResponse>"
				+ "</env:Body></env:Envelope>";
	}

	private static Element first(Document doc, String ns, String name) {
		NodeList nl = doc.getElementsByTagNameNS(ns, name);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	private static String fault(String reason) {
		String text = reason == null ? "invalid request" : reason.replace("&", "&amp;").replace("<", "&lt;");
		return "<env:Envelope xmlns:env=\"" + SOAP12 + "\" xmlns:wst=\"" + WST + "\"><env:Body><env:Fault>"
				+ "<env:Code><env:Value>env:Sender</env:Value><env:Subcode><env:Value>wst:InvalidRequest</env:Value></env:Subcode></env:Code>"
				+ "<env:Reason><env:Text xml:lang=\"en\">" + text + "</env:Text></env:Reason>"
				+ "</env:Fault></env:Body></env:Envelope>";
	}

	public static void main(String[] args) throws Exception {
		CancelSts sts = new CancelSts(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++)
			sts.tokenIssued(args[i]);
		System.out.println("STS at " + sts.getUrl() + " knows " + sts.tokens);
	}
}

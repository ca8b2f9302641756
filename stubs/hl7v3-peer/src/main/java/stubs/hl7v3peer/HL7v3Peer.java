/*
 * Serves the HL7 v3 PIX, PDQ and patient encounter exchanges over SOAP 1.2 from one JDK HttpServer
 * on the loopback address. Patients, encounters, received notifications and open PDQ queries are
 * kept only in memory, so all of them are lost when the server stops. handle parses each POST and
 * passes the first element of the SOAP Body to process, which picks the action from the end of the
 * path and the message's element name. Answers are built as strings. A GET on any path returns a
 * plain-text dump of the stored data instead of SOAP.
 */
package stubs.hl7v3peer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the HL7 v3 actors the HL7 v2/v3 bridge sends to (IHE PIX/PDQ v3 and the patient
 * encounter messages), over SOAP 1.2 on 127.0.0.1: a PIX manager (/pixmanager), a PDQ supplier
 * (/pdqsupplier), a patient encounter consumer (/peconsumer) and a PIX consumer (/pixconsumer).
 * It keeps the patients and encounters it is sent (add, revise, merge, link, unlink, nullify,
 * change of identifier: the v2 event in the control act's reasonCode tells the kind of a
 * duplicates resolved), answers PIX and PDQ queries from them, pages PDQ answers (continuation,
 * cancel), and answers a query for an unknown patient with the v3 error answer. GET / lists what
 * it holds.
 */
public class HL7v3Peer {

	/** A patient: its identifiers (root|extension) and demographics by name. */
	public static class Patient {
		public final Set<String> ids = new LinkedHashSet<String>();
		public final Map<String, String> person = new LinkedHashMap<String, String>();
		public final Set<Patient> links = new LinkedHashSet<Patient>();
	}

	/** An encounter: its class (IMP, AMB, EMER), status and patient identifiers. */
	public static class Encounter {
		public String encounterClass;
		public String status;
		public final Set<String> patientIds = new LinkedHashSet<String>();
	}

	private static final String[] PERSON = {"family", "given", "administrativeGenderCode/@code", "birthTime/@value",
			"streetAddressLine", "city", "state", "postalCode", "country"};

	private final HttpServer server;
	public final List<Patient> patients = new ArrayList<Patient>();
	public final Map<String, Encounter> encounters = new LinkedHashMap<String, Encounter>();
	public final List<Patient> notifications = new ArrayList<Patient>();
	private final Map<String, List<Patient>> queries = new HashMap<String, List<Patient>>();

	public HL7v3Peer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HL7v3Peer peer = new HL7v3Peer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("HL7 v3 peer at http://127.0.0.1:" + peer.getPort() + "/{pixmanager,pdqsupplier,peconsumer,pixconsumer}");
	}

	/** @return the patient with the identifier (root|extension), null when there is none */
	public synchronized Patient patient(String id) {
		for (Patient p : patients) {
			if (p.ids.contains(id)) {
				return p;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				answer = dump();
			} else {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				Element body = first(doc.getDocumentElement(), "Body");
				Element message = null;
				for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						message = (Element) n;
						break;
					}
				}
				answer = envelope(process(exchange.getRequestURI().getPath(), message));
			}
		} catch (Exception e) {
			status = 500;
			// Every failure, including a request that cannot be parsed, becomes an env:Receiver
			// fault with status 500. The SOAP 1.2 HTTP binding gives a badly formed request an
			// env:Sender fault with status 400, so a client's handling of sender faults is never
			// exercised against this peer.
			answer = envelope("<env:Fault><env:Code><env:Value>env:Receiver</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">"
					+ x(String.valueOf(e)) + "</env:Text></env:Reason></env:Fault>");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "GET".equals(exchange.getRequestMethod()) ? "text/plain; charset=utf-8"
				: "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String process(String path, Element m) {
		String name = m.getLocalName();
		Element act = first(m, "controlActProcess");
		if (path.endsWith("/pixconsumer") && name.equals("PRPA_IN201302UV02")) {
			notifications.add(read(first(act, "subject", "registrationEvent", "subject1", "patient")));
			return ack(m, null);
		}
		if (path.endsWith("/peconsumer") && name.startsWith("PRPA_IN40")) {
			return encounter(m, first(act, "subject", "encounterEvent"));
		}
		if (path.endsWith("/pdqsupplier")) {
			return name.equals("PRPA_IN201305UV02") ? findCandidates(m, first(act, "queryByParameter")) : continuation(m, first(act, "queryContinuation"));
		}
		if (!path.endsWith("/pixmanager")) {
			throw new IllegalArgumentException("No " + name + " at " + path);
		}
		if (name.equals("PRPA_IN201309UV02")) {
			return getIdentifiers(m, first(act, "queryByParameter"));
		}
		Element event = first(act, "subject", "registrationEvent");
		Patient sent = read(first(event, "subject1", "patient"));
		Patient stored = find(sent.ids);
		String reason = attr(first(act, "reasonCode"), "code");
		if (name.equals("PRPA_IN201301UV02") || name.equals("PRPA_IN201302UV02")) {
			if (stored == null) {
				patients.add(sent);
			} else {
				stored.ids.addAll(sent.ids);
				stored.person.putAll(sent.person);
			}
		} else if (name.equals("PRPA_IN201303UV02")) {
			if (stored == null) {
				return ack(m, "Unknown patient " + sent.ids);
			}
			remove(stored);
		} else if (name.equals("PRPA_IN201304UV02")) {
			Patient prior = read(first(event, "replacementOf", "priorRegistration", "subject1", "priorRegisteredRole"));
			Patient other = find(prior.ids);
			if ("A24".equals(reason) || "A37".equals(reason)) {
				if (stored == null || other == null) {
					return ack(m, "Unknown patient " + (stored == null ? sent.ids : prior.ids));
				}
				if ("A24".equals(reason)) {
					stored.links.add(other);
					other.links.add(stored);
				} else {
					stored.links.remove(other);
					other.links.remove(stored);
				}
			} else if (other == null) {
				return ack(m, "Unknown patient " + prior.ids);
			} else if (stored == null && !"A40".equals(reason)) {
				other.ids.removeAll(prior.ids);
				other.ids.addAll(sent.ids);
			} else {
				if (stored == null) {
					patients.add(stored = sent);
				}
				if (other != stored) {
					stored.ids.addAll(other.ids);
					remove(other);
				}
			}
		} else {
			throw new IllegalArgumentException("No " + name + " at " + path);
		}
		return ack(m, null);
	}

	private void remove(Patient p) {
		patients.remove(p);
		for (Patient q : patients) {
			q.links.remove(p);
		}
	}

	private Patient find(Set<String> ids) {
		for (String id : ids) {
			if (patient(id) != null) {
				return patient(id);
			}
		}
		return null;
	}

	private String encounter(Element m, Element e) {
		String id = ids(e, "id").iterator().next();
		Encounter encounter = encounters.get(id);
		String status = attr(first(e, "statusCode"), "code");
		if (encounter == null && !"active".equals(status)) {
			return ack(m, "Unknown encounter " + id);
		}
		if ("nullified".equals(status)) {
			encounters.remove(id);
		} else {
			if (encounter == null) {
				encounters.put(id, encounter = new Encounter());
			}
			encounter.encounterClass = attr(first(e, "code"), "code");
			encounter.status = status;
			encounter.patientIds.addAll(ids(first(e, "subject", "patient"), "id"));
		}
		return ack(m, null);
	}

	private String getIdentifiers(Element m, Element query) {
		Element parameters = first(query, "parameterList");
		Patient p = find(ids(first(parameters, "patientIdentifier"), "value"));
		if (p == null) {
			return response(m, "PRPA_IN201310UV02", query, "AE", "Unknown patient identifier", null, 0);
		}
		Set<String> domains = new LinkedHashSet<String>();
		for (Element source : children(parameters, "dataSource")) {
			domains.add(attr(first(source, "value"), "root"));
		}
		Patient answer = new Patient();
		for (Patient q : withLinks(p)) {
			for (String id : q.ids) {
				if (domains.isEmpty() || domains.contains(id.substring(0, id.indexOf('|')))) {
					answer.ids.add(id);
				}
			}
		}
		List<Patient> list = new ArrayList<Patient>();
		list.add(answer);
		return response(m, "PRPA_IN201310UV02", query, answer.ids.isEmpty() ? "NF" : "OK", null, list, 0);
	}

	private Set<Patient> withLinks(Patient p) {
		Set<Patient> all = new LinkedHashSet<Patient>();
		all.add(p);
		all.addAll(p.links);
		return all;
	}

	private String findCandidates(Element m, Element query) {
		Element parameters = first(query, "parameterList");
		Patient wanted = new Patient();
		for (String param : new String[] {"livingSubjectName/value", "livingSubjectAdministrativeGender", "livingSubjectBirthTime", "patientAddress/value"}) {
			Element e = first(parameters, param.split("/"));
			if (e != null) {
				read(e, wanted.person);
			}
		}
		Set<String> ids = ids(first(parameters, "livingSubjectId"), "value");
		List<Patient> found = new ArrayList<Patient>();
		for (Patient p : patients) {
			boolean match = ids.isEmpty() || find(ids) == p;
			for (Map.Entry<String, String> e : wanted.person.entrySet()) {
				String value = p.person.get(e.getKey());
				// The IHE PDQ profile leaves matching to the supplier. Here the rule is fixed:
				// each queried demographic field must be a case-insensitive prefix of the stored
				// value, and a patient lacking that field never matches. For example, a queried
				// family "smi" matches a stored "Smith".
				match &= value != null && value.toUpperCase().startsWith(e.getValue().toUpperCase());
			}
			if (match) {
				found.add(p);
			}
		}
		String quantity = attr(first(query, "initialQuantity"), "value");
		String queryId = attr(first(query, "queryId"), "extension");
		queries.put(queryId, found);
		return page(m, query, queryId, quantity);
	}

	private String continuation(Element m, Element continuation) {
		String queryId = attr(first(continuation, "queryId"), "extension");
		if (!queries.containsKey(queryId)) {
			return "aborted".equals(attr(first(continuation, "statusCode"), "code")) ? ack(m, "Unknown query " + queryId)
					: response(m, "PRPA_IN201306UV02", continuation, "AE", "Unknown query " + queryId, null, 0);
		}
		if ("aborted".equals(attr(first(continuation, "statusCode"), "code"))) {
			queries.remove(queryId);
			return ack(m, null);
		}
		return page(m, continuation, queryId, attr(first(continuation, "continuationQuantity"), "value"));
	}

	private String page(Element m, Element query, String queryId, String quantity) {
		List<Patient> rest = queries.get(queryId);
		int n = quantity == null ? rest.size() : Math.min(rest.size(), Integer.parseInt(quantity));
		List<Patient> page = new ArrayList<Patient>(rest.subList(0, n));
		rest.subList(0, n).clear();
		if (rest.isEmpty()) {
			queries.remove(queryId);
		}
		return response(m, "PRPA_IN201306UV02", query, page.isEmpty() ? "NF" : "OK", null, page, rest.size());
	}

	private static Patient read(Element patient) {
		Patient p = new Patient();
		p.ids.addAll(ids(patient, "id"));
		Element person = first(patient, "patientPerson");
		if (person != null) {
			read(person, p.person);
		}
		return p;
	}

	private static void read(Element e, Map<String, String> person) {
		for (String path : PERSON) {
			String[] steps = path.split("/");
			String value = null;
			for (Element found : descendants(e, steps[0])) {
				value = steps.length > 1 ? found.getAttribute(steps[1].substring(1)) : found.getTextContent();
			}
			if (steps[0].equals("administrativeGenderCode") || steps[0].equals("birthTime")) {
				Element v = first(e, "value");
				if (value == null && v != null && e.getLocalName().startsWith("livingSubject")) {
					value = v.getAttribute(steps[1].substring(1));
				}
			}
			if (value != null && value.length() > 0) {
				person.put(path, value);
			}
		}
	}

	private static Set<String> ids(Element parent, String name) {
		Set<String> ids = new LinkedHashSet<String>();
		for (Element id : children(parent, name)) {
			ids.add(id.getAttribute("root") + "|" + id.getAttribute("extension"));
		}
		return ids;
	}

	private String ack(Element m, String error) {
		return wrapper(m, "MCCI_IN000002UV01", error) + "</MCCI_IN000002UV01>";
	}

	private String response(Element m, String name, Element query, String code, String error, List<Patient> found, int remaining) {
		StringBuilder s = new StringBuilder(wrapper(m, name, error));
		s.append("<controlActProcess classCode=\"CACT\" moodCode=\"EVN\"><code code=\"").append(name.replace("_IN", "_TE"))
				.append("\" codeSystem=\"2.16.840.1.113883.1.6\"/>");
		for (Patient p : found == null ? new ArrayList<Patient>() : found) {
			s.append("<subject typeCode=\"SUBJ\"><registrationEvent classCode=\"REG\" moodCode=\"EVN\"><statusCode code=\"active\"/>"
					+ "<subject1 typeCode=\"SBJ\"><patient classCode=\"PAT\">");
			for (String id : p.ids) {
				s.append(id(id));
			}
			s.append("<statusCode code=\"active\"/><patientPerson classCode=\"PSN\" determinerCode=\"INSTANCE\"><name>");
			s.append(text("given", p.person.get("given"))).append(text("family", p.person.get("family"))).append("</name>");
			if (p.person.containsKey("administrativeGenderCode/@code")) {
				s.append("<administrativeGenderCode code=\"").append(x(p.person.get("administrativeGenderCode/@code"))).append("\"/>");
			}
			if (p.person.containsKey("birthTime/@value")) {
				s.append("<birthTime value=\"").append(x(p.person.get("birthTime/@value"))).append("\"/>");
			}
			s.append("<addr>");
			for (String part : new String[] {"streetAddressLine", "city", "state", "postalCode", "country"}) {
				s.append(text(part, p.person.get(part)));
			}
			s.append("</addr></patientPerson></patient></subject1></registrationEvent></subject>");
		}
		s.append("<queryAck><queryId root=\"").append(x(attr(first(query, "queryId"), "root"))).append("\" extension=\"")
				.append(x(attr(first(query, "queryId"), "extension"))).append("\"/><queryResponseCode code=\"").append(code).append("\"/>");
		if (found != null) {
			s.append("<resultTotalQuantity value=\"").append(found.size() + remaining).append("\"/><resultCurrentQuantity value=\"")
					.append(found.size()).append("\"/><resultRemainingQuantity value=\"").append(remaining).append("\"/>");
		}
		return s.append("</queryAck>").append(query.getLocalName().equals("queryByParameter") ? x(query) : "")
				.append("</controlActProcess></").append(name).append(">").toString();
	}

	/** The transmission wrapper of an answer to m, with an accept acknowledgement (AE with the error). */
	private static String wrapper(Element m, String name, String error) {
		Element requestId = first(m, "id");
		return "<" + name + " xmlns=\"urn:hl7-org:v3\" ITSVersion=\"XML_1.0\">" + id("1.3.6.1.4.1.21998.2.1.99|" + UUID.randomUUID())
				+ "<creationTime value=\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\"/>"
				+ "<interactionId root=\"2.16.840.1.113883.1.6\" extension=\"" + name + "\"/><processingCode code=\"P\"/>"
				+ "<processingModeCode code=\"T\"/><acceptAckCode code=\"NE\"/>"
				+ "<receiver typeCode=\"RCV\">" + x(first(m, "sender", "device")) + "</receiver>"
				+ "<sender typeCode=\"SND\">" + x(first(m, "receiver", "device")) + "</sender>"
				+ "<acknowledgement><typeCode code=\"" + (error == null ? "AA" : "AE") + "\"/><targetMessage>"
				+ id(attr(requestId, "root") + "|" + attr(requestId, "extension")) + "</targetMessage>"
				+ (error == null ? "" : "<acknowledgementDetail typeCode=\"E\"><code code=\"204\" codeSystem=\"2.16.840.1.113883.12.357\" displayName=\""
						+ x(error) + "\"/></acknowledgementDetail>")
				+ "</acknowledgement>";
	}

	private static String id(String rootAndExtension) {
		int i = rootAndExtension.indexOf('|');
		return "<id root=\"" + x(rootAndExtension.substring(0, i)) + "\" extension=\"" + x(rootAndExtension.substring(i + 1)) + "\"/>";
	}

	private static String text(String name, String value) {
		return value == null ? "" : "<" + name + ">" + x(value) + "</" + name + ">";
	}

	private static String envelope(String body) {
		// The envelope has no env:Header, so answers carry no WS-Addressing Action or RelatesTo,
		// which the IHE v3 transactions use. A client that requires those headers finds none.
		return "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>" + body + "</env:Body></env:Envelope>";
	}

	private synchronized String dump() {
		StringBuilder s = new StringBuilder();
		for (Patient p : patients) {
			s.append("patient ").append(p.ids).append(' ').append(p.person).append(" linked to ").append(p.links.size()).append('\n');
		}
		for (Map.Entry<String, Encounter> e : encounters.entrySet()) {
			s.append("encounter ").append(e.getKey()).append(' ').append(e.getValue().encounterClass).append(' ')
					.append(e.getValue().status).append(' ').append(e.getValue().patientIds).append('\n');
		}
		for (Patient p : notifications) {
			s.append("notification ").append(p.ids).append(' ').append(p.person).append('\n');
		}
		return s.toString();
	}

	private static Element first(Element parent, String... path) {
		Element e = parent;
		for (String step : path) {
			List<Element> found = e == null ? new ArrayList<Element>() : children(e, step);
			e = found.isEmpty() ? null : found.get(0);
		}
		return e;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static List<Element> descendants(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		org.w3c.dom.NodeList all = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < all.getLength(); i++) {
			list.add((Element) all.item(i));
		}
		return list;
	}

	private static String attr(Element e, String name) {
		return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
	}

	/** @return the text escaped for XML */
	private static String x(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** @return the element as XML */
	private static String x(Element e) {
		if (e == null) {
			return "";
		}
		try {
			javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
			java.io.StringWriter w = new java.io.StringWriter();
			t.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(w));
			return w.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}

package stubs.auditvalidator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for the remote audit message validation service. It listens on 127.0.0.1 for
 * "POST /validate?validator=NAME" with an audit message as the body, checks the message against
 * the audit message schema of DICOM PS3.15 A.5.1 (audit-message.xsd) and, for the validators
 * named after an event, the event's codes, and answers "PASSED" or "FAILED" with the errors.
 */
public class AuditMessageValidator {

	/**
	 * The codes a validator's event needs, by a word of the validator's name: EventID, then
	 * EventTypeCode (or null).
	 */
	private static final Map<String, String[]> EVENTS = Map.of(
			"Application Entity Start", new String[] { "110100", "110120" },
			"Application Entity Stop", new String[] { "110100", "110121" },
			"Audit Log Used", new String[] { "110101", null },
			"User Authentication Login", new String[] { "110114", "110122" },
			"User Authentication Logout", new String[] { "110114", "110123" });

	private final HttpServer server;
	private final Schema schema;

	public AuditMessageValidator(int port) throws Exception {
		schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(AuditMessageValidator.class.getResource("/audit-message.xsd"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/validate", this::validate);
		server.start();
	}

	/**
	 * The address to post to.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/validate";
	}

	public void stop() {
		server.stop(0);
	}

	private void validate(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String validatorName = query == null ? "" : URLDecoder.decode(query.replaceFirst("^validator=", ""), StandardCharsets.UTF_8);
		List<String> errors = check(validatorName, exchange.getRequestBody().readAllBytes());
		byte[] answer = (errors.isEmpty() ? "PASSED" : "FAILED\n" + String.join("\n", errors)).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private List<String> check(String validatorName, byte[] message) {
		List<String> errors = new ArrayList<String>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(message));
			Validator validator = schema.newValidator();
			validator.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) {
					errors.add(e.getMessage());
				}

				public void fatalError(SAXParseException e) {
					errors.add(e.getMessage());
				}
			});
			validator.validate(new DOMSource(document));
			for (Map.Entry<String, String[]> event : EVENTS.entrySet()) {
				if (validatorName.contains(event.getKey())) {
					expectCode(document, "EventID", event.getValue()[0], errors);
					expectCode(document, "EventTypeCode", event.getValue()[1], errors);
				}
			}
		} catch (Exception e) {
			errors.add(e.toString());
		}
		return errors;
	}

	private static void expectCode(Document document, String element, String code, List<String> errors) {
		if (code == null) {
			return;
		}
		NodeList codes = document.getElementsByTagName(element);
		for (int i = 0; i < codes.getLength(); i++) {
			if (code.equals(((Element) codes.item(i)).getAttribute("csd-code"))) {
				return;
			}
		}
		errors.add(element + " " + code + " is missing");
	}

	/**
	 * Argument: the port to listen on.
	 */
	public static void main(String[] args) throws Exception {
		AuditMessageValidator validator = new AuditMessageValidator(Integer.parseInt(args[0]));
		System.out.println("Audit message validation service at " + validator.getUrl());
	}
}

/*
 * Sends each XDS transaction audit through XdsAudit to a syslog repository stub on a local UDP
 * port and checks what arrives. XdsAudit's host and port are static: they are set once in start
 * and shared by both tests. Every log call is followed by expect, which takes the next received
 * message. Audits are therefore matched strictly in the order sent, and one missing or extra
 * message shifts every later check. A message passes when each expected string equals some
 * attribute value or text node in its XML.
 */
package com.lanbelor.xds.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.auditrepository.SyslogRepository;

/**
 * Each XDS transaction audit, sent to the local audit record repository at the host and port set
 * on XdsAudit.
 */
public class XdsAuditTest {

	/**
	 * A SAML 2 assertion with an issuer, a NameID that has an SPProvidedID, a subject-id attribute
	 * and an HL7 Role. It is parsed once in start and handed to every parameter.
	 */
	private static final String ASSERTION = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\""
			+ " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " ID=\"_a1\" IssueInstant=\"2026-01-01T00:00:00Z\" Version=\"2.0\"><saml2:Issuer>sts1</saml2:Issuer>"
			+ "<saml2:Subject><saml2:NameID SPProvidedID=\"sp1\">user1</saml2:NameID></saml2:Subject><saml2:AttributeStatement>"
			+ "<saml2:Attribute Name=\"urn:oasis:names:tc:xacml:1.0:subject:subject-id\">"
			+ "<saml2:AttributeValue xsi:type=\"xs:string\">Dr X</saml2:AttributeValue></saml2:Attribute>"
			+ "<saml2:Attribute Name=\"urn:oasis:names:tc:xacml:2.0:subject:role\"><saml2:AttributeValue>"
			+ "<Role xmlns=\"urn:hl7-org:v3\" code=\"112247003\" codeSystem=\"2.16.840.1.113883.6.96\" displayName=\"Medical doctor\"/>"
			+ "</saml2:AttributeValue></saml2:Attribute></saml2:AttributeStatement></saml2:Assertion>";
	/**
	 * The user ID expected from that assertion: SPProvidedID, then NameID@Issuer in angle
	 * brackets, then the subject-id value. For example, sp1, user1 and sts1 followed by the
	 * subject-id value give this string.
	 */
	private static final String SAML_USER = "sp1<user1@sts1>Dr X";
	private static final String DESTINATION = "http://registry.example:8080/xds";

	private static SyslogRepository repository;
	private static Element assertion;

	@BeforeClass
	public static void start() throws Exception {
		// Set first, before OpenSAML is bootstrapped and before XdsAudit is used.
		System.setProperty("start.audit.client.configuration.reload", "false");
		// OpenSAML must be bootstrapped once before its builders and unmarshallers can work on the
		// assertion.
		DefaultBootstrap.bootstrap();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the saml2 and hl7 elements in their namespaces;
		// DocumentBuilderFactory's default is not namespace aware.
		dbf.setNamespaceAware(true);
		assertion = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ASSERTION.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
		// The stub picks its own UDP port, which XdsAudit is then told to send to.
		repository = new SyslogRepository(null);
		XdsAudit.setHost("127.0.0.1");
		XdsAudit.setPort(repository.getUdpPort());
	}

	@AfterClass
	public static void stop() throws Exception {
		repository.close();
	}

	/**
	 * Each call builds a fresh parameter with the same device, patient, assertion, source,
	 * transaction ID and duration. Only the participant object's ID differs, carrying the
	 * submission set, query ID, document or study under test.
	 */
	private static XdsAuditParameter parameter(String objectId) {
		XdsAuditParameter p = new XdsAuditParameter("XDS Test Device", "Jane Doe", "jdoe", "PAT-1^^^&1.2.3&ISO");
		p.setDestination(DESTINATION);
		p.setAssertion(new Element[] { assertion });
		p.setParticipantObject(new ParticipantObject(objectId, null, null, "QueryEncoding", "UTF-8".getBytes(),
				"urn:ihe:iti:xca:2010:homeCommunityId", "urn:oid:1.2.3".getBytes()));
		p.setParticipantObjectXdsDocuments(Arrays.asList(new ParticipantObject("urn:uuid:doc-1", null, null, null, null)));
		p.setSourceParticipant(new ActiveParticipant("http://consumer.example/xds", null));
		p.setTransactionID("tx-7");
		p.setDuration(42);
		return p;
	}

	/**
	 * Takes the next message the repository received and checks that its attribute values and
	 * texts hold each value expected.
	 */
	private static void expect(String transaction, String... values) throws Exception {
		// Waits up to 10000 for one message. Null means none came in time, so the failure names
		// the transaction.
		SyslogRepository.Message m = repository.poll(10000);
		assertNotNull("no audit of " + transaction, m);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Set<String> found = new HashSet<String>();
		// Parsed without namespace awareness, which is enough because only values are compared,
		// never element names.
		collect(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(m.msg().getBytes(StandardCharsets.UTF_8))), found);
		for (String value : values) {
			assertTrue(transaction + " lacks " + value + ": " + m.msg(), found.contains(value));
		}
	}

	/**
	 * Walks the tree depth first, adding each attribute value and each text node's value. The
	 * document node has no attributes, hence the null test. Values must match whole, so a string
	 * inside a longer text does not count.
	 */
	private static void collect(Node node, Set<String> found) {
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			found.add(attributes.item(i).getNodeValue());
		}
		if (node.getNodeType() == Node.TEXT_NODE) {
			found.add(node.getNodeValue());
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			collect(children.item(i), found);
		}
	}

	@Test
	public void eachTransactionIsAuditedWithItsParticipantsAndObjects() throws Exception {
		String submissionSet = "1.2.3.4.5";
		XdsAudit.logRegisterDocumentSetB(parameter(submissionSet), "0");
		expect("register", "110106", "ITI-41", SAML_USER, "jdoe", "112247003", DESTINATION, "PAT-1^^^&1.2.3&ISO", submissionSet);
		XdsAudit.logUpdateDocumentSet(parameter(submissionSet), "4");
		expect("update", "110106", "ITI-57", "4", SAML_USER, DESTINATION, submissionSet);
		XdsAudit.logDeleteDocumentSet(parameter(submissionSet), "0");
		// Only the delete check looks for the transaction ID and the XDS document object's ID.
		expect("delete", "110110", "ITI-62", "Jane Doe", DESTINATION, "PAT-1^^^&1.2.3&ISO", "urn:uuid:doc-1", "tx-7", "NDI=");

		String findDocuments = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
		XdsAudit.logStoredQuery(parameter(findDocuments), "0");
		expect("stored query", "110112", "ITI-18", SAML_USER, findDocuments, "PAT-1^^^&1.2.3&ISO", "urn:ihe:iti:xca:2010:homeCommunityId");
		String findFoldersForMultiplePatients = "urn:uuid:50d3f5ac-39a2-11de-a1ca-b366239e58df";
		// The same call with another query ID is expected under ITI-51 instead of ITI-18, so the
		// transaction code follows the query ID.
		XdsAudit.logStoredQuery(parameter(findFoldersForMultiplePatients), "0");
		expect("multi-patient stored query", "110112", "ITI-51", SAML_USER, findFoldersForMultiplePatients);
		XdsAudit.logStoredQueryReceive(parameter(findDocuments), "0");
		// The receiving side is checked for the source participant's URL rather than the SAML
		// user.
		expect("stored query received", "110112", "ITI-18", "http://consumer.example/xds", findDocuments);

		XdsAudit.logCrossGatewayQuery(parameter(findDocuments), "0");
		expect("XCA query", "110112", "ITI-38", SAML_USER, "http://consumer.example/xds", findDocuments);
		XdsAudit.logCrossGatewayQueryReceive(parameter(findDocuments), "0");
		expect("XCA query received", "110112", "ITI-38", SAML_USER, findDocuments);
		String document = "1.2.3.9";
		XdsAudit.logCrossGatewayRetrieveSend(parameter(document), "0");
		expect("XCA retrieve", "110107", "ITI-39", SAML_USER, document);
		XdsAudit.logCrossGatewayRetrieveReceive(parameter(document), "0");
		expect("XCA retrieve received", "110107", "ITI-39", SAML_USER, document);
		XdsAudit.logRetrieveDocument(parameter(document), "0");
		expect("retrieve", "110107", "ITI-43", SAML_USER, "112247003", document, "PAT-1^^^&1.2.3&ISO");
		XdsAudit.logRetrieveDocumentReceive(parameter(document), "0");
		expect("retrieve received", "110107", "ITI-43", SAML_USER, document);

		String study = "1.2.840.1";
		XdsAudit.logDocumentExport(parameter(study), "0");
		expect("export", "110106", "ITI-32", "Jane Doe", "110030", study, "PAT-1^^^&1.2.3&ISO");
		XdsAudit.logDocumentImport(parameter(study), "0");
		expect("import", "110107", "ITI-32", DESTINATION, "110034", "PAT-1^^^&1.2.3&ISO");
		XdsAudit.logXuaAssertion(parameter(study), "0");
		expect("XUA", "110114", "ITI-40", "Jane Doe", DESTINATION, "tx-7");
		// Unlike the other calls, this one takes no result argument.
		XdsAudit.logSSLFailure(parameter(study));
		expect("TLS failure", "110113", "110126", "4");
	}

	@Test
	public void aDestinationHostNameIsAMachineNameWithoutTheLocalThreadId() {
		// Only the URL's host part, without scheme, port or path, becomes the network access point
		// ID.
		ActiveParticipant destination = XdsAudit.createNetworkParticipant(DESTINATION);
		assertEquals("registry.example", destination.getNetworkAccessPointId());
		assertEquals("machine name", "1", destination.getNetworkAccessPointTypeCode());
		assertNull("no process id of this node", destination.getAlternativeUserId());
		assertEquals("IP address", "2", XdsAudit.createNetworkParticipant("http://127.0.0.1:8080/xds").getNetworkAccessPointTypeCode());
	}
}

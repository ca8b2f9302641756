/*
 * Drives the document source's submissions end to end against a registry/repository stub and a
 * syslog stub, which the class starts once and shares among all tests. Each test builds metadata
 * with the creators from entries and submission sets made by the helpers. It sends that metadata
 * through a source, on-demand or update request. It then checks the callbacks this class receives
 * as the SOAP response listener, the action and objects the registry stub recorded, and the audit
 * message the syslog stub received. Stored queries against the same stub confirm what was
 * registered, and retrieval compares bytes with the submitted file.
 */
package com.lanbelor.xds.source.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.configuration.xds.xml.XdsSourceConfiguration;
import com.lanbelor.junit.TestTools;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderContent;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.lanbelor.xds.source.metadata.MetadataUpdateCreator;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.auditrepository.SyslogRepository;
import stubs.exchangepeers.XdsRegistryRepository;

/**
 * The XDS document source against the local registry and repository: provide and register,
 * register, on-demand entries, update and delete, each checked by the registry's stored
 * queries.
 */
public class XdsSourceTest implements SoapResponseListener {

	/**
	 * The patient handed to the registry stub at start; every test but the first submits for it
	 * without adding it, so its documents accumulate across tests in the shared registry.
	 */
	static final String PATIENT = "4711^^^&1.2.40.0.34.99.1&ISO";

	/**
	 * Static and created once in start(), so stored objects, recorded actions and pending audit
	 * messages carry over from one test to the next.
	 */
	static XdsRegistryRepository registry;
	static SyslogRepository audit;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One entry per listener callback, in call order: the plain word success, or the error or
	 * connection text. JUnit creates a fresh instance for each test method, so each test starts
	 * with an empty list.
	 */
	private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("start.audit.client.configuration.reload", "false");
		audit = new SyslogRepository(null);
		// Audit messages from the source and the stored queries go over UDP to the syslog stub,
		// where audited() polls them.
		XdsAudit.setHost("127.0.0.1");
		XdsAudit.setPort(audit.getUdpPort());
		// The second argument is the one patient the registry knows at start; other patients are
		// added with addPatient, and a patient never added is refused with XDSUnknownPatientId, as
		// the register-only test shows.
		registry = new XdsRegistryRepository(0, PATIENT);
	}

	@AfterClass
	public static void stop() throws Exception {
		registry.stop();
		audit.close();
	}

	public void onSoapSuccessResponse(String response) {
		told.add("success");
	}

	/**
	 * Keeps the response text because the tests search it for the registry's error code, such as
	 * XDSUnknownPatientId.
	 */
	public void onSoapErrorResponse(Exception e, String response) {
		told.add("error " + response);
	}

	public void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] items) {
		told.add("connection " + e);
	}

	/**
	 * Builds an entry with every code the creators need; patient may be null, which the creator
	 * refuses with EmptyFieldException. The unique ID is generated after the other fields are set.
	 */
	static DocumentMetadata document(String name, String patient) {
		DocumentMetadata dm = new DocumentMetadata();
		dm.setClassCode(new IHEClassification("11490-0", "Discharge summary", "2.16.840.1.113883.6.1"));
		dm.addConfidentialityCode(new IHEClassification("N", "normal", "2.16.840.1.113883.5.25"));
		dm.setFormatCode(new IHEClassification("urn:ihe:iti:xds-sd:pdf:2008", "PDF", "1.3.6.1.4.1.19376.1.2.3"));
		dm.setHealthcareFacilityCode(new IHEClassification("300", "Hospital", "1.2.40.0.34.5.2"));
		dm.setPracticeSettingCode(new IHEClassification("F001", "Surgery", "1.2.40.0.34.5.12"));
		dm.setTypeCode(new IHEClassification("11490-0", "Discharge summary", "2.16.840.1.113883.6.1"));
		dm.setCreationTime(Calendar.getInstance());
		dm.setLanguageCode("de-AT");
		dm.setMimeType(new MimeType("application/pdf", "PDF"));
		dm.setName(name);
		dm.setPatientID(patient);
		dm.setSourceRecordTargetID("77^^^&1.2.40.0.34.99.9&ISO");
		dm.setUniqueID(dm.createUniqueID());
		return dm;
	}

	/**
	 * Each call creates a new unique ID, so every submission, each update included, has its own
	 * submission set.
	 */
	static SubmissionSetMetadata submissionSet(String patient) {
		SubmissionSetMetadata ssm = new SubmissionSetMetadata();
		ssm.setContentTypeCode(new IHEClassification("18842-5", "Discharge summary", "2.16.840.1.113883.6.1"));
		ssm.setName("Discharge");
		ssm.setPatientID(patient);
		ssm.setSourceID("1.2.40.0.34.99.2");
		ssm.setSubmissionTime(Calendar.getInstance());
		ssm.setUniqueID(ssm.createUniqueID());
		return ssm;
	}

	/**
	 * Copies the classpath resource testData/docs/<pdf> into a file of the same name in the test's
	 * temporary folder, because a SourceDocument takes a File; TemporaryFolder.newFile fails when
	 * the name already exists, so one test cannot use the same name twice.
	 */
	SourceDocument file(String pdf, DocumentMetadata dm) throws Exception {
		File f = tmp.newFile(pdf);
		try (InputStream in = TestTools.getInputStream("testData/docs/" + pdf)) {
			Files.write(f.toPath(), in.readAllBytes());
		}
		return new SourceDocument(f, dm);
	}

	/**
	 * Each request logs into a buffer that is never read and reports its outcome to this instance,
	 * and so into told.
	 */
	XdsSourceRequest source() throws Exception {
		XdsSourceRequest request = new XdsSourceRequest(new XdsSource("TestSource"));
		request.setLogOutputStream(new ByteArrayOutputStream());
		request.addSoapResponseListener(this);
		return request;
	}

	/**
	 * The registry stub serves both as the registry and as the repository registered under its
	 * unique ID, so retrieveDocument for entries stored there goes to the same URL.
	 */
	static XdsStoredQuery query() {
		XdsStoredQuery query = new XdsStoredQuery(new XdsB12Endpoint(registry.getUrl(), null));
		query.setLogOutputStream(new ByteArrayOutputStream());
		query.addRepository(XdsRegistryRepository.REPOSITORY_UNIQUE_ID, new XdsB12Endpoint(registry.getUrl(), null));
		return query;
	}

	static XdsAuditParameter auditParameter(String patient) {
		return new XdsAuditParameter("TestSource", "Jane Doe", "jdoe", patient);
	}

	/** the next audit message, which must name all the values */
	static void audited(String... values) throws Exception {
		// Takes the oldest message not yet polled, waiting up to 10000, so the audited() calls
		// must match the audited requests one for one and in their order.
		SyslogRepository.Message m = audit.poll(10000);
		assertNotNull("no audit", m);
		for (String value : values)
			assertTrue(m.msg(), m.msg().contains(value));
	}

	@Test
	public void provideAndRegisterTwoDocumentsInANewFolderThenQueryAndRetrieve() throws Exception {
		// A patient of its own keeps the folder and document counts below free of the entries
		// other tests made for PATIENT.
		String patient = "4712^^^&1.2.40.0.34.99.1&ISO";
		registry.addPatient(patient);
		SourceDocument[] items = { file("1.pdf", document("Letter", patient)), file("2.pdf", document("Report", patient)) };
		FolderMetadata fm = new FolderMetadata();
		fm.setName("Stay 2026");
		fm.setPatientID(patient);
		fm.setCodeList(Collections.singletonList(new IHEClassification("11490-0", "Discharge summary", "2.16.840.1.113883.6.1")));
		fm.setUniqueID(fm.createUniqueID());
		// One submission set carrying a new folder and both entries, which the folder contents
		// query below finds together.
		Document metadata = new MetadataCreator(items, submissionSet(patient), fm).create();

		assertNotNull(source().request(auditParameter(patient), metadata, items, new XdsB12Endpoint(registry.getUrl(), null)));
		assertEquals(Collections.singletonList("success"), told);
		audited("ITI-41", "EventOutcomeIndicator=\"0\"", "4712^^^");
		// Documents were sent, so the last action the registry recorded is the
		// provide-and-register one rather than register-only.
		assertEquals("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", registry.getActions().get(registry.getActions().size() - 1));

		XdsStoredQuery query = query();
		List<FolderItem> folders = query.getFoldersForPatient(auditParameter(patient), patient, null, null, Identifier.Status_All);
		assertEquals(1, folders.size());
		audited("ITI-18", XdsStoredQuery.FIND_FOLDERS);
		FolderContent content = query.getFolderContents(null, folders.get(0).getUUID(), null, null, null, null);
		assertEquals(2, content.getDocuments().size());
		List<DocumentItem> documents = query.getDocumentsForPatient(null, patient, null, null, null, null, null, null, null, null, null, null, null, Identifier.Status_All);
		assertEquals(2, documents.size());
		// Matched by name, so the order in which the query returns the entries does not matter.
		for (DocumentItem d : documents) {
			SourceDocumentItem original = d.getName().equals("Letter") ? items[0] : items[1];
			assertEquals(original.getMetadata().getUniqueID(), d.getUniqueID());
			SourceDocumentItem retrieved = query.retrieveDocument(auditParameter(patient), d);
			assertArrayEquals(Files.readAllBytes(original.getDocument().toPath()), retrieved.getDocumentStream().readAllBytes());
			// One ITI-43 audit per retrieval, naming the retrieved document's unique ID.
			audited("ITI-43", d.getUniqueID());
		}
	}

	@Test
	public void documentWithoutPatientIsRefusedBeforeAnythingIsSent() throws Exception {
		// The number of recorded actions before the attempt; it must be unchanged after the
		// refusal.
		int requests = registry.getActions().size();
		try {
			// The entry has a null patient, so create() throws before any request exists.
			new MetadataCreator(new SourceDocument[] { file("1.pdf", document("Letter", null)) }, submissionSet(PATIENT), null).create();
			fail("metadata without patient ID created");
		} catch (EmptyFieldException e) {
			assertEquals(requests, registry.getActions().size());
		}
	}

	@Test
	public void registerOnlyAndAnUnknownPatientIsRefused() throws Exception {
		DocumentMetadata dm = document("Registered", PATIENT);
		Document metadata = new MetadataCreator(dm, submissionSet(PATIENT), null).create();
		// No items, so the source sends register-only, as the action checked next shows.
		source().request(auditParameter(PATIENT), metadata, (SourceDocumentItem[]) null, new XdsB12Endpoint(registry.getUrl(), null));
		assertEquals("urn:ihe:iti:2007:RegisterDocumentSet-b", registry.getActions().get(registry.getActions().size() - 1));
		assertEquals(Collections.singletonList("success"), told);
		audited("ITI-41", "EventOutcomeIndicator=\"0\"");
		assertNotNull(registry.getObjects().get(dm.getUUID()));

		String stranger = "1^^^&1.2.40.0.34.99.1&ISO";
		Document refused = new MetadataCreator(document("Stranger", stranger), submissionSet(stranger), null).create();
		source().request(auditParameter(stranger), refused, (SourceDocumentItem[]) null, new XdsB12Endpoint(registry.getUrl(), null));
		// The second callback carries the registry's error code, and the audit records outcome 4
		// instead of 0.
		assertEquals(2, told.size());
		assertTrue(told.get(1), told.get(1).contains("XDSUnknownPatientId"));
		audited("ITI-41", "EventOutcomeIndicator=\"4\"");
	}

	@Test
	public void onDemandDocumentEntry() throws Exception {
		// The on-demand entry takes only some of the template's codes; no creation time, language,
		// facility or practice setting codes are set.
		DocumentMetadataIntegrated dm = new DocumentMetadataIntegrated();
		DocumentMetadata template = document("Medication list", PATIENT);
		dm.setClassCode(template.getClassCode());
		dm.setTypeCode(template.getTypeCode());
		dm.setFormatCode(template.getFormatCode());
		dm.setMimeType(new MimeType("text/xml", "CDA"));
		dm.setName("Medication list");
		dm.setPatientID(PATIENT);
		dm.setUniqueID(dm.createUniqueID());
		// MetadataOnDemandCreator takes the place of MetadataCreator, and the request below is an
		// XdsOnDemandRequest, which sends the RegisterOnDemandDocumentEntry action checked after
		// it.
		Document metadata = new MetadataOnDemandCreator(dm, submissionSet(PATIENT), null).create();

		XdsOnDemandRequest request = new XdsOnDemandRequest(new XdsSource("TestSource"));
		request.setLogOutputStream(new ByteArrayOutputStream());
		request.addSoapResponseListener(this);
		request.registerOnDemandDocumentEntry(auditParameter(PATIENT), metadata, new XdsB12Endpoint(registry.getUrl(), null));
		assertEquals(Collections.singletonList("success"), told);
		assertEquals("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", registry.getActions().get(registry.getActions().size() - 1));
		assertEquals(Identifier.OnDemandDocumentEntry, registry.getObjects().get(dm.getUUID()).getAttribute("objectType"));
		audited("ITI-41");
	}

	@Test
	public void updateStatusThenDelete() throws Exception {
		SourceDocument[] items = { file("3.pdf", document("To deprecate", PATIENT)) };
		source().request(auditParameter(PATIENT), new MetadataCreator(items, submissionSet(PATIENT), null).create(), items,
				new XdsB12Endpoint(registry.getUrl(), null));
		audited("ITI-41");
		XdsStoredQuery query = query();
		// The entry's UUID, read after create(); the update, both queries and both deletes refer
		// to it.
		String uuid = items[0].getMetadata().getUUID();

		XdsUpdateRequest update = new XdsUpdateRequest(new XdsSource("TestSource"), new ByteArrayOutputStream());
		update.addSoapResponseListener(this);
		// Metadata that sets the entry's availability status to deprecated, in a submission set of
		// its own.
		Document deprecate = new MetadataUpdateCreator().createUpdateAvailabilityStatus(items[0].getMetadata(), Identifier.Status_Deprecated, submissionSet(PATIENT));
		update.updateDocumentSet(auditParameter(PATIENT), deprecate, new XdsB12Endpoint(registry.getUrl(), null));
		audited("ITI-57", "EventOutcomeIndicator=\"0\"");
		assertEquals(List.of("success", "success"), told);
		// Asks only for deprecated entries: there must be exactly one, the entry just updated,
		// under the same UUID.
		List<DocumentItem> deprecated = query.getDocumentsForPatient(null, PATIENT, null, null, null, null, null, null, null, null, null, null, null,
				new String[] { Identifier.Status_Deprecated });
		assertEquals(1, deprecated.size());
		assertEquals(uuid, deprecated.get(0).getUUID());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document remove = dbf.newDocumentBuilder().newDocument();
		String rim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
		Element root = (Element) remove.appendChild(remove.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0", "lcm:RemoveObjectsRequest"));
		// appendChild returns the node it appends, so the chain puts the ObjectRefList under the
		// root and the ObjectRef under it, and ref is the ObjectRef.
		Element ref = (Element) root.appendChild(remove.createElementNS(rim, "rim:ObjectRefList")).appendChild(remove.createElementNS(rim, "rim:ObjectRef"));
		ref.setAttribute("id", uuid);
		update.deleteDocumentSet(auditParameter(PATIENT), remove, new XdsB12Endpoint(registry.getUrl(), null));
		audited("ITI-62", uuid);
		assertEquals(3, told.size());
		assertNull(registry.getObjects().get(uuid));
		assertEquals(0, query.getDocumentsForPatient(null, PATIENT, null, null, null, null, null, null, null, null, null, null, null,
				new String[] { Identifier.Status_Deprecated }).size());

		// a second delete names an object the registry no longer holds
		update.deleteDocumentSet(auditParameter(PATIENT), remove, new XdsB12Endpoint(registry.getUrl(), null));
		// The second delete is audited with outcome 4, and its callback, the fourth in told,
		// carries the registry's error for the unresolved reference.
		audited("ITI-62", "EventOutcomeIndicator=\"4\"");
		assertTrue(told.get(3), told.get(3).contains("XDSUnresolvedReferenceException"));
	}

	@Test
	public void updateWithARequestMadeFromASourceConfiguration() throws Exception {
		DocumentMetadata dm = document("Configured", PATIENT);
		source().request(auditParameter(PATIENT), new MetadataCreator(dm, submissionSet(PATIENT), null).create(), (SourceDocumentItem[]) null,
				new XdsB12Endpoint(registry.getUrl(), null));
		audited("ITI-41");
		// Drops the registration's success so the assertion below sees only the update's callback.
		told.clear();

		// Built from an XdsSourceConfiguration; the log stream is then set with the setter rather
		// than passed to the constructor.
		XdsUpdateRequest update = new XdsUpdateRequest(new XdsSourceConfiguration(new XdsSource("TestSource")));
		update.setLogOutputStream(new ByteArrayOutputStream());
		update.addSoapResponseListener(this);
		Document deprecate = new MetadataUpdateCreator().createUpdateAvailabilityStatus(dm, Identifier.Status_Deprecated, submissionSet(PATIENT));
		assertNotNull(update.updateDocumentSet(auditParameter(PATIENT), deprecate, new XdsB12Endpoint(registry.getUrl(), null)));
		assertEquals(Collections.singletonList("success"), told);
		audited("ITI-57", "EventOutcomeIndicator=\"0\"");
	}

	@Test
	public void twoIntendedRecipientsAreOneSlot() throws Exception {
		SubmissionSetMetadata ssm = submissionSet(PATIENT);
		// One recipient has only an organization, the other only a person; nothing is sent to the
		// registry in this test.
		ssm.setIntendedRecipients(List.of(new IntendedRecipient("Hospital^^^^^^^^^1.2.3", null, null), new IntendedRecipient(null, "^Doe^Jane", null)));
		Document metadata = new MetadataCreator(document("Sent", PATIENT), ssm, null).create();
		int slots = 0;
		// The wildcard namespace matches Slot elements in any namespace, so every slot of the
		// submission set and the entry is scanned.
		NodeList all = metadata.getElementsByTagNameNS("*", "Slot");
		for (int i = 0; i < all.getLength(); i++) {
			Element slot = (Element) all.item(i);
			if (slot.getAttribute("name").equals("intendedRecipient")) {
				slots++;
				assertEquals(2, slot.getElementsByTagNameNS("*", "Value").getLength());
			}
		}
		assertEquals(1, slots);
	}
}

/*
 * Exercises XDM media end to end against a local XDS.b registry and repository and a syslog audit
 * receiver, both started once for the class and shared by every test. XdmExport writes a
 * submission to a folder, and XdmImport reads it back, checks it and submits it to the registry.
 * XdmSubsetCreator builds subsets from a stored query's result. audited() takes the next message
 * from the shared audit receiver. The last test runs the XDM suite with HTTP proxy properties that
 * route its requests to the same registry.
 */
package com.lanbelor.exchange.xdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.exchange.in.xdm.XdmImport;
import com.lanbelor.exchange.in.xdm.exception.XdmImportException;
import com.lanbelor.exchange.junit.suites.AllXdmTests;
import com.lanbelor.exchange.out.xdm.XdmExport;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.exchange.out.xdm.XdmSubsetCreator;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.metadata.MetadataCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.w3c.dom.Document;

import stubs.auditrepository.SyslogRepository;
import stubs.exchangepeers.XdsRegistryRepository;

/**
 * XDM media: export of a submission with two documents, reading it back, its import into the
 * local XDS.b repository, and subsets built from what a stored query finds.
 */
public class XdmExchangeTest {

	/**
	 * HL7 CX form: the identifier, then the assigning authority as an ISO OID. The registry is
	 * created knowing this patient, and the stored query test adds a second one.
	 */
	static final String PATIENT = "4713^^^&1.2.40.0.34.99.1&ISO";

	static XdsRegistryRepository registry;
	static SyslogRepository audit;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The property is set and XdsAudit is pointed at the receiver's UDP port before the
		// registry starts, so audit messages from exports arrive where audited() reads them.
		System.setProperty("start.audit.client.configuration.reload", "false");
		audit = new SyslogRepository(null);
		XdsAudit.setHost("127.0.0.1");
		XdsAudit.setPort(audit.getUdpPort());
		registry = new XdsRegistryRepository(0, PATIENT, "1.2.3.4.5");
	}

	@AfterClass
	public static void stop() throws Exception {
		registry.stop();
		audit.close();
	}

	/**
	 * Both documents carry the same codes, and only their file contents, "%PDF-1.4 report 0" and
	 * "%PDF-1.4 report 1", tell them apart after a round trip. TemporaryFolder.newFile refuses an
	 * existing name, so this runs once per test.
	 */
	private SourceDocument[] documents() throws Exception {
		SourceDocument[] items = new SourceDocument[2];
		for (int i = 0; i < 2; i++) {
			DocumentMetadata dm = new DocumentMetadata();
			dm.setClassCode(new IHEClassification("11490-0", "Discharge summary", "2.16.840.1.113883.6.1"));
			dm.setTypeCode(new IHEClassification("11490-0", "Discharge summary", "2.16.840.1.113883.6.1"));
			dm.setCreationTime(Calendar.getInstance());
			dm.setMimeType(new MimeType("application/pdf", "PDF"));
			dm.setName("Report " + i);
			dm.setPatientID(PATIENT);
			dm.setUniqueID(dm.createUniqueID());
			File f = tmp.newFile("report" + i + ".pdf");
			Files.write(f.toPath(), ("%PDF-1.4 report " + i).getBytes(StandardCharsets.US_ASCII));
			items[i] = new SourceDocument(f, dm);
		}
		return items;
	}

	private static SubmissionSetMetadata submissionSet() {
		SubmissionSetMetadata ssm = new SubmissionSetMetadata();
		ssm.setPatientID(PATIENT);
		ssm.setSourceID("1.2.40.0.34.99.2");
		ssm.setSubmissionTime(Calendar.getInstance());
		// Each call creates a new unique ID, which the stored query test compares with the
		// subset's submission set UID.
		ssm.setUniqueID(ssm.createUniqueID());
		return ssm;
	}

	private static String audited() throws Exception {
		// Waits a bounded time for the next audit message and fails if none arrives.
		SyslogRepository.Message m = audit.poll(10000);
		assertNotNull("no audit", m);
		return m.msg();
	}

	@Test
	public void exportReadBackImportAndRefuseAChangedDocument() throws Exception {
		SourceDocument[] items = documents();
		XdmSubset subset = new XdmSubset(PATIENT, new MetadataCreator(items, submissionSet(), null).create(), items);
		String root = tmp.newFolder("media").getPath();
		new XdmExport().exportSubmission(new XdsAuditParameter("XdmTest", "Jane Doe", "jdoe", PATIENT), root, new XdmSubset[] { subset }, null);
		assertTrue(audited().contains("ITI-32"));
		File subsetDir = new File(root, "IHE_XDM/SUBSET01");
		for (String name : new String[] { "DOC00001.PDF", "DOC00002.PDF", "METADATA.XML" })
			assertTrue(name, new File(subsetDir, name).isFile());
		for (String name : new String[] { "INDEX.HTM", "README.TXT", "metadata.xsl", "index.css" })
			assertTrue(name, new File(root, name).isFile());
		String zip = new XdmExport().zipXdm(root, tmp.getRoot() + "/media.zip");
		try (ZipFile z = new ZipFile(zip)) {
			// The zip must hold at least the seven files checked above plus two more entries.
			assertTrue(z.size() >= 9);
		}

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The log stream collects the SOAP exchange, in which the success status is looked for
		// after the import.
		XdmImport xdmImport = new XdmImport(log, new XdsSource("XdmImport"));
		XdmSubset[] read = xdmImport.readSubsets(root);
		assertEquals(1, read.length);
		assertEquals(PATIENT, read[0].getPatientId());
		assertEquals(2, read[0].getSourceDocumentItems().length);
		xdmImport.importSubset(read[0], new XdsB12Endpoint(registry.getUrl(), null));
		assertTrue(new String(log.toByteArray()).contains("ResponseStatusType:Success"));
		for (SourceDocumentItem item : items)
			assertArrayEquals(Files.readAllBytes(item.getDocument().toPath()), registry.getContents().get(item.getMetadata().getUniqueID()));

		// Changing a document after export makes readSubsets itself fail with an exception naming
		// that file, before any import is tried.
		Files.write(new File(subsetDir, "DOC00002.PDF").toPath(), "changed".getBytes(StandardCharsets.US_ASCII));
		try {
			xdmImport.readSubsets(root);
			fail("changed document read");
		} catch (XdmImportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("DOC00002.PDF"));
		}
	}

	/** an import without an XDS source, as its main builds it: registered and told as a success */
	@Test
	public void importWithoutASource() throws Exception {
		SourceDocument[] items = documents();
		String root = tmp.newFolder("nosource").getPath();
		new XdmExport().exportSubmission(new XdsAuditParameter("XdmTest", "Jane Doe", "jdoe", PATIENT), root,
				new XdmSubset[] { new XdmSubset(PATIENT, new MetadataCreator(items, submissionSet(), null).create(), items) }, null);
		List<String> told = new ArrayList<String>();
		// With a null source and a listener, the import must report exactly one success and no
		// error or connection callback.
		XdmImport xdmImport = new XdmImport(new ByteArrayOutputStream(), null, new SoapResponseListener() {
			public void onSoapSuccessResponse(String response) { told.add("success"); }
			public void onSoapErrorResponse(Exception e, String response) { told.add("error " + e); }
			public void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] i) { told.add("connection " + e); }
		});
		xdmImport.importSubset(xdmImport.readSubsets(root)[0], new XdsB12Endpoint(registry.getUrl(), null));
		assertNotNull(registry.getContents().get(items[0].getMetadata().getUniqueID()));
		assertEquals(List.of("success"), told);
	}

	@Test
	public void subsetsFromAStoredQuery() throws Exception {
		String patient = "4714^^^&1.2.40.0.34.99.1&ISO";
		// This patient is new to the shared registry, so the query below finds only this test's
		// submission.
		registry.addPatient(patient);
		SourceDocument[] items = documents();
		SubmissionSetMetadata ssm = submissionSet();
		ssm.setPatientID(patient);
		for (SourceDocument item : items)
			item.getMetadata().setPatientID(patient);
		// The second document keeps its PDF bytes but is labelled JPEG, and the contents check
		// shows both documents come back whatever their MIME type.
		items[1].getMetadata().setMimeType(new MimeType("image/jpeg", "JPEG"));
		com.lanbelor.xds.source.io.XdsSourceRequest source = new com.lanbelor.xds.source.io.XdsSourceRequest(new XdsSource("XdmTest"));
		source.setLogOutputStream(new ByteArrayOutputStream());
		assertNotNull(source.request(new XdsAuditParameter("XdmTest", null, null, patient), new MetadataCreator(items, ssm, null).create(), items,
				new XdsB12Endpoint(registry.getUrl(), null)));

		XdsStoredQuery query = new XdsStoredQuery(new XdsB12Endpoint(registry.getUrl(), null));
		query.setLogOutputStream(new ByteArrayOutputStream());
		// Maps the repository unique ID to its endpoint, so documents listed by the query can be
		// retrieved into the subset.
		query.addRepository(XdsRegistryRepository.REPOSITORY_UNIQUE_ID, new XdsB12Endpoint(registry.getUrl(), null));
		// Queries documents of every status for the patient. The single submission set yields one
		// subset.
		XdmSubset[] subsets = new XdmSubsetCreator(query).createSubset("jdoe", query.getAll(null, patient, Identifier.Status_All));
		assertEquals(1, subsets.length);
		assertEquals(patient, subsets[0].getPatientId());
		assertEquals(ssm.getUniqueID(), subsets[0].getSubmissionSetUID());
		List<String> contents = new ArrayList<String>();
		for (SourceDocumentItem item : subsets[0].getSourceDocumentItems())
			contents.add(new String(Files.readAllBytes(item.getDocument().toPath()), StandardCharsets.US_ASCII));
		assertTrue(contents.toString(), contents.contains("%PDF-1.4 report 0") && contents.contains("%PDF-1.4 report 1"));
	}

	@Test
	public void importMainOnAFolder() throws Exception {
		SourceDocument[] items = documents();
		String root = tmp.newFolder("main").getPath();
		new XdmExport().exportSubmission(new XdsAuditParameter("XdmTest", "Jane Doe", "jdoe", PATIENT), root,
				new XdmSubset[] { new XdmSubset(PATIENT, new MetadataCreator(items, submissionSet(), null).create(), items) }, null);
		// Takes the export's audit message off the shared receiver. The test passes if main
		// returns without throwing.
		audited();
		XdmImport.main(new String[] { root });
	}

	/**
	 * The author's XDM classes in their suite's order (export, import, online import), the
	 * online one against the local repository under its fixed host name, through the HTTP proxy
	 * settings.
	 */
	@Test
	public void authorsXdmTests() {
		// Plain HTTP goes through the registry's port, so the suite's requests to its fixed host
		// name reach the local registry.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(registry.getPort()));
		try {
			// Actions are counted before the run, so exactly two new registry actions are expected
			// from the six tests.
			int requests = registry.getActions().size();
			Result result = JUnitCore.runClasses(AllXdmTests.class);
			assertEquals(result.getFailures().toString(), 0, result.getFailureCount());
			assertEquals(6, result.getRunCount());
			assertEquals(requests + 2, registry.getActions().size());
		} finally {
			// The proxy properties are cleared and the PDFs deleted from the working directory
			// even when the suite fails, so later tests are not routed through the registry.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			new File("1.pdf").delete();
			new File("2.pdf").delete();
			new File("3.pdf").delete();
		}
	}
}

/*
 * Starts the archive device with a local directory, a schema made for this run and an
 * XdsRegistryRepository peer, then posts ITI-41 requests of one PDF each to the repository
 * adapter's servlet paths. Results are seen two ways: the SoapResponseListener callbacks this
 * class implements append to told, and held searches the peer's stored contents. The directory,
 * schema, service, peer and temp folder are static, built once before all tests and torn down
 * after them. Setup order matters: the peer must exist before its URL goes into the directory, and
 * the directory before the service starts.
 */
package com.melvitro.adapter.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.configuration.xds.manager.XdsSourceManager;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.exchangepeers.XdsRegistryRepository;

/**
 * The XDS repository adapter of the started archive device (directory and database as in the
 * device's own test): ITI-41 requests posted to the archive's endpoint, submitted to the XDS
 * registry and repository stand-in directly, or exported as XDM and submitted by the forward
 * queue (searching every second).
 */
public class XdsRepAdapterTest implements SoapResponseListener {

	/**
	 * The XdsRegistryRepository peer is built with this patient ID, and each document and
	 * submission set names it, so both sides agree on the patient.
	 */
	private static final String PATIENT = "4711^^^&1.2.40.0.34.99.1&ISO";

	private static InMemoryDirectoryServer directory;
	private static String schema;
	private static TMEDDicomService service;
	private static XdsRegistryRepository registry;
	private static File dir;

	/**
	 * Filled by the three listener callbacks in call order; JUnit makes a new instance for each
	 * test method, so each test starts with an empty list.
	 */
	private final List<String> told = new ArrayList<String>();

	@BeforeClass
	public static void startDevice() throws Exception {
		// Holds the device's cfg folder, the edited LDIF and each submitted PDF.
		dir = Files.createTempDirectory("xdsrep").toFile();
		File cfg = new File(dir, "cfg");
		cfg.mkdirs();
		System.setProperty("spiritCfgDir", cfg.getPath());
		// The hex of nanoTime behind a letter gives each run its own schema name, which teardown
		// drops with CASCADE.
		schema = "t" + Long.toHexString(System.nanoTime());
		try (Connection c = db()) {
			c.createStatement().execute("CREATE SCHEMA " + schema);
		}
		Properties ds = new Properties();
		ds.setProperty("archive.url", "jdbc:postgresql://127.0.0.1:5432/archive?currentSchema=" + schema);
		ds.setProperty("archive.user", "archive");
		ds.setProperty("archive.password", "archive");
		try (FileOutputStream out = new FileOutputStream(new File(cfg, "DataSources.properties"))) {
			ds.store(out, null);
		}
		// Started with port 0 and the patient; its URL becomes the WSDL URL of repository
		// STANDIN_REP in addXdsDevices, which therefore runs after this.
		registry = new XdsRegistryRepository(0, PATIENT);
		// Removing newline-plus-space joins LDIF continuation lines, so each configuration node
		// below lies on one line where the plain string replacements can match it.
		String ldif = new String(XdsRepAdapterTest.class.getResourceAsStream("/ldap/archive-configuration.ldif").readAllBytes(),
				StandardCharsets.UTF_8).replace("\n ", "");
		// The queue's sleepTime and startWait are lowered so the forward queue starts at once. The
		// empty nodes are then filled: XDS_SRC ties source ARCHIVE_SRC to repository STANDIN_REP,
		// XDS_MDM uses XDS_SRC and notifies the forward queue, and three repository adapters are
		// added, XUA being direct and also validating an XUA token.
		ldif = ldif.replace("\"sleepTime\" value=\"10\"", "\"sleepTime\" value=\"1\"")
				.replace("\"startWait\" value=\"5\"", "\"startWait\" value=\"0\"")
				.replace("<configurationNode name=\"XDS-Source-Connection\"></configurationNode>", "<configurationNode name=\"XDS-Source-Connection\">"
						+ "<configEntry name=\"XDS_SRC\"><string key=\"Name\" value=\"XDS_SRC\"/><string key=\"XdsDomainID\" value=\"1.2.40.0.34.99.1\"/>"
						+ "<string key=\"XdsSource\" value=\"ARCHIVE_SRC\"/><string key=\"XdsRepository\" value=\"STANDIN_REP\"/>"
						+ "<string key=\"XdsRegistry\" value=\"STANDIN_REG\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"Spirit-MDM-Adapter\"></configurationNode>", "<configurationNode name=\"Spirit-MDM-Adapter\">"
						+ "<configEntry name=\"XDS_MDM\"><string key=\"Spirit-EHR-AdapterNameMDM\" value=\"XDS_MDM\"/>"
						+ "<string key=\"SndAppNameMDM\" value=\"ARCHIVE\"/><string key=\"SndFacilityMDM\" value=\"HOSP\"/>"
						+ "<string key=\"ThreadGroupMDM\" value=\"XDS_Q\"/><boolean key=\"NotifyFwQueueMDM\" value=\"true\"/>"
						+ "<string key=\"XdsCfgMDM\" value=\"XDS_SRC\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"Spirit-XdsRep-Adapter\"></configurationNode>", "<configurationNode name=\"Spirit-XdsRep-Adapter\">"
						+ adapter("DIRECT", true) + adapter("QUEUED", false)
						+ adapter("XUA", true).replace("</configEntry>", "<boolean key=\"ValidateXUAToken\" value=\"true\"/></configEntry>")
						+ "</configurationNode>");
		File ldifFile = new File(dir, "archive.ldif");
		Files.write(ldifFile.toPath(), ldif.getBytes(StandardCharsets.UTF_8));
		directory = LocalDirectory.start(0);
		directory.importFromLDIF(false, ldifFile.getPath());
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(directory).getPath());
		addXdsDevices();
		// submit does not read these properties; it asks XdsRepAdapterServlet.getPort for the port
		// to post to.
		System.setProperty("spirit.archive.port", "0");
		System.setProperty("spirit.archive.xdsRepAdapterPort", "0");
		service = new TMEDDicomService();
		service.startService();
	}

	/**
	 * All three entries use XDS_MDM, and the servlet path is the lowercased name, so QUEUED
	 * answers at /XdsRepAdapter/queued with isDirect false.
	 */
	private static String adapter(String name, boolean direct) {
		return "<configEntry name=\"" + name + "\"><string key=\"XdsRepAdapterName\" value=\"" + name + "\"/>"
				+ "<string key=\"UsedAdapter\" value=\"XDS_MDM\"/><boolean key=\"isDirect\" value=\"" + direct + "\"/>"
				+ "<string key=\"ifServletPath\" value=\"/XdsRepAdapter/" + name.toLowerCase() + "\"/></configEntry>";
	}

	/** the archive's XDS source and the stand-in as its repository, in the directory */
	private static void addXdsDevices() throws Exception {
		XdsSource source = new XdsSource("ARCHIVE_SRC");
		// The same source ID that submit puts in every submission set.
		source.setXdsSourceId("1.2.40.0.34.99.2");
		new XdsSourceManager(LdapConnectionClient.getInstance().getLdapConnection()).addDevice(source, false);
		XdsRepository repository = new XdsRepository("STANDIN_REP");
		repository.setXdsRepositoryWsdlURL(registry.getUrl());
		new XdsRepositoryManager(LdapConnectionClient.getInstance().getLdapConnection()).addDevice(repository, false);
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		// Each part is stopped only if it was created, so a setup that failed midway still
		// releases what it started.
		if (service != null)
			service.stopService();
		if (registry != null)
			registry.stop();
		if (directory != null)
			directory.shutDown(true);
		try (Connection c = db()) {
			c.createStatement().execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	private static Connection db() throws Exception {
		// With no schema yet, the URL carries no currentSchema parameter.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/archive" + (schema == null ? "" : "?currentSchema=" + schema),
				"archive", "archive");
	}

	/**
	 * Each callback leaves a string that the tests compare or search: success, error with the
	 * response text, or connection with the exception.
	 */
	public void onSoapSuccessResponse(String response) {
		told.add("success");
	}

	public void onSoapErrorResponse(Exception e, String response) {
		told.add("error " + response);
	}

	public void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] items) {
		told.add("connection " + e);
	}

	/** posts an ITI-41 of one PDF document to the adapter's path; @return the document's content */
	private byte[] submit(String path, String name) throws Exception {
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
		dm.setPatientID(PATIENT);
		dm.setUniqueID(dm.createUniqueID());
		SubmissionSetMetadata ssm = new SubmissionSetMetadata();
		ssm.setName(name);
		ssm.setPatientID(PATIENT);
		ssm.setSourceID("1.2.40.0.34.99.2");
		ssm.setSubmissionTime(Calendar.getInstance());
		ssm.setUniqueID(ssm.createUniqueID());
		// The bytes carry the name, so each submission's content differs and held finds exactly
		// this document among the peer's contents.
		byte[] content = ("%PDF-1.4 " + name).getBytes(StandardCharsets.US_ASCII);
		File f = new File(dir, name + ".pdf");
		Files.write(f.toPath(), content);
		SourceDocument[] items = { new SourceDocument(f, dm) };
		// The tests read told straight after submit returns, so they depend on the listener having
		// been called by the time request returns.
		XdsSourceRequest request = new XdsSourceRequest(new XdsSource("TestSource"));
		request.addSoapResponseListener(this);
		request.request(new XdsAuditParameter("TestSource", null, null, PATIENT), new MetadataCreator(items, ssm, null).create(), items,
				new XdsB12Endpoint("http://127.0.0.1:" + XdsRepAdapterServlet.getPort() + path, null));
		return content;
	}

	private static boolean held(byte[] content) {
		// Matches by content across every document the peer holds, whatever ID it was stored
		// under.
		for (byte[] b : registry.getContents().values())
			if (java.util.Arrays.equals(b, content))
				return true;
		return false;
	}

	@Test
	public void directAdapterSubmitsToTheRepository() throws Exception {
		byte[] content = submit("/XdsRepAdapter/direct", "direct");
		// Both the success answer and the document at the peer are expected as soon as submit
		// returns, with no waiting.
		assertEquals(List.of("success"), told);
		assertTrue(held(content));
	}

	@Test
	public void queuedAdapterExportsXdmThatTheForwardQueueSubmits() throws Exception {
		byte[] content = submit("/XdsRepAdapter/queued", "queued");
		assertEquals(List.of("success"), told);
		File xdmDir = new File(new File(dir, "cfg"), "fq/XdsRepAdapterXdmFQ");
		// The answer comes at once, but the forward queue submits the XDM later, so the peer is
		// polled up to 300 times 100 ms, 30 s.
		for (int i = 0; i < 300 && !held(content); i++)
			Thread.sleep(100);
		assertTrue(held(content));
		// Then the XDM folder under cfg/fq is polled for up to 5 s until it is empty.
		for (int i = 0; i < 50 && xdmDir.list().length > 0; i++)
			Thread.sleep(100);
		assertEquals("the XDM folder is deleted once submitted", 0, xdmDir.list().length);
	}

	@Test
	public void submissionWithoutAdapterOrWithoutRequiredXuaTokenFails() throws Exception {
		// Neither submission may reach the peer, so its count is taken first. nowhere has no
		// adapter entry, and xua requires a token that submit never sends; told then holds both
		// error answers in submission order.
		int before = registry.getContents().size();
		submit("/XdsRepAdapter/nowhere", "nowhere");
		submit("/XdsRepAdapter/xua", "xua");
		assertEquals(2, told.size());
		assertTrue(told.get(0), told.get(0).contains("no SpiritXdsRepAdapterCfg found"));
		assertTrue(told.get(1), told.get(1).contains("NO XUA TOKEN FOUND"));
		assertEquals(before, registry.getContents().size());
	}
}

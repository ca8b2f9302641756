/*
 * Starts one archive device for all tests and drives its forward queue by inserting rows into
 * forward_order and notifying the forward manager of their group. The device runs against a fresh
 * PostgreSQL schema and an in-memory LDAP directory, loaded from the packaged configuration LDIF
 * with shortened timings and added KOS and forward-adapter entries. A SOAP peer and an HTTP DICOM
 * receiver act as forward targets. Each test polls the table or the peers through waitFor until
 * the order is handled, then checks what was sent and what is left in the table. startDevice must
 * finish before any test, and stopDevice drops the schema only at the end, so rows one test
 * inserts stay visible to the tests after it.
 */
package com.melvitro.forward.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.dicom.service.util.reader.DatasetReader;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.lanbelor.stubs.soap.SoapPeer;
import com.melvitro.archive.config.flashcfgloader.CMDomainValuesLoader;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import stubs.exchangepeers.HttpDicomReceiver;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forward queue of the started archive device (directory and database as in the device's
 * own test; its forward manager searches every second and retries an error group after 2 s),
 * sending SOAP_FORWARD orders to the SOAP peer.
 */
public class ForwardQueueTest {

	/**
	 * In-memory LDAP server holding the imported device configuration plus the HTTPRCV and PACS1
	 * devices added in startDevice.
	 */
	private static InMemoryDirectoryServer directory;
	private static File cfg;
	/**
	 * Per-run schema name, "t" plus the hex of System.nanoTime(); db() restricts its connections
	 * to it once it is set.
	 */
	private static String schema;
	private static TMEDDicomService service;
	private static SoapPeer peer;
	private static HttpDicomReceiver receiver;
	/**
	 * port is the archive's DICOM port, handed over as spirit.archive.port; pacsPort is where the
	 * storescp run as PACS1 listens, registered in the directory under PACS1's connection.
	 */
	private static int port, pacsPort;
	/**
	 * Temporary root for the config directory, the edited LDIF, generated images and everything
	 * the receivers write.
	 */
	private static File dir;

	@BeforeClass
	public static void startDevice() throws Exception {
		dir = Files.createTempDirectory("fq").toFile();
		cfg = new File(dir, "cfg");
		cfg.mkdirs();
		// Points the device at cfg, where DataSources.properties and GlobalCodeMapper.properties
		// are written below, before the service is started.
		System.setProperty("spiritCfgDir", cfg.getPath());
		schema = "t" + Long.toHexString(System.nanoTime());
		try (Connection c = db()) {
			c.createStatement().execute("CREATE SCHEMA " + schema);
		}
		Properties ds = new Properties();
		// The device's data source is the same database limited to the new schema, so the device
		// and the test's db() connections see the same tables.
		ds.setProperty("archive.url", "jdbc:postgresql://127.0.0.1:5432/archive?currentSchema=" + schema);
		ds.setProperty("archive.user", "archive");
		ds.setProperty("archive.password", "archive");
		try (FileOutputStream out = new FileOutputStream(new File(cfg, "DataSources.properties"))) {
			ds.store(out, null);
		}
		Files.write(new File(cfg, "GlobalCodeMapper.properties").toPath(), ("IDDomain.1.2.3.1=Hospital\n"
				+ "IDDomain.1.2.3.1@Classification=HOSP\nIDDomain.1.2.3.2=Region\nIDDomain.1.2.3.2@CodeVariable=REGION\n")
				.getBytes(StandardCharsets.UTF_8));
		// Removing a newline followed by a space joins LDIF folded continuation lines, so each
		// replace pattern below can match inside one line.
		String ldif = new String(ForwardQueueTest.class.getResourceAsStream("/ldap/archive-configuration.ldif").readAllBytes(),
				StandardCharsets.UTF_8).replace("\n ", "");
		// sleepTime 10 becomes 1, retryTimeLine 10,60,300 becomes 2,2,2 and startWait 5 becomes 0.
		// The empty DcmImg-to-KOS, kos_to-XdsSubmissenSet and Spirit-Forward-Adapter nodes are
		// filled with KOS_PACS, KOS_FLUSH, KOS_XDS and the XDS_FW adapter. String.replace changes
		// nothing when a pattern is absent, so a changed LDIF leaves the defaults in place without
		// an error.
		ldif = ldif.replace("\"sleepTime\" value=\"10\"", "\"sleepTime\" value=\"1\"")
				.replace("\"retryTimeLine\" value=\"10,60,300\"", "\"retryTimeLine\" value=\"2,2,2\"")
				.replace("\"startWait\" value=\"5\"", "\"startWait\" value=\"0\"")
				.replace("<configurationNode name=\"DcmImg-to-KOS\"></configurationNode>", "<configurationNode name=\"DcmImg-to-KOS\">"
						+ kosCfg("KOS_PACS", "PACS1,PACS2", "KOS", false, "KOSSCU", "")
						+ kosCfg("KOS_FLUSH", "PACS3", "KOS_F", true, "OTHER,KOSSCU", "ALT_AET")
						+ kosCfg("KOS_XDS", "", "KOS_X", false, "KOSSCU", "") + "</configurationNode>")
				.replace("<configurationNode name=\"kos_to-XdsSubmissenSet\"></configurationNode>", "<configurationNode name=\"kos_to-XdsSubmissenSet\">"
						+ "<configEntry name=\"KOS_XDS\"><string key=\"Kos-toXdsSubName\" value=\"KOS_XDS\"/><string key=\"UsedAdapter\" value=\"XDS_FW\"/>"
						+ "<string key=\"threadGroup\" value=\"KOS_X\"/><string key=\"ifCalling\" value=\"\"/>"
						+ "<boolean key=\"addKosToSubSetOrderToFlusher\" value=\"false\"/>"
						+ "<boolean key=\"notifyFwManagForKosSubSetOrder\" value=\"false\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"Spirit-Forward-Adapter\"></configurationNode>", "<configurationNode name=\"Spirit-Forward-Adapter\">"
						+ "<configEntry name=\"XDS_FW\"><string key=\"Spirit-EHR-AdapterNameFW\" value=\"XDS_FW\"/>"
						+ "<string key=\"SndAppNameFW\" value=\"ARCHIVE\"/><string key=\"SndFacilityFW\" value=\"HOSP\"/>"
						+ "<string key=\"ThreadGroupFW\" value=\"KOS_X\"/><boolean key=\"NotifyFwQueueFW\" value=\"false\"/>"
						+ "<string key=\"PixFeedCfgFW\" value=\"\"/><multi key=\"Hl7_FWChildsFW\"></multi>"
						+ "<boolean key=\"AddChildBeforeOrgMsgFW\" value=\"false\"/><boolean key=\"useAdapterSndInfoFW\" value=\"false\"/>"
						+ "<boolean key=\"isSyncAdapterFW\" value=\"false\"/></configEntry></configurationNode>");
		File ldifFile = new File(dir, "archive.ldif");
		Files.write(ldifFile.toPath(), ldif.getBytes(StandardCharsets.UTF_8));
		directory = LocalDirectory.start(0);
		directory.importFromLDIF(false, ldifFile.getPath());
		// Points LdapConfigurationReader's settings property at a settings file written for this
		// directory.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(directory).getPath());
		// The free port is found by binding port 0 and closing the socket, so another process
		// could take it before the service binds it.
		port = freePort();
		System.setProperty("spirit.archive.port", String.valueOf(port));
		peer = new SoapPeer();
		receiver = new HttpDicomReceiver(0, new File(dir, "received"));
		// HTTPRCV is the IMG_FORWARD destination of the HTTP test: its connection's hostname is
		// the receiver's URL, with port 80.
		String dev = "dicomDeviceName=HTTPRCV,cn=Devices,cn=DICOM Configuration,dc=example,dc=org";
		directory.add("dn: " + dev, "objectClass: dicomDevice", "dicomDeviceName: HTTPRCV", "dicomInstalled: TRUE");
		directory.add("dn: cn=http," + dev, "objectClass: dicomNetworkConnection", "cn: http", "dicomHostname: " + receiver.getUrl(),
				"dicomPort: 80");
		pacsPort = freePort();
		String pacs = "dicomDeviceName=PACS1,cn=Devices,cn=DICOM Configuration,dc=example,dc=org";
		directory.add("dn: " + pacs, "objectClass: dicomDevice", "dicomDeviceName: PACS1", "dicomInstalled: TRUE");
		directory.add("dn: cn=dicom," + pacs, "objectClass: dicomNetworkConnection", "cn: dicom", "dicomHostname: 127.0.0.1",
				"dicomPort: " + pacsPort);
		directory.add("dn: dicomAETitle=PACS1," + pacs, "objectClass: dicomNetworkAE", "dicomAETitle: PACS1",
				"dicomAssociationAcceptor: TRUE", "dicomAssociationInitiator: FALSE", "dicomNetworkConnectionReference: cn=dicom," + pacs);
		directory.add("dn: dicomAETitle=HTTPRCV," + dev, "objectClass: dicomNetworkAE", "dicomAETitle: HTTPRCV",
				"dicomAssociationAcceptor: TRUE", "dicomAssociationInitiator: FALSE", "dicomNetworkConnectionReference: cn=http," + dev);
		// Started last, after every property, config file and directory entry above is in place.
		service = new TMEDDicomService();
		service.startService();
	}

	/**
	 * Builds one DcmImg-to-KOS configEntry. aets is the comma-separated list of store AEs, group
	 * the thread group, flusher whether orders go through the DB flusher, ifCalling the calling
	 * AEs it reacts to, and altAet the alternative retrieve AE. For example, kosCfg("KOS_FLUSH",
	 * "PACS3", "KOS_F", true, "OTHER,KOSSCU", "ALT_AET") sends flushed orders for PACS3 whose KOS
	 * carries ALT_AET. notifyFwManagForKoOrder is always false.
	 */
	private static String kosCfg(String name, String aets, String group, boolean flusher, String ifCalling, String altAet) {
		return "<configEntry name=\"" + name + "\"><string key=\"DcmImg-to-KosName\" value=\"" + name + "\"/>"
				+ "<boolean key=\"addDcmImgToKoOrderToFlusher\" value=\"" + flusher + "\"/><boolean key=\"notifyFwManagForKoOrder\" value=\"false\"/>"
				+ "<string key=\"storeAets\" value=\"" + aets + "\"/><string key=\"threadGroup\" value=\"" + group + "\"/>"
				+ "<string key=\"onlyImgToKos\" value=\"\"/><string key=\"ifCalling\" value=\"" + ifCalling + "\"/>"
				+ "<string key=\"alternativeRetrieveAet\" value=\"" + altAet + "\"/><string key=\"UsedConnectConfig\" value=\"default\"/>"
				+ "<string key=\"UsedSSLConfig\" value=\"no_ssl\"/></configEntry>";
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		// Each resource is null-checked so a startup that failed partway still stops what did
		// start; CASCADE then drops the schema with all its tables.
		if (service != null)
			service.stopService();
		if (peer != null)
			peer.stop();
		if (receiver != null)
			receiver.stop();
		if (directory != null)
			directory.shutDown(true);
		try (Connection c = db()) {
			c.createStatement().execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	private static Connection db() throws Exception {
		// Before schema is assigned the URL has no currentSchema; afterwards every connection is
		// limited to the test schema.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/archive" + (schema == null ? "" : "?currentSchema=" + schema),
				"archive", "archive");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String soap(String text) {
		// SOAP 1.2 envelope whose body is one m:note element holding text; received() searches
		// requests for exactly this element content.
		return "<env:Envelope xmlns:env=\"" + SoapPeer.SOAP12 + "\"><env:Body><m:note xmlns:m=\"urn:test\">" + text
				+ "</m:note></env:Body></env:Envelope>";
	}

	/**
	 * A SOAP_FORWARD order with the destination URL and the envelope as its data file, inserted
	 * into the given group.
	 */
	private static ForwardDto order(String group, String destination, String text) throws Exception {
		ForwardDto dto = new ForwardDto();
		dto.setForwardType("SOAP_FORWARD");
		dto.setDestination(destination);
		dto.setDataFile(soap(text).getBytes(StandardCharsets.UTF_8));
		return insert(group, dto);
	}

	/**
	 * Sets the group and inserts the order in its own DtoConnect transaction, committing before
	 * remove() in finally. The returned dto is the one passed in, and row() later looks it up by
	 * getPk().
	 */
	private static ForwardDto insert(String group, ForwardDto dto) throws Exception {
		dto.setForwardGroup(group);
		DtoConnect connect = new DtoConnect().create();
		try {
			new ForwardDtoHandle().insert(connect.getConnection(), dto);
			connect.commit();
		} finally {
			connect.remove();
		}
		return dto;
	}

	/**
	 * Returns error_status, retry and last_err of the order, or null once its row is gone; a
	 * handled order leaves the table, so null means it was sent.
	 */
	private static String[] row(ForwardDto dto) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement("SELECT error_status, retry, last_err FROM forward_order WHERE pk = ?")) {
			st.setLong(1, dto.getPk());
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
			}
		}
	}

	/**
	 * Binds values by position. For a statement without a result set it returns the update count;
	 * otherwise it returns the first column of the first row as a long, such as a count(*) or a
	 * RETURNING pk.
	 */
	private static long sql(String sql, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			if (!st.execute())
				return st.getUpdateCount();
			try (ResultSet rs = st.getResultSet()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	private static long patient(String name, long domain, String id, String type) throws Exception {
		// Inserts a patient, then one pix ID row for it in the given domain with the given ID
		// type; returns the patient's pk.
		long pk = sql("INSERT INTO pix_patient (family_name, given_name, birthdate, sex) VALUES (?, 'X', '19700101', 'F') RETURNING pk", name);
		sql("INSERT INTO pix (patient_fk, domain_fk, patient_id, patient_id_type) VALUES (?, ?, ?, ?)", pk, domain, id, type);
		return pk;
	}

	/**
	 * Matching on ">" + text + "<" means a1 matches only a body of exactly a1 and not, for
	 * example, a10.
	 */
	private static boolean received(String text) {
		for (byte[] rq : peer.getReceived())
			if (new String(rq, StandardCharsets.UTF_8).contains(">" + text + "<"))
				return true;
		return false;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a timeout fails
		// the test.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}

	/**
	 * Orders of two groups run; the group whose target refuses is put in error and left alone
	 * until its retry time, then runs once its target answers.
	 */
	@Test
	public void ordersOfTwoGroupsRunAndAFailingGroupBacksOffAndRecovers() throws Exception {
		// The port is bound and released at once, so nothing listens on it and GROUP_B's order
		// gets a refused connection.
		int closed = freePort();
		ForwardDto a1 = order("GROUP_A", peer.getUrl(), "a1");
		ForwardDto a2 = order("GROUP_A", peer.getUrl(), "a2");
		ForwardDto b1 = order("GROUP_B", "http://127.0.0.1:" + closed + "/service", "b1");
		ForwardManag.getInstance().notify("GROUP_A");
		ForwardManag.getInstance().notify("GROUP_B");

		waitFor(() -> row(a1) == null && row(a2) == null);
		assertTrue(received("a1") && received("a2"));
		// With retryTimeLine 2,2,2 the group enters the error set after its first failed attempt
		// and waits 2 s per retry.
		waitFor(() -> ForwardManag.getInstance().containsErrorGroup("GROUP_B"));
		String[] failed = row(b1);
		// The order is still in the table, marked BLOCKING with at least one retry counted, and
		// the peer never got b1.
		assertEquals("BLOCKING", failed[0]);
		assertTrue(Integer.parseInt(failed[1]) >= 1);
		assertTrue(!received("b1"));

		// its target moves to the peer: at its next retry the order is sent and leaves the queue
		try (Connection c = db(); PreparedStatement st = c.prepareStatement("UPDATE forward_order SET destination = ? WHERE pk = ?")) {
			st.setString(1, peer.getUrl());
			st.setLong(2, b1.getPk());
			st.executeUpdate();
		}
		waitFor(() -> row(b1) == null);
		assertTrue(received("b1"));
		// The group leaves the error set once its only order has gone through.
		waitFor(() -> !ForwardManag.getInstance().containsErrorGroup("GROUP_B"));
	}

	/**
	 * The PIX patch gives each patient without an XDS (RRI) ID one, in the XDS domain of the
	 * namespace its local domain is classified with, created once; a patient whose local domain
	 * has no classification is counted as an error, which fails the order after all others.
	 */
	@Test
	public void pixPatchGivesEveryPatientWithoutAnXdsIdOne() throws Exception {
		long hospital = sql("INSERT INTO identity_domain (auth_namespace_id, auth_universal_id, auth_universal_id_type) VALUES ('H', '1.2.3.1', 'ISO') RETURNING pk");
		long region = sql("INSERT INTO identity_domain (auth_namespace_id, auth_universal_id, auth_universal_id_type) VALUES ('R', '1.2.3.2', 'ISO') RETURNING pk");
		long xds = sql("INSERT INTO identity_domain (auth_namespace_id, auth_universal_id, auth_universal_id_type) VALUES ('OLD', '1.3.6.1.99', 'ISO') RETURNING pk");
		// p1 and p3 have only a hospital ID. p2 already has an RRI ID in the XDS domain. p4 has
		// only a region ID, whose domain code has no classification.
		long p1 = patient("ONE", hospital, "H1", "PI");
		long p2 = patient("TWO", hospital, "H2", "PI");
		sql("INSERT INTO pix (patient_fk, domain_fk, patient_id, patient_id_type) VALUES (?, ?, 'X2', 'RRI')", p2, xds);
		long p3 = patient("THREE", hospital, "H3", "PI");
		long p4 = patient("FOUR", region, "R4", "PI");
		ForwardDto dto = new ForwardDto();
		dto.setForwardType("HANDLER:AddXdsIDToAllPats");
		dto.setServiceCfgName("1.3.6.1.99");
		insert("PIX_PATCH", dto);
		ForwardManag.getInstance().notify("PIX_PATCH");

		// The order ends with error_status set instead of leaving the table, because p4 counts as
		// one error; last_err carries that count.
		waitFor(() -> row(dto)[0] != null);
		assertTrue(row(dto)[2].contains("AddXdsIDToAllPats errors found :1"));
		// Counts the patient's RRI IDs starting with AXI. in a domain with universal ID 1.3.6.1.99
		// and namespace HOSP. This is the HOSP classification of the hospital domain, not the
		// existing domain's namespace OLD.
		String rri = "SELECT count(*) FROM pix x JOIN identity_domain d ON d.pk = x.domain_fk WHERE x.patient_fk = ? AND x.patient_id_type = 'RRI'"
				+ " AND d.auth_universal_id = '1.3.6.1.99' AND d.auth_namespace_id = ? AND x.patient_id LIKE 'AXI.%'";
		assertEquals(1, sql(rri, p1, "HOSP"));
		assertEquals(1, sql(rri, p3, "HOSP"));
		assertEquals(0, sql("SELECT count(*) FROM pix WHERE patient_fk = ? AND patient_id_type = 'RRI'", p4));
		// p2 keeps its one existing RRI ID and gets none added; p4 gets none.
		assertEquals(1, sql("SELECT count(*) FROM pix WHERE patient_fk = ? AND patient_id_type = 'RRI'", p2));
		// p1 and p3 both use one new HOSP domain, so it is created only once.
		assertEquals(1, sql("SELECT count(*) FROM identity_domain WHERE auth_namespace_id = 'HOSP'"));
	}

	/**
	 * Writes a DICOM file under dir named after the instance UID, with fixed patient HTTPPAT,
	 * modality OT and the given study and series UIDs.
	 */
	private static File image(String sty, String ser, String inst) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putUI(Tags.SOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
		ds.putUI(Tags.SOPInstanceUID, inst);
		ds.putXX(Tags.PatientID, "HTTPPAT");
		ds.putXX(Tags.PatientName, "HTTP^PAT");
		ds.putUI(Tags.StudyInstanceUID, sty);
		ds.putUI(Tags.SeriesInstanceUID, ser);
		ds.putXX(Tags.Modality, "OT");
		ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, "1.2.840.10008.1.2.1"));
		File f = new File(dir, inst + ".dcm");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ds.writeFile(out, DcmEncodeParam.valueOf("1.2.840.10008.1.2.1"));
		}
		return f;
	}

	/**
	 * An IMG_FORWARD order to HTTPRCV whose data file lists the instance UIDs, each followed by a
	 * comma; for example "1.2.9.1.1.1,1.2.9.1.1.2,".
	 */
	private static ForwardDto imageOrder(String group, String sty, String ser, String... insts) throws Exception {
		ForwardDto dto = new ForwardDto();
		dto.setForwardType("IMG_FORWARD");
		dto.setDestination("HTTPRCV");
		dto.setCalled("SPIRIT_ARCHIVE");
		dto.setCalling("TESTSCU");
		dto.setPatUid("HTTPPAT");
		dto.setStyUid(sty);
		dto.setSerUid(ser);
		dto.setDataFile((String.join(",", insts) + ",").getBytes(StandardCharsets.US_ASCII));
		return insert(group, dto);
	}

	/**
	 * A stored series sent over HTTP: negotiated, its metadata and files posted, the MD5 of each
	 * checked against the receiver's, the receiver's file location added to the series; an MD5
	 * that doesn't match fails the order.
	 */
	@Test
	public void seriesIsSentOverHttpAndItsFileLocationAdded() throws Exception {
		String sty = "1.2.9.1", ser = "1.2.9.1.1", bad = "1.2.9.1.2";
		File[] files = { image(sty, ser, "1.2.9.1.1.1"), image(sty, ser, "1.2.9.1.1.2"), image(sty, bad, "1.2.9.1.2.1") };
		store("TESTSCU", files);
		// Flushes the DB flusher on every poll until all three instances are in the instance
		// table, since the orders below need them stored.
		waitFor(() -> {
			DBFlusher.instance().flush(new ArchiveLogMessage(new Action("test"), "flush"));
			return sql("SELECT count(*) FROM instance WHERE sop_iuid LIKE '1.2.9.1.%'") == 3;
		});

		ForwardDto dto = imageOrder("HTTP", sty, ser, "1.2.9.1.1.1", "1.2.9.1.1.2");
		ForwardManag.getInstance().notify("HTTP");
		waitFor(() -> row(dto) == null);
		// One metadata post for the series, holding its UID.
		assertEquals(1, receiver.getMetadata().size());
		assertTrue(receiver.getMetadata().get(0).contains(ser));
		// Each sent file must arrive byte for byte under the receiver's path series1.
		for (int i = 0; i < 2; i++)
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(receiver.getFile("series1", "1.2.9.1.1." + (i + 1)).toPath()));
		// One LTS file location named HTTP_HTTPRCV, with path series1 and the receiver's URL plus
		// ?action=dicomRetrieve, is added to the series.
		assertEquals(1, sql("SELECT count(*) FROM file_location f JOIN series s ON s.pk = f.series_fk WHERE s.series_iuid = ?"
				+ " AND f.fl_name = 'HTTP_HTTPRCV' AND f.dtype = 'LTS' AND f.path = 'series1' AND f.url = ?", ser,
				receiver.getUrl() + "?action=dicomRetrieve"));

		// From here on the receiver reports a wrong MD5. The second order uses its own group
		// HTTP_BAD and the other series, so the first group's state doesn't affect it.
		receiver.setWrongMd5(true);
		ForwardDto wrong = imageOrder("HTTP_BAD", sty, bad, "1.2.9.1.2.1");
		ForwardManag.getInstance().notify("HTTP_BAD");
		// Waits for last_err instead of row removal, because a failed order stays in the table.
		waitFor(() -> row(wrong)[2] != null);
		assertTrue(row(wrong)[2].contains("md5 mismatch"));
		assertEquals(0, sql("SELECT count(*) FROM file_location f JOIN series s ON s.pk = f.series_fk WHERE s.series_iuid = ?"
				+ " AND f.fl_name = 'HTTP_HTTPRCV'", bad));
	}

	/**
	 * Runs the external storescu with called AE SPIRIT_ARCHIVE, the given calling AE, the
	 * archive's port and the file paths. Its merged output is read to the end before waitFor so a
	 * full pipe can't block it, and exit code 0 is required.
	 */
	private static void store(String calling, File... files) throws Exception {
		String[] cmd = new String[7 + files.length];
		String[] head = { "storescu", "-aec", "SPIRIT_ARCHIVE", "-aet", calling, "127.0.0.1", String.valueOf(port) };
		System.arraycopy(head, 0, cmd, 0, head.length);
		for (int i = 0; i < files.length; i++)
			cmd[head.length + i] = files[i].getPath();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	/**
	 * Parses the data file of the CSTORE_IMG_TO_KOS order for the destination, or returns null
	 * when no such row exists; with several rows the first one returned is used.
	 */
	private static Dataset kos(String destination) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement("SELECT data_file FROM forward_order WHERE destination = ?"
				+ " AND forward_type = 'CSTORE_IMG_TO_KOS'")) {
			st.setString(1, destination);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? new Util().byteAToDataset(rs.getBytes(1)) : null;
			}
		}
	}

	/**
	 * A study stored by a calling AE that DcmImgToKos configurations name: one KOS of all its
	 * instances, an order per store AE of each configuration, inserted at once or through the DB
	 * flusher, the latter's KOS with its alternative retrieve AE title, or one order to the XDS
	 * adapter of the KosToSubSet configuration of the same name; the order to a known AE stores
	 * the KOS there, the one to an unknown AE fails.
	 */
	@Test
	public void storedStudyGetsItsKosAndForwardOrders() throws Exception {
		File received = new File(dir, "pacs1");
		received.mkdirs();
		// storescp plays PACS1 on pacsPort, writing received objects into dir/pacs1 and its output
		// to storescp.log.
		Process pacs = new ProcessBuilder("storescp", "-od", received.getPath(), "-aet", "PACS1", String.valueOf(pacsPort))
				.redirectErrorStream(true).redirectOutput(new File(dir, "storescp.log")).start();
		try {
			String sty = "1.2.8.1";
			// KOSSCU is in the ifCalling list of all three configurations, so the study's three
			// instances in two series reach each of them.
			store("KOSSCU", image(sty, sty + ".1", sty + ".1.1"), image(sty, sty + ".1", sty + ".1.2"), image(sty, sty + ".2", sty + ".2.1"));
			// PACS1's order is sent and leaves one file behind, while PACS2's order stays, so its
			// KOS can still be read from the table.
			waitFor(() -> received.listFiles().length == 1 && kos("PACS2") != null);
			// KOS_FLUSH's order only reaches the table through the DB flusher, so each poll
			// flushes it.
			waitFor(() -> {
				DBFlusher.instance().flush(new ArchiveLogMessage(new Action("test"), "flush"));
				return kos("PACS3") != null;
			});
			waitFor(() -> sql("SELECT count(*) FROM forward_order WHERE destination = 'PACS2' AND last_err LIKE '%PACS2 unknown%'") == 1);
			assertEquals(0, sql("SELECT count(*) FROM forward_order WHERE destination = 'PACS1'"));
			// KOS_PACS's PACS1 order is gone once sent, so the two left are PACS2's from KOS_PACS
			// and PACS3's from KOS_FLUSH.
			assertEquals(2, sql("SELECT count(*) FROM forward_order WHERE forward_type = 'CSTORE_IMG_TO_KOS' AND called = 'SPIRIT_ARCHIVE'"
					+ " AND calling = 'KOSSCU' AND uid IS NOT NULL"));
			assertEquals(1, sql("SELECT count(*) FROM forward_order WHERE forward_group = 'KOS' AND service_cfg_name = 'KOS_PACS'"));
			// KOS_XDS has no store AEs and gets instead one KOS_TO_SUB_SET order to adapter
			// XDS_FW, in the group of the kos_to-XdsSubmissenSet entry of the same name.
			assertEquals(1, sql("SELECT count(*) FROM forward_order WHERE forward_type = 'KOS_TO_SUB_SET' AND forward_group = 'KOS_X'"
					+ " AND destination = 'XDS_FW' AND service_cfg_name = 'KOS_XDS' AND calling = 'KOSSCU' AND data_file IS NOT NULL"));
			Dataset kos = new DatasetReader().readDataSet(received.listFiles()[0], true);
			assertEquals("1.2.840.10008.5.1.4.1.1.88.59", kos.getString(Tags.SOPClassUID));
			// The KOS sent to PACS1 and the one waiting for PACS2 have the same instance UID.
			assertEquals(kos("PACS2").getString(Tags.SOPInstanceUID), kos.getString(Tags.SOPInstanceUID));
			assertEquals("HTTPPAT", kos.getString(Tags.PatientID));
			assertEquals(sty, kos.getString(Tags.StudyInstanceUID));
			assertEquals(4, kos.get(Tags.ContentSeq).vm(null));
			Dataset evidence = kos.get(Tags.CurrentRequestedProcedureEvidenceSeq).getItem(0);
			assertEquals(sty, evidence.getString(Tags.StudyInstanceUID));
			// Collects "series/instance" pairs in a sorted set, so the check below doesn't depend
			// on sequence order.
			java.util.TreeSet<String> refs = new java.util.TreeSet<String>();
			for (int i = 0; i < evidence.get(Tags.ReferencedSeriesSeq).vm(null); i++) {
				Dataset ser = evidence.get(Tags.ReferencedSeriesSeq).getItem(i);
				for (int j = 0; j < ser.get(Tags.RefSOPSeq).vm(null); j++)
					refs.add(ser.getString(Tags.SeriesInstanceUID) + "/" + ser.get(Tags.RefSOPSeq).getItem(j).getString(Tags.RefSOPInstanceUID));
			}
			assertEquals("[1.2.8.1.1/1.2.8.1.1.1, 1.2.8.1.1/1.2.8.1.1.2, 1.2.8.1.2/1.2.8.1.2.1]", refs.toString());
			// KOS_FLUSH's KOS names ALT_AET as retrieve AE of its first referenced series.
			assertEquals("ALT_AET", kos("PACS3").get(Tags.CurrentRequestedProcedureEvidenceSeq).getItem(0).get(Tags.ReferencedSeriesSeq)
					.getItem(0).getString(Tags.RetrieveAET));
		} finally {
			// The storescp process is destroyed even when an assertion fails, so it doesn't
			// outlive the test.
			pacs.destroy();
		}
	}

	@Test
	public void mainPrintsTheDataFileNameItJoins() {
		// Captures System.out while main runs and restores it in finally, so a failure inside main
		// still gives the stream back.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ForwardManag.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("20131112_143405_013.data;2284807;2139.Content.SOAP.SoapResponse", buf.toString().trim());
	}

	/** The console's domain list: each IDDomain code, by its code variable where it has one. */
	@Test
	public void domainValuesAreTheConfiguredIdDomains() throws Exception {
		String[][] values = new CMDomainValuesLoader().getLabeledMultiValues();
		// Sorts by the value column, so the two entries compare in a fixed order: Hospital under
		// its code, and Region labelled with its code variable and keyed by it.
		java.util.Arrays.sort(values, (x, y) -> x[1].compareTo(y[1]));
		assertArrayEquals(new String[][] { { "Hospital", "1.2.3.1" }, { "Region (REGION)", "REGION" } }, values);
	}
}

/*
 * Runs the archive device as TMEDDicomService starts it, with a temp cfg folder, a schema made per
 * run and a directory holding the device's LDIF plus a MOVE_DEST device. The tests drive it with
 * dcmtk command-line tools run as processes, read the database through rows, and push pending rows
 * through the DBFlusher. Ports, folders, schema and service are static and shared by every test,
 * and the method names fix the order. test1 and test2 manage the listener; test3 stores the five
 * images that test3b, test4, test5 and test6 use; test7 checks the HL7 server on its own port.
 */
package com.melvitro.archive.dicom.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.archive.hl7.v2.ArchiveHL7ServerService;
import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.exchange.in.dicom.cstore.CStore;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.runningmode.RunningMode;
import com.melvitro.archive.dicom.service.qrscp.FindScp;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.data.db.StoreDBManagException;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.log.base.Action;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The archive device started as TMEDDicomService starts it, against a local directory loaded
 * with the device's configurations and a schema of its own in the PostgreSQL database archive
 * (127.0.0.1:5432, user archive), with dcmtk's tools as peers. The tests run in order: the store
 * fills what find and move read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArchiveDeviceTest {

	/**
	 * CONNECTION plus the local host name gives the connection name that test2 stops and starts.
	 */
	private static final String AET = "SPIRIT_ARCHIVE";
	private static final String CONNECTION = "SpiritDcmServices-";

	private static InMemoryDirectoryServer directory;
	/**
	 * in holds the .dcm files that test3 sends. service is replaced when test2 restarts the
	 * device, so teardown stops the newest one.
	 */
	private static File dir, in;
	private static String schema, connection;
	private static int port, destPort;
	private static TMEDDicomService service;

	@BeforeClass
	public static void startDevice() throws Exception {
		dir = Files.createTempDirectory("archive").toFile();
		File cfg = new File(dir, "cfg");
		cfg.mkdirs();
		System.setProperty("spiritCfgDir", cfg.getPath());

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

		directory = LocalDirectory.start(0);
		directory.importFromLDIF(false, new File(ArchiveDeviceTest.class.getResource("/ldap/archive-configuration.ldif").toURI()).getPath());
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(directory).getPath());
		// MOVE_DEST gets one connection on destPort and the acceptor AE STORESCP, which test5
		// names as move destination while storescp listens on that port.
		destPort = freePort();
		String dev = "dicomDeviceName=MOVE_DEST,cn=Devices,cn=DICOM Configuration,dc=example,dc=org";
		directory.add("dn: " + dev, "objectClass: dicomDevice", "dicomDeviceName: MOVE_DEST", "dicomInstalled: TRUE");
		directory.add("dn: cn=dest," + dev, "objectClass: dicomNetworkConnection", "cn: dest", "dicomHostname: 127.0.0.1",
				"dicomPort: " + destPort);
		directory.add("dn: dicomAETitle=STORESCP," + dev, "objectClass: dicomNetworkAE", "dicomAETitle: STORESCP",
				"dicomAssociationAcceptor: TRUE", "dicomAssociationInitiator: FALSE", "dicomNetworkConnectionReference: cn=dest," + dev);

		// The device reads its listening port from this property, and test1 checks that its
		// configuration carries the same port.
		port = freePort();
		System.setProperty("spirit.archive.port", String.valueOf(port));
		in = new File(dir, "in");
		// The five images give 2 patients, 2 studies, 3 series and 5 instances, the counts that
		// test3 checks.
		in.mkdirs();
		// two studies of two patients: study 1 with two series (3 instances), study 2 with 2 instances
		makeImage(1, 1, 1, "PAT1", "DOE^JOHN", "20240101");
		makeImage(1, 1, 2, "PAT1", "DOE^JOHN", "20240101");
		makeImage(1, 2, 1, "PAT1", "DOE^JOHN", "20240101");
		makeImage(2, 1, 1, "PAT2", "ROE^JANE", "20240202");
		makeImage(2, 1, 2, "PAT2", "ROE^JANE", "20240202");

		service = new TMEDDicomService();
		service.startService();
		// Built after the start from the prefix and this host's name.
		connection = CONNECTION + java.net.InetAddress.getLocalHost().getHostName();
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		if (service != null)
			service.stopService();
		if (directory != null)
			directory.shutDown(true);
		try (Connection c = db()) {
			c.createStatement().execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/archive" + (schema == null ? "" : "?currentSchema=" + schema),
				"archive", "archive");
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read and released at once; the
		// caller binds it later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void makeImage(int sty, int ser, int inst, String patId, String name, String date) throws Exception {
		// (1, 2, 1) gives SOP 1.2.3.4.1.2.1 in series 1.2.3.4.1.2 of study 1.2.3.4.1; dump2dcm
		// turns the dump text into a file named after the SOP UID, and the text is then deleted so
		// in holds only .dcm files.
		String uid = "1.2.3.4." + sty + "." + ser + "." + inst;
		String dump = "(0002,0001) OB 00\\01\n(0002,0002) UI =SecondaryCaptureImageStorage\n(0002,0003) UI [" + uid + "]\n"
				+ "(0002,0010) UI =LittleEndianExplicit\n(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + uid + "]\n"
				+ "(0008,0020) DA [" + date + "]\n(0008,0060) CS [OT]\n(0010,0010) PN [" + name + "]\n(0010,0020) LO [" + patId + "]\n"
				+ "(0020,000d) UI [1.2.3.4." + sty + "]\n(0020,000e) UI [1.2.3.4." + sty + "." + ser + "]\n(0020,0013) IS [" + inst + "]\n"
				+ "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 8\n"
				+ "(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB 01\\02\\03\\04\n";
		File txt = new File(in, uid + ".txt");
		Files.write(txt.toPath(), dump.getBytes(StandardCharsets.US_ASCII));
		assertEquals(0, run("dump2dcm", "+te", txt.getPath(), new File(in, uid + ".dcm").getPath()).exit);
		txt.delete();
	}

	static class Result {
		int exit;
		String out;
	}

	private static Result run(String... cmd) throws Exception {
		// Error output is merged in, and all of it is read before waitFor, so a tool writing much
		// output cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Result r = new Result();
		r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.exit = p.waitFor();
		return r;
	}

	private static Result echo(String called) throws Exception {
		return run("echoscu", "-aec", called, "-aet", "TESTSCU", "127.0.0.1", String.valueOf(port));
	}

	private static Result find(String level, String... keys) throws Exception {
		// The command is the 8 fixed entries, then -k and the key for each key, then host and
		// port: two keys give 12 entries plus 2.
		String[] cmd = new String[8 + 2 * keys.length];
		String[] head = { "findscu", "-S", "-aec", AET, "-aet", "TESTSCU", "-k", "QueryRetrieveLevel=" + level };
		System.arraycopy(head, 0, cmd, 0, head.length);
		for (int i = 0; i < keys.length; i++) {
			cmd[8 + 2 * i] = "-k";
			cmd[9 + 2 * i] = keys[i];
		}
		String[] full = new String[cmd.length + 2];
		System.arraycopy(cmd, 0, full, 0, cmd.length);
		full[cmd.length] = "127.0.0.1";
		full[cmd.length + 1] = String.valueOf(port);
		return run(full);
	}

	private static int count(String text, String what) {
		// Splitting with limit -1 keeps trailing empty parts, so pieces minus one equals the
		// occurrences: xRyR split at R gives x, y and an empty part, so 2.
		return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
	}

	private static long rows(String sql) throws Exception {
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static void flush() {
		// Runs the DBFlusher once on this thread, so rows queued by finished store associations
		// reach the database before a query reads them.
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "flush");
		DBFlusher.instance().flush(log);
		log.log();
	}

	/**
	 * Flushes until the query counts the rows expected (the store association's end, which
	 * queues its rows, may come a little after the peer has finished), at most 10 s.
	 */
	private static long flushUntil(String sql, long expected) throws Exception {
		// At most 50 rounds with 200 ms sleeps; the last count is returned even when it does not
		// match, so the caller's assertEquals shows the real number.
		long n = -1;
		for (int i = 0; i < 50 && n != expected; i++) {
			flush();
			if ((n = rows(sql)) != expected)
				Thread.sleep(200);
		}
		return n;
	}

	@Test
	public void test1_startCreatesDeviceAndListensOnItsConnection() throws Exception {
		assertTrue(DcmSrvCfgLoader.isCfgLoaded());
		assertTrue(new DicomDeviceManager().isDeviceExisting("SpiritDcmServices"));
		assertTrue(service.getDcmSrvForAet(AET).isRunningMode());
		assertEquals(port, service.getDcmSrvForAet(AET).getDcmSrvCfg().getPort());
		assertEquals(0, echo(AET).exit);
	}

	@Test
	public void test2_connectionAndCalledAeStopAndStartAndTheModeIsKept() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "management");
		// A stopped connection refuses every echo. A stopped called AE rejects the association
		// with Called AE Title Not Recognized, and the process XML marks that AE severe.
		service.stopConnection(connection, log);
		assertNotEquals(0, echo(AET).exit);
		service.startConnection(connection, log);
		assertEquals(0, echo(AET).exit);

		service.stopCalled(connection, AET, log);
		Result refused = echo(AET);
		assertNotEquals(0, refused.exit);
		assertTrue(refused.out, refused.out.contains("Called AE Title Not Recognized"));
		String xml = ConfigurationManager.serialize(service.getProzessXml().getOwnerDocument());
		assertTrue(xml, xml.contains("name=\"" + AET + "\" state=\"severe\""));

		// the stop of the called AE holds across a restart of the device
		service.stopService();
		assertNotEquals(0, echo(AET).exit);
		// The new service replaces the static one for later tests and teardown; the RunningMode
		// entry of the called AE stays off until startCalled.
		service = new TMEDDicomService();
		service.startService();
		assertFalse(RunningMode.isStart("SpiritDcmServicesconnection." + connection + "Called." + AET));
		assertNotEquals(0, echo(AET).exit);
		service.startCalled(connection, AET, log);
		assertEquals(0, echo(AET).exit);
		// a reload of the configuration keeps the listener serving
		service.reloadConfiguration(false);
		assertEquals(0, echo(AET).exit);
		log.log();
	}

	@Test
	public void test2b_aStoppedConnectionStaysStoppedWhenItsPortChanges() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "management");
		// The connection entry is found by its current port, stopped and moved to another free
		// port, and nothing may accept there. finally restores the port and reloads, so later
		// tests reach the device on port again.
		String dn = directory.searchForEntry("dc=example,dc=org", SearchScope.SUB,
				"(&(objectClass=dicomNetworkConnection)(dicomPort=" + port + "))").getDN();
		int otherPort = freePort();
		service.stopConnection(connection, log);
		try {
			directory.modify(dn, new Modification(ModificationType.REPLACE, "dicomPort", String.valueOf(otherPort)));
			service.reloadConfiguration(false);
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", otherPort)) {
				fail("the stopped connection listens on " + otherPort);
			} catch (java.net.ConnectException expected) {
			}
			service.startConnection(connection, log);
		} finally {
			directory.modify(dn, new Modification(ModificationType.REPLACE, "dicomPort", String.valueOf(port)));
			service.reloadConfiguration(false);
		}
		assertEquals(0, echo(AET).exit);
		log.log();
	}

	@Test
	public void test3_storedInstancesAreFilesAndRowsAfterTheFlush() throws Exception {
		assertNotEquals(0, echo("NOT_THE_ARCHIVE").exit);
		File[] files = in.listFiles((d, n) -> n.endsWith(".dcm"));
		// The 7 fixed entries are followed by each .dcm file in in.
		String[] cmd = new String[7 + files.length];
		String[] head = { "storescu", "-aec", AET, "-aet", "TESTSCU", "127.0.0.1", String.valueOf(port) };
		System.arraycopy(head, 0, cmd, 0, head.length);
		for (int i = 0; i < files.length; i++)
			cmd[7 + i] = files[i].getPath();
		Result r = run(cmd);
		assertEquals(r.out, 0, r.exit);
		// Waits for the 5 instance rows, after which the 2 studies and 3 series must already be
		// there.
		assertEquals(5, flushUntil("SELECT count(*) FROM instance", 5));
		assertEquals(2, rows("SELECT count(*) FROM study"));
		assertEquals(3, rows("SELECT count(*) FROM series"));
		// Stored files lie under spiritCfgDir as store, study UID, series UID, SOP UID.
		File stored = new File(System.getProperty("spiritCfgDir"), "store/1.2.3.4.1/1.2.3.4.1.2/1.2.3.4.1.2.1");
		assertTrue(stored.getPath(), stored.isFile());
	}

	@Test
	public void test3b_storageCommitmentIsReportedToTheRequester() throws Exception {
		int commitPort = freePort();
		// REQUESTER accepts and initiates on commitPort, so the archive can reach it to report the
		// commitment.
		String dev = "dicomDeviceName=REQ_DEVICE,cn=Devices,cn=DICOM Configuration,dc=example,dc=org";
		directory.add("dn: " + dev, "objectClass: dicomDevice", "dicomDeviceName: REQ_DEVICE", "dicomInstalled: TRUE");
		directory.add("dn: cn=req," + dev, "objectClass: dicomNetworkConnection", "cn: req", "dicomHostname: 127.0.0.1",
				"dicomPort: " + commitPort);
		directory.add("dn: dicomAETitle=REQUESTER," + dev, "objectClass: dicomNetworkAE", "dicomAETitle: REQUESTER",
				"dicomAssociationAcceptor: TRUE", "dicomAssociationInitiator: TRUE", "dicomNetworkConnectionReference: cn=req," + dev);
		final List<String> reports = new java.util.ArrayList<String>();
		java.util.logging.Logger requesterLog = java.util.logging.Logger.getLogger("com.lanbelor.dicom.service");
		// Messages are added under a lock because the report may be logged on another thread while
		// the test reads the list.
		java.util.logging.Handler handler = new java.util.logging.Handler() {
			public void publish(java.util.logging.LogRecord r) {
				synchronized (reports) {
					reports.add(r.getMessage());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		requesterLog.addHandler(handler);
		try {
			// stored and flushed before, so held by the archive
			File held = new File(in, "1.2.3.4.1.1.1.dcm");
			new CStore("REQ_DEVICE", "127.0.0.1", commitPort, "REQUESTER").store(new File[] { held }, "127.0.0.1", port, AET,
					"REQUESTER", false);
			String report = null;
			// Polls up to 100 times 50 ms, 5 s, for a message with NEventReport naming the stored
			// SOP UID as committed.
			for (int i = 0; i < 100 && report == null; i++) {
				synchronized (reports) {
					for (String r : reports)
						if (r.contains("NEventReport"))
							report = r;
				}
				Thread.sleep(50);
			}
			assertTrue(String.valueOf(reports), report != null && report.contains("no items failed")
					&& report.contains("1.2.3.4.1.1.1=COMMITTED"));
		} finally {
			requesterLog.removeHandler(handler);
			new File("cstore.log").delete();
		}
	}

	@Test
	public void test4_findAtEachLevelReturnsWhatWasStored() throws Exception {
		// Patient level finds both patients, and DOE* finds only PAT1. The date range matches
		// study 1 and PatientID=PAT2 matches study 2, adding up to 2. Study 1 has 2 series, and
		// series 1.2.3.4.1.1 has 2 images.
		assertEquals(2, count(find("PATIENT", "PatientID", "PatientName").out, "Find Response:"));
		Result r = find("PATIENT", "PatientID", "PatientName=DOE*");
		assertEquals(1, count(r.out, "Find Response:"));
		assertTrue(r.out.contains("PAT1"));
		assertEquals(2, count(find("STUDY", "StudyInstanceUID", "StudyDate=20240101-20240131").out, "Find Response:")
				+ count(find("STUDY", "StudyInstanceUID", "PatientID=PAT2").out, "Find Response:"));
		assertEquals(2, count(find("SERIES", "StudyInstanceUID=1.2.3.4.1", "SeriesInstanceUID").out, "Find Response:"));
		assertEquals(2, count(find("IMAGE", "StudyInstanceUID=1.2.3.4.1", "SeriesInstanceUID=1.2.3.4.1.1", "SOPInstanceUID").out,
				"Find Response:"));

		Dataset keys = DcmObjectFactory.getInstance().newDataset();
		keys.putXX(Tags.QueryRetrieveLevel, "STUDY");
		keys.putXX(Tags.PatientID, "PAT1");
		// A null value asks for StudyInstanceUID back; PAT1 has only study 1.2.3.4.1.
		keys.putXX(Tags.StudyInstanceUID, (String) null);
		FindScp findScp = new FindScp(service.getDcmSrvForAet(AET).getDcmSrvCfg());
		List<PatientDto> pats = findScp.doCFindRetrieveDto(keys, AET, "TESTSCU", "localhost", "127.0.0.1",
				"1.2.840.10008.5.1.4.1.2.2.1", "1.2.840.10008.1.2.1");
		assertEquals(1, pats.size());
		assertEquals("1.2.3.4.1", pats.get(0).getStudies().get(0).getStudyUID());
		try {
			// An unknown called AE must throw IllegalStateException rather than answer with an
			// empty list.
			findScp.doCFindRetrieveDto(keys, "NOBODY", "TESTSCU", "localhost", "127.0.0.1",
					"1.2.840.10008.5.1.4.1.2.2.1", "1.2.840.10008.1.2.1");
			fail("a query of an unknown AE was answered as if nothing matched");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void test5_moveSendsTheStudyToTheDestination() throws Exception {
		File recv = new File(dir, "recv");
		recv.mkdirs();
		// storescp writes each received file into recv; the probe loop below waits up to 100 times
		// 100 ms for it to accept.
		Process storescp = new ProcessBuilder("storescp", "-aet", "STORESCP", "-od", recv.getPath(), String.valueOf(destPort))
				.redirectErrorStream(true).start();
		try {
			// storescp listens once it accepts a connection
			for (int i = 0; i < 100; i++) {
				try (java.net.Socket probe = new java.net.Socket("127.0.0.1", destPort)) {
					break;
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			Result r = run("movescu", "-S", "-aec", AET, "-aet", "TESTSCU", "-aem", "STORESCP", "-k", "QueryRetrieveLevel=STUDY",
					"-k", "StudyInstanceUID=1.2.3.4.1", "127.0.0.1", String.valueOf(port));
			assertEquals(r.out, 0, r.exit);
			// Study 1 has 3 instances, so 3 files arrive.
			assertEquals(3, recv.list().length);
			Result unknown = run("movescu", "-S", "-aec", AET, "-aet", "TESTSCU", "-aem", "NOBODY", "-k", "QueryRetrieveLevel=STUDY",
					"-k", "StudyInstanceUID=1.2.3.4.1", "127.0.0.1", String.valueOf(port));
			assertTrue(unknown.out, unknown.out.contains("MoveDestinationUnknown"));

			// an instance whose file is gone fails alone: one completed, one failed, none remaining
			assertTrue(new File(System.getProperty("spiritCfgDir"), "store/1.2.3.4.2/1.2.3.4.2.1/1.2.3.4.2.1.2").delete());
			// Study 2's second file was deleted just above, so of its 2 instances one moves and
			// one fails.
			Result partly = run("movescu", "-d", "-S", "-aec", AET, "-aet", "TESTSCU", "-aem", "STORESCP", "-k",
					"QueryRetrieveLevel=STUDY", "-k", "StudyInstanceUID=1.2.3.4.2", "127.0.0.1", String.valueOf(port));
			assertTrue(partly.out, partly.out.contains("Remaining Suboperations       : none")
					&& partly.out.contains("Completed Suboperations       : 1") && partly.out.contains("Failed Suboperations          : 1"));
		} finally {
			storescp.destroy();
		}
	}

	@Test
	public void test6_aFailedFlushIsKeptAsErrorFileAndReplayed() throws Exception {
		// Renaming instance makes the next inserts fail; image 1.2.3.4.2.1.3 is then made and
		// stored.
		flush(); // what earlier tests left for the flusher goes in before the table goes away
		try (Connection c = db()) {
			c.createStatement().execute("ALTER TABLE instance RENAME TO instance_away");
		}
		makeImage(2, 1, 3, "PAT2", "ROE^JANE", "20240202");
		Result r = run("storescu", "-aec", AET, "-aet", "TESTSCU", "127.0.0.1", String.valueOf(port),
				new File(in, "1.2.3.4.2.1.3.dcm").getPath());
		assertEquals(r.out, 0, r.exit);
		// Flushes up to 50 times with 200 ms sleeps until the failed flush leaves a file in the
		// save folder; while it is there, input for the AE is refused.
		for (int i = 0; i < 50 && StoreDBManagException.getSaveDir().list().length == 0; i++) {
			flush();
			Thread.sleep(200);
		}
		assertEquals(1, StoreDBManagException.getSaveDir().list().length);
		assertFalse(DBFlusher.instance().acceptInput(AET));

		try (Connection c = db()) {
			c.createStatement().execute("ALTER TABLE instance_away RENAME TO instance");
		}
		// With the table back, one flush replays the saved file: the folder empties, the row
		// appears and input is accepted again.
		flush();
		assertEquals(0, StoreDBManagException.getSaveDir().list().length);
		assertEquals(1, rows("SELECT count(*) FROM instance WHERE sop_iuid = '1.2.3.4.2.1.3'"));
		assertTrue(DBFlusher.instance().acceptInput(AET));
	}

	@Test
	public void test7_hl7ServerStartsOnceItsPortIsFree() throws Exception {
		ArchiveHL7ServerService hl7 = new ArchiveHL7ServerService();
		int hl7Port = freePort();
		System.setProperty("spirit.archive.hl7.port", String.valueOf(hl7Port));
		try {
			// A plain ServerSocket holds the port while the server starts, so its first try to
			// listen meets a taken port.
			try (ServerSocket taken = new ServerSocket(hl7Port)) {
				hl7.startService();
				Thread.sleep(1000); // the server's try to listen, while the port is taken
			}
			boolean listens = false;
			// After release, startService is called again up to 50 times with 200 ms waits until a
			// connection succeeds.
			for (int i = 0; i < 50 && !listens; i++) {
				hl7.startService();
				try (java.net.Socket s = new java.net.Socket("127.0.0.1", hl7Port)) {
					listens = true;
				} catch (java.net.ConnectException e) {
					Thread.sleep(200);
				}
			}
			assertTrue("the HL7 server listens on " + hl7Port + " once it is free", listens);
		} finally {
			hl7.stopService();
			System.clearProperty("spirit.archive.hl7.port");
		}
	}
}

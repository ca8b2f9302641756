package com.melvitro.forward.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.lanbelor.stubs.soap.SoapPeer;
import com.melvitro.archive.config.flashcfgloader.CMDomainValuesLoader;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forward queue of the started archive device (directory and database as in the device's
 * own test; its forward manager searches every second and retries an error group after 2 s),
 * sending SOAP_FORWARD orders to the SOAP peer.
 */
public class ForwardQueueTest {

	private static InMemoryDirectoryServer directory;
	private static File cfg;
	private static String schema;
	private static TMEDDicomService service;
	private static SoapPeer peer;

	@BeforeClass
	public static void startDevice() throws Exception {
		File dir = Files.createTempDirectory("fq").toFile();
		cfg = new File(dir, "cfg");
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
		Files.write(new File(cfg, "GlobalCodeMapper.properties").toPath(), ("IDDomain.1.2.3.1=Hospital\n"
				+ "IDDomain.1.2.3.1@Classification=HOSP\nIDDomain.1.2.3.2=Region\nIDDomain.1.2.3.2@CodeVariable=REGION\n")
				.getBytes(StandardCharsets.UTF_8));
		String ldif = new String(ForwardQueueTest.class.getResourceAsStream("/ldap/archive-configuration.ldif").readAllBytes(),
				StandardCharsets.UTF_8).replace("\n ", "");
		ldif = ldif.replace("\"sleepTime\" value=\"10\"", "\"sleepTime\" value=\"1\"")
				.replace("\"retryTimeLine\" value=\"10,60,300\"", "\"retryTimeLine\" value=\"2,2,2\"")
				.replace("\"startWait\" value=\"5\"", "\"startWait\" value=\"0\"");
		File ldifFile = new File(dir, "archive.ldif");
		Files.write(ldifFile.toPath(), ldif.getBytes(StandardCharsets.UTF_8));
		directory = LocalDirectory.start(0);
		directory.importFromLDIF(false, ldifFile.getPath());
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(directory).getPath());
		System.setProperty("spirit.archive.port", String.valueOf(freePort()));
		peer = new SoapPeer();
		service = new TMEDDicomService();
		service.startService();
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		if (service != null)
			service.stopService();
		if (peer != null)
			peer.stop();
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
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String soap(String text) {
		return "<env:Envelope xmlns:env=\"" + SoapPeer.SOAP12 + "\"><env:Body><m:note xmlns:m=\"urn:test\">" + text
				+ "</m:note></env:Body></env:Envelope>";
	}

	private static ForwardDto order(String group, String destination, String text) throws Exception {
		ForwardDto dto = new ForwardDto();
		dto.setForwardType("SOAP_FORWARD");
		dto.setDestination(destination);
		dto.setDataFile(soap(text).getBytes(StandardCharsets.UTF_8));
		return insert(group, dto);
	}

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

	private static String[] row(ForwardDto dto) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement("SELECT error_status, retry, last_err FROM forward_order WHERE pk = ?")) {
			st.setLong(1, dto.getPk());
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
			}
		}
	}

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
		long pk = sql("INSERT INTO pix_patient (family_name, given_name, birthdate, sex) VALUES (?, 'X', '19700101', 'F') RETURNING pk", name);
		sql("INSERT INTO pix (patient_fk, domain_fk, patient_id, patient_id_type) VALUES (?, ?, ?, ?)", pk, domain, id, type);
		return pk;
	}

	private static boolean received(String text) {
		for (byte[] rq : peer.getReceived())
			if (new String(rq, StandardCharsets.UTF_8).contains(">" + text + "<"))
				return true;
		return false;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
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
		int closed = freePort();
		ForwardDto a1 = order("GROUP_A", peer.getUrl(), "a1");
		ForwardDto a2 = order("GROUP_A", peer.getUrl(), "a2");
		ForwardDto b1 = order("GROUP_B", "http://127.0.0.1:" + closed + "/service", "b1");
		ForwardManag.getInstance().notify("GROUP_A");
		ForwardManag.getInstance().notify("GROUP_B");

		waitFor(() -> row(a1) == null && row(a2) == null);
		assertTrue(received("a1") && received("a2"));
		waitFor(() -> ForwardManag.getInstance().containsErrorGroup("GROUP_B"));
		String[] failed = row(b1);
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

		waitFor(() -> row(dto)[0] != null);
		assertTrue(row(dto)[2].contains("AddXdsIDToAllPats errors found :1"));
		String rri = "SELECT count(*) FROM pix x JOIN identity_domain d ON d.pk = x.domain_fk WHERE x.patient_fk = ? AND x.patient_id_type = 'RRI'"
				+ " AND d.auth_universal_id = '1.3.6.1.99' AND d.auth_namespace_id = ? AND x.patient_id LIKE 'AXI.%'";
		assertEquals(1, sql(rri, p1, "HOSP"));
		assertEquals(1, sql(rri, p3, "HOSP"));
		assertEquals(0, sql("SELECT count(*) FROM pix WHERE patient_fk = ? AND patient_id_type = 'RRI'", p4));
		assertEquals(1, sql("SELECT count(*) FROM pix WHERE patient_fk = ? AND patient_id_type = 'RRI'", p2));
		assertEquals(1, sql("SELECT count(*) FROM identity_domain WHERE auth_namespace_id = 'HOSP'"));
	}

	@Test
	public void mainPrintsTheDataFileNameItJoins() {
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
		java.util.Arrays.sort(values, (x, y) -> x[1].compareTo(y[1]));
		assertArrayEquals(new String[][] { { "Hospital", "1.2.3.1" }, { "Region (REGION)", "REGION" } }, values);
	}
}

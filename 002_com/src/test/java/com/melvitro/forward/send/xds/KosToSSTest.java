/*
 * Sends key objects of stored studies to XDS through one device whose only DcmImg-to-KOS
 * configuration, for calling AE KOSSCU, makes KOS_TO_SUB_SET orders for the XDS_MDM adapter.
 * Around the device run a PIX HL7 service backed by an HL7 v3 peer, and an XDS registry/repository
 * peer registered as LDAP devices. The end-to-end test registers the patient over HL7 v2, stores
 * images with storescu and reads the registry's document entries through entries(). The other
 * tests build key objects with kos() and call KosToSS or KeyObjectCreator directly. start() must
 * finish first, and all tests share the schema, directory and peers.
 */
package com.melvitro.forward.send.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.manager.XdsConsumerManager;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.configuration.xds.manager.XdsSourceManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.lanbelor.xds.dicom.kos.KeyObjectCreator;
import com.lanbelor.xds.dicom.kos.KeyObjectParser;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.hl7.server.HL7ServerServices;
import com.melvitro.hl7.server.HL7Service;
import com.melvitro.util.Util;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import stubs.exchangepeers.XdsRegistryRepository;
import stubs.hl7v3peer.HL7v3Peer;

/**
 * Key objects of stored studies to XDS: the started archive device makes a KOS_TO_SUB_SET order
 * of each stored study, its forward queue asks the PIX manager (the HL7 v2/v3 bridge with the v3
 * stand-in) for the patient's XDS ID and submits the key object to the XDS stand-in, merged with
 * the one it holds of the study; a removal replaces it with what is left, a notification of an
 * unavailable study deprecates it.
 */
public class KosToSSTest {

	/**
	 * LOCAL is the patient's local ID domain and XDS the affinity domain. XDS_ID is the patient's
	 * XDS ID X100 in that domain in HL7 CX form, handed to the registry peer.
	 */
	private static final String LOCAL = "1.2.3.4", XDS = "1.2.40.0.34.99.1", XDS_ID = "X100^^^&" + XDS + "&ISO";
	private static InMemoryDirectoryServer directory;
	private static HL7v3Peer v3;
	private static HL7Service pix;
	private static XdsRegistryRepository xds;
	private static TMEDDicomService service;
	private static File dir;
	private static String schema;
	private static int port, pixPort;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("kos").toFile();
		File cfg = new File(dir, "cfg");
		cfg.mkdirs();
		System.setProperty("spiritCfgDir", cfg.getPath());
		// Per-run schema, "t" plus the hex of System.nanoTime(), created before the data source
		// pointing at it is written.
		schema = "t" + Long.toHexString(System.nanoTime());
		try (java.sql.Connection c = db()) {
			c.createStatement().execute("CREATE SCHEMA " + schema);
		}
		Properties ds = new Properties();
		ds.setProperty("archive.url", "jdbc:postgresql://127.0.0.1:5432/archive?currentSchema=" + schema);
		ds.setProperty("archive.user", "archive");
		ds.setProperty("archive.password", "archive");
		try (FileOutputStream out = new FileOutputStream(new File(cfg, "DataSources.properties"))) {
			ds.store(out, null);
		}
		// Classifies LOCAL as HOSP, names the XDS domain, maps calling AE KOSSCU to LOCAL and adds
		// the six XdsCodes built by code().
		Files.write(new File(cfg, "GlobalCodeMapper.properties").toPath(), ("IDDomain." + LOCAL + "=Hospital\n"
				+ "IDDomain." + LOCAL + "@Classification=HOSP\nIDDomain." + XDS + "=Affinity domain\nAETDomain.KOSSCU=" + LOCAL + "\n"
				+ code("ClassCode", "DICOM", "1.3.6.1.4.1.19376.1.2.6.1") + code("ConfidentialityCode", "N", "2.16.840.1.113883.5.25")
				+ code("HealthcareFacilityCode", "RAD", "1.2.3.9") + code("PracticeSettingCode", "RAD", "1.2.3.9")
				+ code("TypeCode", "18748-4", "2.16.840.1.113883.6.1") + code("ContentTypeCode", "KOS", "1.2.3.9"))
				.getBytes(StandardCharsets.UTF_8));

		directory = LocalDirectory.start(0);
		// The settings property is set before xdsDevices, whose connection comes from
		// LdapConnectionClient.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(directory).getPath());
		v3 = new HL7v3Peer(0);
		// The first created HL7 service is given the v3 peer's URL and pixPort before it starts,
		// so HL7 v2 requests to pixPort go on to the v3 peer.
		pix = HL7ServerServices.createServices()[0];
		pixPort = freePort();
		HL7ServerServices.writeDevice(pix, "http://127.0.0.1:" + v3.getPort(), pixPort);
		pix.startService();
		xds = new XdsRegistryRepository(0, XDS_ID);
		xdsDevices(xds.getUrl());

		String hl7 = "<configEntry name=\"PIX\"><string key=\"Name\" value=\"PIX\"/><string key=\"Hl7Device\" value=\"PIX\"/>"
				+ "<string key=\"RecApplication\" value=\"PIXMGR\"/><string key=\"RecFacility\" value=\"HOSP\"/>"
				+ "<string key=\"Hostname\" value=\"127.0.0.1\"/><int key=\"Port\" value=\"" + pixPort + "\"/></configEntry>";
		// Folded lines are joined so the patterns match. The search runs every second with no
		// start wait, but the default retry timeline is kept. The source SRC, consumer CONS,
		// adapter XDS_MDM, DcmImg-to-KOS KOS_XDS and kos_to-XdsSubmissenSet KOS_XDS are filled in.
		// The last one notifies the forward manager, so orders run without waiting for the next
		// search.
		String ldif = new String(KosToSSTest.class.getResourceAsStream("/ldap/archive-configuration.ldif").readAllBytes(),
				StandardCharsets.UTF_8).replace("\n ", "")
				.replace("\"sleepTime\" value=\"10\"", "\"sleepTime\" value=\"1\"")
				.replace("\"startWait\" value=\"5\"", "\"startWait\" value=\"0\"")
				.replace("<configurationNode name=\"HL7-Connection\"></configurationNode>",
						"<configurationNode name=\"HL7-Connection\">" + hl7 + "</configurationNode>")
				.replace("<configurationNode name=\"XDS-Source-Connection\"></configurationNode>", "<configurationNode name=\"XDS-Source-Connection\">"
						+ "<configEntry name=\"SRC\"><string key=\"Name\" value=\"SRC\"/><string key=\"XdsDomainID\" value=\"" + XDS + "\"/>"
						+ "<string key=\"XdsSource\" value=\"ARCHIVE_SOURCE\"/><string key=\"XdsRepository\" value=\"REPOSITORY\"/>"
						+ "<string key=\"XdsRegistry\" value=\"REGISTRY\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"XDS-Consumer-Connection\"></configurationNode>", "<configurationNode name=\"XDS-Consumer-Connection\">"
						+ "<configEntry name=\"CONS\"><string key=\"Name\" value=\"CONS\"/><string key=\"XdsConsumer\" value=\"ARCHIVE_CONSUMER\"/>"
						+ "<boolean key=\"Secure\" value=\"false\"/><string key=\"XdsRegistry\" value=\"REGISTRY\"/>"
						+ "<string key=\"Type\" value=\"REGISTRY\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"Spirit-MDM-Adapter\"></configurationNode>", "<configurationNode name=\"Spirit-MDM-Adapter\">"
						+ "<configEntry name=\"XDS_MDM\"><string key=\"Spirit-EHR-AdapterNameMDM\" value=\"XDS_MDM\"/>"
						+ "<string key=\"SndAppNameMDM\" value=\"ARCHIVE\"/><string key=\"SndFacilityMDM\" value=\"HOSP\"/>"
						+ "<string key=\"ThreadGroupMDM\" value=\"KOS_X\"/><boolean key=\"NotifyFwQueueMDM\" value=\"false\"/>"
						+ "<string key=\"PixQueryCfgMDM\" value=\"PIX\"/><string key=\"PixFeedCfgMDM\" value=\"PIX\"/>"
						+ "<string key=\"XdsFeedCfgMDM\" value=\"\"/><string key=\"XdsCfgMDM\" value=\"SRC\"/>"
						+ "<string key=\"XdsConsumerCfgMDM\" value=\"CONS\"/><string key=\"AdditionalIDMDM\" value=\"\"/>"
						+ "<multi key=\"Hl7_FWChildsMDM\"></multi><boolean key=\"UseChildsForA28-On-A40MDM\" value=\"false\"/>"
						+ "<boolean key=\"AddChildBeforeOrgMsgMDM\" value=\"false\"/><boolean key=\"useAdapterSndInfoMDM\" value=\"false\"/>"
						+ "<boolean key=\"useNameSpaceMappingMDM\" value=\"false\"/><boolean key=\"isSyncAdapterMDM\" value=\"false\"/>"
						+ "<boolean key=\"feedXdsID\" value=\"false\"/><string key=\"dummyTokenUsrOrgRoleMDM\" value=\"\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"DcmImg-to-KOS\"></configurationNode>", "<configurationNode name=\"DcmImg-to-KOS\">"
						+ "<configEntry name=\"KOS_XDS\"><string key=\"DcmImg-to-KosName\" value=\"KOS_XDS\"/>"
						+ "<boolean key=\"addDcmImgToKoOrderToFlusher\" value=\"false\"/><boolean key=\"notifyFwManagForKoOrder\" value=\"false\"/>"
						+ "<string key=\"storeAets\" value=\"\"/><string key=\"threadGroup\" value=\"KOS_X\"/>"
						+ "<string key=\"onlyImgToKos\" value=\"\"/><string key=\"ifCalling\" value=\"KOSSCU\"/>"
						+ "<string key=\"alternativeRetrieveAet\" value=\"\"/><string key=\"UsedConnectConfig\" value=\"default\"/>"
						+ "<string key=\"UsedSSLConfig\" value=\"no_ssl\"/></configEntry></configurationNode>")
				.replace("<configurationNode name=\"kos_to-XdsSubmissenSet\"></configurationNode>", "<configurationNode name=\"kos_to-XdsSubmissenSet\">"
						+ "<configEntry name=\"KOS_XDS\"><string key=\"Kos-toXdsSubName\" value=\"KOS_XDS\"/><string key=\"UsedAdapter\" value=\"XDS_MDM\"/>"
						+ "<string key=\"threadGroup\" value=\"KOS_X\"/><string key=\"ifCalling\" value=\"\"/>"
						+ "<boolean key=\"addKosToSubSetOrderToFlusher\" value=\"false\"/>"
						+ "<boolean key=\"notifyFwManagForKosSubSetOrder\" value=\"true\"/></configEntry></configurationNode>");
		File ldifFile = new File(dir, "archive.ldif");
		Files.write(ldifFile.toPath(), ldif.getBytes(StandardCharsets.UTF_8));
		// Imported after xdsDevices into the same directory, so the LDIF's device names resolve to
		// the devices added there.
		directory.importFromLDIF(false, ldifFile.getPath());
		port = freePort();
		System.setProperty("spirit.archive.port", String.valueOf(port));
		service = new TMEDDicomService();
		service.startService();
	}

	/**
	 * Adds the four XDS devices whose names the LDIF entries use. The repository carries the
	 * peer's unique ID, and repository and registry both use the peer's URL.
	 */
	private static void xdsDevices(String url) throws Exception {
		LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
		XdsSource source = new XdsSource("ARCHIVE_SOURCE");
		source.setXdsSourceId("1.2.3.4.5");
		new XdsSourceManager(connection).addDevice(source, false);
		XdsRepository repository = new XdsRepository("REPOSITORY");
		repository.setXdsRepositoryUniqueID(XdsRegistryRepository.REPOSITORY_UNIQUE_ID);
		repository.setXdsRepositoryWsdlURL(url);
		new XdsRepositoryManager(connection).addDevice(repository, false);
		XdsRegistry registry = new XdsRegistry("REGISTRY");
		registry.setXdsRegistryWsdlURL(url);
		new XdsRegistryManager(connection).addDevice(registry, false);
		new XdsConsumerManager(connection).addDevice(new XdsConsumer("ARCHIVE_CONSUMER"), false);
	}

	private static String code(String name, String code, String scheme) {
		// Three mapper lines per code. For example, code("TypeCode", "18748-4", s) gives
		// XdsCodes.TypeCode=18748-4, its @Display "TypeCode 18748-4" and its @Classification s.
		return "XdsCodes." + name + "=" + code + "\nXdsCodes." + name + "@Display=" + name + " " + code + "\nXdsCodes." + name
				+ "@Classification=" + scheme + "\n";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each resource is null-checked so a partial start still stops; the schema is dropped with
		// all its tables.
		if (service != null)
			service.stopService();
		if (pix != null)
			pix.stopService();
		if (v3 != null)
			v3.stop();
		if (xds != null)
			xds.stop();
		if (directory != null)
			directory.shutDown(true);
		try (java.sql.Connection c = db()) {
			c.createStatement().execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	private static java.sql.Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/archive" + (schema == null ? "" : "?currentSchema=" + schema),
				"archive", "archive");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Writes a DICOM file for patient L1 KOS^KARL with study description Thorax, named after its
	 * instance UID.
	 */
	private static File image(String sty, String ser, String inst) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putUI(Tags.SOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
		ds.putUI(Tags.SOPInstanceUID, inst);
		ds.putXX(Tags.PatientID, "L1");
		ds.putXX(Tags.PatientName, "KOS^KARL");
		ds.putUI(Tags.StudyInstanceUID, sty);
		ds.putUI(Tags.SeriesInstanceUID, ser);
		ds.putXX(Tags.Modality, "OT");
		ds.putXX(Tags.StudyDescription, "Thorax");
		ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, "1.2.840.10008.1.2.1"));
		File f = new File(dir, inst + ".dcm");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ds.writeFile(out, DcmEncodeParam.valueOf("1.2.840.10008.1.2.1"));
		}
		return f;
	}

	private static void store(File... files) throws Exception {
		// The calling AE is always KOSSCU, the only one the KOS_XDS configuration reacts to.
		List<String> cmd = new ArrayList<String>(List.of("storescu", "-aec", "SPIRIT_ARCHIVE", "-aet", "KOSSCU", "127.0.0.1", String.valueOf(port)));
		for (File f : files)
			cmd.add(f.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Up to 150 polls at 100 ms, about 15 s, then one final assertion.
		for (int i = 0; i < 150 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}

	/** The document entries the registry holds, as status and the instances of their key object. */
	private static TreeSet<String> entries() throws Exception {
		TreeSet<String> entries = new TreeSet<String>();
		for (Element e : xds.getObjects().values()) {
			// Only ExtrinsicObjects, the document entries, are listed; other registry objects are
			// skipped.
			if (!e.getLocalName().equals("ExtrinsicObject"))
				continue;
			String unique = null;
			// The value of the external identifier with this scheme is the key under which the
			// peer holds the document's bytes.
			for (Element id : children(e, "ExternalIdentifier"))
				if (id.getAttribute("identificationScheme").equals("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab"))
					unique = id.getAttribute("value");
			Dataset kos = DcmObjectFactory.getInstance().newDataset();
			kos.readFile(new java.io.ByteArrayInputStream(xds.getContents().get(unique)), org.dcm4che.data.FileFormat.DICOM_FILE, -1);
			TreeSet<String> iuids = new TreeSet<String>();
			for (com.lanbelor.xds.dicom.kos.dataobject.LoadableImage i : new KeyObjectParser().parseKOSDataset(kos).getLoadableImage())
				iuids.add(i.getSopInstanceUID());
			// replaceAll with the greedy ".*:" keeps the text after the last colon, so a status
			// ending in ":Approved" becomes "Approved". Being a set, two entries with equal status
			// and instances would show once.
			entries.add(e.getAttribute("status").replaceAll(".*:", "") + " " + iuids);
		}
		return entries;
	}

	/**
	 * Direct element children whose local name matches, whatever their namespace; deeper
	 * descendants aren't searched.
	 */
	private static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				list.add((Element) n);
		return list;
	}

	/**
	 * A KOS_TO_SUB_SET order like the device's own, with the key object encoded as its data file;
	 * it is not inserted, only handed to KosToSS.
	 */
	private static ForwardDto order(Dataset ds) throws Exception {
		ForwardDto dto = new ForwardDto();
		dto.setForwardType("KOS_TO_SUB_SET");
		dto.setCalled("SPIRIT_ARCHIVE");
		dto.setCalling("KOSSCU");
		dto.setServiceCfgName("KOS_XDS");
		dto.setDataFile(new Util().datesetToByteA(ds, "1.2.840.10008.1.2.1"));
		return dto;
	}

	private static Dataset kos(String sty, String ser, String... iuids) {
		DcmObjectFactory fac = DcmObjectFactory.getInstance();
		Dataset kos = fac.newDataset();
		kos.putUI(Tags.SOPClassUID, "1.2.840.10008.5.1.4.1.1.88.59");
		kos.putUI(Tags.SOPInstanceUID, sty + ".99." + iuids.length);
		kos.putXX(Tags.Modality, "KO");
		kos.putXX(Tags.PatientID, "L1");
		kos.putXX(Tags.PatientName, "KOS^KARL");
		kos.putUI(Tags.StudyInstanceUID, sty);
		Dataset series = kos.putSQ(Tags.CurrentRequestedProcedureEvidenceSeq).addItem(fac.newDataset());
		series.putUI(Tags.StudyInstanceUID, sty);
		series = series.putSQ(Tags.ReferencedSeriesSeq).addItem(fac.newDataset());
		series.putUI(Tags.SeriesInstanceUID, ser);
		series.putSQ(Tags.RefSOPSeq);
		kos.putSQ(Tags.ContentSeq);
		for (String iuid : iuids) {
			Dataset ref = series.get(Tags.RefSOPSeq).addItem(fac.newDataset());
			ref.putUI(Tags.RefSOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
			ref.putUI(Tags.RefSOPInstanceUID, iuid);
			Dataset image = kos.get(Tags.ContentSeq).addItem(fac.newDataset());
			image.putXX(Tags.ValueType, "IMAGE");
			image.putSQ(Tags.RefSOPSeq).addItem(ref);
		}
		return kos;
	}

	@Test
	public void storedStudysKeyObjectIsSubmittedMergedRemovedAndDeprecated() throws Exception {
		// the PIX manager knows the patient by its local and its XDS ID
		Connection c = new DefaultHapiContext().newClient("127.0.0.1", pixPort, false);
		// An ADT^A04 whose PID-3 lists L1 in the LOCAL domain and X100 in the XDS domain; the AA
		// acknowledgement shows the PIX service accepted both IDs.
		Message ack = c.getInitiator().sendAndReceive(new PipeParser().parse("MSH|^~\\&|HIS|HOSP|PIXMGR|HOSP|20240101120000||ADT^A04|F1|P|2.5\r"
				+ "EVN|A04\rPID|||L1^^^HOSP&" + LOCAL + "&ISO^PI~X100^^^&" + XDS + "&ISO^PI||KOS^KARL||19700101|M\rPV1||O\r"));
		c.close();
		assertEquals("AA", new Terser(ack).get("/MSA-1"));

		String sty = "1.2.7.1";
		store(image(sty, sty + ".1", sty + ".1.1"), image(sty, sty + ".1", sty + ".1.2"));
		// The first store yields one approved entry referencing both instances.
		waitFor(() -> entries().size() == 1);
		assertEquals("[Approved [1.2.7.1.1.1, 1.2.7.1.1.2]]", entries().toString());

		// a further instance of the study: the key object held is replaced by one of all three
		store(image(sty, sty + ".2", sty + ".2.1"));
		// After the second store the held key object is deprecated and a new approved entry
		// references all three instances.
		waitFor(() -> entries().size() == 2);
		assertEquals("[Approved [1.2.7.1.1.1, 1.2.7.1.1.2, 1.2.7.1.2.1], Deprecated [1.2.7.1.1.1, 1.2.7.1.1.2]]", entries().toString());

		// Called directly and synchronously, so no waitFor is needed: the approved entry is
		// deprecated and replaced by one without 1.2.7.1.1.1, giving three entries.
		new KosToSS(order(kos(sty, sty + ".1", sty + ".1.1")), null, null).removeKeyObject();
		assertEquals("[Approved [1.2.7.1.1.2, 1.2.7.1.2.1], Deprecated [1.2.7.1.1.1, 1.2.7.1.1.2, 1.2.7.1.2.1], "
				+ "Deprecated [1.2.7.1.1.1, 1.2.7.1.1.2]]", entries().toString());

		// an instance availability notification of the study as unavailable deprecates its key object
		Dataset ian = kos(sty, sty + ".2", sty + ".2.1");
		// Marks the referenced instance UNAVAILABLE and also puts the same series item into a
		// top-level ReferencedSeriesSeq.
		ian.get(Tags.CurrentRequestedProcedureEvidenceSeq).getItem(0).get(Tags.ReferencedSeriesSeq).getItem(0).get(Tags.RefSOPSeq).getItem(0)
				.putXX(Tags.InstanceAvailability, "UNAVAILABLE");
		ian.putSQ(Tags.ReferencedSeriesSeq).addItem(ian.get(Tags.CurrentRequestedProcedureEvidenceSeq).getItem(0).get(Tags.ReferencedSeriesSeq).getItem(0));
		new KosToSS(order(ian), null, null).deprecateKeyObject();
		// Every entry is deprecated and the count stays three, so deprecating adds no new entry.
		assertTrue(entries().toString(), !entries().toString().contains("Approved"));
		assertEquals(3, entries().size());
	}

	/**
	 * A patient the PIX manager doesn't know is fed to it (ADT^A04 with the key object's
	 * demographics); when it has no XDS ID even then, the order fails.
	 */
	@Test
	public void unknownPatientIsFedAndWithoutXdsIdTheOrderFails() throws Exception {
		// Patient L2 was never sent to the PIX service before this test.
		Dataset kos = kos("1.2.7.2", "1.2.7.2.1", "1.2.7.2.1.1");
		kos.putXX(Tags.PatientID, "L2");
		kos.putXX(Tags.PatientName, "FEED^FRIDA");
		try {
			new KosToSS(order(kos), null, null);
			fail();
		} catch (Exception e) {
			// The KosToSS constructor itself fails, since no XDS ID is found for L2 even after the
			// feed.
			assertTrue(e.getMessage(), e.getMessage().contains("xdsHl7PatId == null"));
		}
		// The feed still reached the v3 peer, which holds the patient under LOCAL|L2 with family
		// name FEED.
		assertEquals("FEED", v3.patient(LOCAL + "|L2").person.get("family"));
	}

	/**
	 * The key object held selects frame 1 of a multi-frame instance; merged with one that selects
	 * its frame 2, both frames are selected, and the evidence lists the instance once.
	 */
	@Test
	public void framesOfOneInstanceAreMergedApart() throws Exception {
		// Both key objects reference the same instance 1.2.7.3.1.1, differing only in the
		// referenced frame number, 1 or 2.
		Dataset stored = kos("1.2.7.3", "1.2.7.3.1", "1.2.7.3.1.1");
		stored.get(Tags.ContentSeq).getItem(0).get(Tags.RefSOPSeq).getItem(0).putXX(Tags.RefFrameNumber, "1");
		Dataset added = kos("1.2.7.3", "1.2.7.3.1", "1.2.7.3.1.1");
		added.get(Tags.ContentSeq).getItem(0).get(Tags.RefSOPSeq).getItem(0).putXX(Tags.RefFrameNumber, "2");
		KeyObjectCreator creator = new KeyObjectCreator();
		Dataset merged = creator.append(stored, added);
		assertTrue(creator.isModified());
		// Two content items, one per frame, but one RefSOPSeq entry for the instance in the
		// evidence.
		assertEquals(2, merged.get(Tags.ContentSeq).vm(null));
		assertEquals(1, merged.get(Tags.CurrentRequestedProcedureEvidenceSeq).getItem(0).get(Tags.ReferencedSeriesSeq).getItem(0)
				.get(Tags.RefSOPSeq).vm(null));
	}
}

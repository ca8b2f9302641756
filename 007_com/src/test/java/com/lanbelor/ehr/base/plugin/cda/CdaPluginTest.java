/*
 * Integration tests for the CDA plugin, called through the plugin access of one logged-in session.
 * start() writes configuration and value-set files into a class-wide temporary folder, stores an
 * application configuration that activates the plugins, starts the application, and opens session
 * "cda-1". That session's user is a dynamic proxy that hands back a serialized user DTO. Every
 * test calls the static cda access, and files written by one test stay in the folder for the rest
 * of the class. Helpers build patients and discharge summaries and read values back from the
 * produced XML with XPath. The tests cover creation, required-value errors, merging, XDS metadata,
 * retrieval over HTTP, the loader servlet and configuration reloads.
 */
package com.lanbelor.ehr.base.plugin.cda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.cda.base.data.CdaType;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.loader.LoaderServlet;
import com.lanbelor.ehr.base.plugin.cda.data.CdaBppcCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaEppcCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaEppcCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaLabCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaLevel1CreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMergeRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataAppendRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaRetrieveRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaRetrieveRsp;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.ehr.base.session.BehindTheCheck;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import config.loader.CdaLevel2ConfigValuesLoader;
import config.loader.CdaMergeConfigValuesLoader;
import config.loader.CdaTypeValuesLoader;
import config.loader.ReloadLevel2ConfigActionEntry;
import config.loader.ReloadMergeConfigActionEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The CDA plugin of a session, through its access interface, behind the licence check (see
 * BehindTheCheck): creation, merge, XDS metadata and retrieval of CDA documents.
 */
public class CdaPluginTest {

	/**
	 * Used both as the application name and as the name of its configuration files. SessionServlet
	 * also passes it when opening a session.
	 */
	public static final String APPL = "EhrCdaAppl";

	/**
	 * The folder is created before start() runs and removed after the class finishes; cfgFolder
	 * writes the whole configuration tree into it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static EhrApplication app;
	/**
	 * The plugin access of session "cda-1", shared by every test.
	 */
	private static CdaPluginAccess cda;

	/** The configuration folder: SUSI with the EHR base service, the XDS code value sets. */
	public static void cfgFolder(File cfgDir, String appl) throws Exception {
		// Set before the application is started in start(), so the configuration folder is known
		// by then.
		System.setProperty("spiritCfgDir", cfgDir.getPath());
		// Maps the EHR base service to "ehrbase"; valueListsAndReloadActions writes its level 2
		// and merge files under ehrbase/cda in the same folder.
		BehindTheCheck.cfgFile(cfgDir, "susi/" + appl + ".properties", "service.EhrBaseService=ehrbase\n");
		String loinc = "@codingScheme=2.16.840.1.113883.6.1\n";
		String docs = "18842-5=Discharge summary\n11502-2=Laboratory report\n57016-8=Privacy policy acknowledgment\n34133-9=Summary of episode note\n";
		// The four code sets get identical content: a coding-scheme line, then code=display lines.
		// So 18842-5 resolves as a class code as well as a type code.
		for (String set : new String[] { "ClassCodes", "TypeCodes", "ContentTypeCodes", "SectionTypeCodes" })
			BehindTheCheck.cfgFile(cfgDir, "valueset/XdsCodes/" + set + ".properties", loinc + docs);
		// Java properties treat ':' as a key/value separator, so the colons are escaped to keep
		// the whole URN as the key.
		BehindTheCheck.cfgFile(cfgDir, "valueset/XdsCodes/FormatCodes.properties", "@codingScheme=1.3.6.1.4.1.19376.1.2.3\n"
				+ "urn\\:ihe\\:pcc\\:xds-ms\\:2007=XDS-MS\n");
		// Each of these sets holds the single code that the XDS metadata test expects back:
		// 394802001, 22232009 and N.
		BehindTheCheck.cfgFile(cfgDir, "valueset/XdsCodes/PracticeSettingCode.properties", "@codingScheme=2.16.840.1.113883.6.96\n394802001=General medicine\n");
		BehindTheCheck.cfgFile(cfgDir, "valueset/XdsCodes/HealthcareFacilityTypeCode.properties", "@codingScheme=2.16.840.1.113883.6.96\n22232009=Hospital\n");
		BehindTheCheck.cfgFile(cfgDir, "valueset/XdsCodes/ConfidentialityCode.properties", "@codingScheme=2.16.840.1.113883.5.25\nN=normal\n");
	}

	/** The application's configuration with the plugins. */
	public static void appCfg(String appl, String... plugins) throws Exception {
		// One configEntry with active=true per plugin name. For example, two names give two
		// entries inside the Plugins node.
		StringBuilder sb = new StringBuilder();
		for (String p : plugins)
			sb.append("<configEntry name='").append(p).append("'><boolean key='active' value='true'/></configEntry>");
		BehindTheCheck.storeCfg(appl, "<configurationNode name='EhrApplication'>"
				+ "<configurationNode name='General'><configEntry name='General'><string key='logLevel' value='INFO'/></configEntry></configurationNode>"
				+ "<configurationNode name='Session'><configEntry name='Session'><string key='sessionTimeOut' value='30'/>"
				+ "<int key='maxSession' value='100'/><int key='maxAsyncSession' value='2'/></configEntry></configurationNode>"
				+ "<configurationNode name='Monitor'><configEntry name='Monitor'><string key='mainMonitorThreadSleepSec' value='1'/>"
				+ "<string key='dataStoreTimerCleanThreadSec' value='1'/></configEntry></configurationNode>"
				+ "<configurationNode name='Plugins'>" + sb + "</configurationNode></configurationNode>");
	}

	/**
	 * Each call returns a new DTO, so discharge() can replace the uid without affecting other
	 * callers. The organisation's code 22232009 is the one listed in the
	 * HealthcareFacilityTypeCode set.
	 */
	public static SpiritUserClientDto userDto() {
		SpiritUserClientDto u = new SpiritUserClientDto("u4711", "Anna", "Berger", new SpiritOrganisationClientDto("1.2.40.0.34.99.4", "Klinik Nord",
				new String[] { "22232009" }));
		u.setTitle(new String[] { "Dr." });
		return u;
	}

	/** A session whose user is logged in with the user DTO, in the language. */
	public static EhrSessionBase session(EhrApplication app, String id, SpiritUserClientDto dto, Locale locale) throws Exception {
		// The DTO is serialized once, and the proxy returns the same byte array on every
		// getUserDto call.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			out.writeObject(dto);
		}
		final byte[] bytes = b.toByteArray();
		EhrSessionBase s = new EhrPlainSession(id);
		// Every other EhrBaseUser method returns null. For a method with a primitive return type,
		// the proxy would throw NullPointerException when that null is unboxed.
		s.setUsr((EhrBaseUser) Proxy.newProxyInstance(CdaPluginTest.class.getClassLoader(), new Class<?>[] { EhrBaseUser.class },
				(p, m, a) -> m.getName().equals("getUserDto") ? bytes : m.getName().equals("getLocale") ? locale : null));
		// Registers the session under its id; the reload action entries in
		// valueListsAndReloadActions pass "cda-1".
		app.addEhrSession(s);
		return s;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The directory is started first; the configuration files and the stored application
		// configuration must exist before BehindTheCheck.start.
		directory = BehindTheCheck.directory();
		cfgFolder(tmp.getRoot(), APPL);
		appCfg(APPL, "CdaPlugin", "JalriRoPlugin");
		// The plugin's configuration: the shipped defaults, which the plugin writes as the store has none.
		app = BehindTheCheck.start(APPL, APPL);
		// The Austrian German locale is where the realmCode "AT" asserted in
		// documentsOfEachTypeCarryTheRequestsValues comes from.
		cda = (CdaPluginAccess) session(app, "cda-1", userDto(), new Locale("de", "AT")).getPluginAccess("CdaPlugin");
	}

	@AfterClass
	public static void stop() {
		// app is still null when start() fails before it is assigned.
		if (app != null)
			app.destroy();
		directory.shutDown(true);
	}

	static Patient patient() {
		// The patient id extension 4711 is the value asserted in the generated recordTarget.
		return new Patient(new ArrayList<Identifier>(Arrays.asList(new Identifier("1.2.40.0.34.99.1", "4711"))), "Max", "Muster", "M", new Date(0));
	}

	/**
	 * The default factory is not namespace-aware, and evaluate returns the string value of the
	 * node. A missing node gives "", and count() gives a plain number string such as "2".
	 */
	static String x(byte[] cda, String xpath) throws Exception {
		// Read without namespaces, so the paths need no prefix.
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(cda));
		return XPathFactory.newInstance().newXPath().evaluate(xpath, d);
	}

	/**
	 * Builds one discharge summary with a single section 8648-8 holding sectionText. When author
	 * is null, no author list is sent, and the document's author then carries the session user's
	 * id u4711.
	 */
	static byte[] discharge(String title, String author, String sectionText) throws Exception {
		CdaCreationRq rq = new CdaCreationRq();
		rq.setCdaType(CdaType.XDSMS_DS);
		rq.setPatient(patient());
		rq.setTitle(title);
		rq.setSectionList(new ArrayList<Section>(Arrays.asList(new Section(new ConceptDescriptor("8648-8", "Hospital course", "2.16.840.1.113883.6.1", "LOINC"),
				"Hospital Course", sectionText))));
		if (author != null) {
			SpiritUserClientDto u = userDto();
			u.setUid(new String[] { author });
			rq.setAuthorList(new ArrayList<>(Arrays.asList(new com.lanbelor.cda.base.data.MedicalPerson(new Date(), u))));
		}
		return cda.createCDA(rq).getCda();
	}

	@Test
	public void documentsOfEachTypeCarryTheRequestsValues() throws Exception {
		// Title and author are left null, so the asserted title and author come from the plugin
		// rather than the request.
		byte[] ds = discharge(null, null, "Recovered well.");
		assertEquals("4711", x(ds, "ClinicalDocument/recordTarget/patientRole/id/@extension"));
		assertEquals("Muster", x(ds, "ClinicalDocument/recordTarget/patientRole/patient/name/family"));
		assertEquals("u4711", x(ds, "ClinicalDocument/author/assignedAuthor/id/@extension"));
		assertEquals("Klinik Nord", x(ds, "ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/name"));
		assertEquals("18842-5", x(ds, "ClinicalDocument/code/@code"));
		assertEquals("Discharge Summary", x(ds, "ClinicalDocument/title"));
		assertEquals("AT", x(ds, "ClinicalDocument/realmCode/@code"));
		assertEquals("the given section, then the level 2 configuration's missing one", "8648-8 11535-2",
				x(ds, "ClinicalDocument/component/structuredBody/component[1]/section/code/@code") + " "
						+ x(ds, "ClinicalDocument/component/structuredBody/component[2]/section/code/@code"));
		assertEquals("Recovered well.", x(ds, "ClinicalDocument/component/structuredBody/component[1]/section/text"));

		CdaBppcCreationRq bppc = new CdaBppcCreationRq();
		bppc.setPatient(patient());
		// One policy is enough for createBPPC. requestsMissingARequiredValueGetTheHandlersError
		// shows that an empty policy list is rejected.
		bppc.setBPPCPolicyList(Arrays.asList(new BPPCPolicy("OPTIN", "opt in", new Date(0), null)));
		byte[] b = cda.createBPPC(bppc).getCda();
		assertEquals("57016-8 OPTIN 2.16.840.1.113883.5.4", x(b, "ClinicalDocument/code/@code") + " "
				+ x(b, "ClinicalDocument/documentationOf/serviceEvent/code/@code") + " " + x(b, "ClinicalDocument/documentationOf/serviceEvent/code/@codeSystem"));
		// Adding a file and media type switches the BPPC to a scanned document: a different format
		// code, and the Base64 of these bytes in nonXMLBody.
		bppc.setFile("%PDF-1.4 scanned".getBytes());
		bppc.setMediaType("application/pdf");
		assertEquals("urn:ihe:iti:bppc-sd:2007", cda.createBPPC(bppc).getFormatCode());
		// createBPPC is called again on the same request, so each call builds a fresh document
		// from it.
		assertEquals("JVBERi0xLjQgc2Nhbm5lZA==", x(cda.createBPPC(bppc).getCda(), "ClinicalDocument/component/nonXMLBody/text"));

		CdaEppcCreationRq eppc = new CdaEppcCreationRq();
		eppc.setPatient(patient());
		eppc.setLocale("de-AT");
		eppc.setPolicy(new BPPCPolicy("OPTOUT", "opt out", new Date(0), null));
		eppc.setConsentDescription("No data to third parties.");
		CdaEppcCreationRsp e = cda.createEPPC(eppc);
		assertEquals("Privacy policy acknowledgment|No data to third parties.|POACON", x(e.getCda(), "ClinicalDocument/component/structuredBody/component/section/code/@displayName")
				+ "|" + x(e.getCda(), "ClinicalDocument/component/structuredBody/component/section/text") + "|" + x(e.getCda(), "ClinicalDocument/author/functionCode/@code"));

		CdaLabCreationRq lab = new CdaLabCreationRq();
		lab.setPatient(patient());
		lab.setSpeciality(new ConceptDescriptor("18723-7", "Hematology studies", "2.16.840.1.113883.6.1", "LOINC"));
		lab.setRelatedDocument(new Identifier("1.2.3", "old-1"));
		byte[] l = cda.createLab(lab).getCda();
		assertEquals("11502-2 18723-7 old-1", x(l, "ClinicalDocument/code/@code") + " " + x(l, "ClinicalDocument/component/structuredBody/component/section/code/@code")
				+ " " + x(l, "ClinicalDocument/relatedDocument/parentDocument/id/@extension"));

		CdaLevel1CreationRq l1 = new CdaLevel1CreationRq();
		l1.setPatient(patient());
		l1.setTitle("Scan");
		l1.setTypeCode("34133-9");
		l1.setTemplateIdList(new ArrayList<String>(Arrays.asList("1.3.6.1.4.1.19376.1.2.20")));
		l1.setFile("%PDF".getBytes());
		l1.setMimeType("application/pdf");
		byte[] one = cda.createCdaLevel1(l1).getCda();
		assertEquals("application/pdf B64 1.3.6.1.4.1.19376.1.2.20", x(one, "ClinicalDocument/component/nonXMLBody/text/@mediaType") + " "
				+ x(one, "ClinicalDocument/component/nonXMLBody/text/@representation") + " " + x(one, "ClinicalDocument/templateId/@root"));

		// XDLab is skipped because createCDA rejects it. Every other type must use the request's
		// type code 11488-4 and still carry the patient and custodian.
		for (CdaType type : CdaType.values()) {
			if (type == CdaType.XDLab)
				continue;
			CdaCreationRq rq = new CdaCreationRq();
			rq.setCdaType(type);
			rq.setPatient(patient());
			rq.setTypeCode("11488-4");
			byte[] doc = cda.createCDA(rq).getCda();
			assertEquals(type.toString(), "Muster 11488-4 Klinik Nord", x(doc, "ClinicalDocument/recordTarget/patientRole/patient/name/family") + " "
					+ x(doc, "ClinicalDocument/code/@code") + " " + x(doc, "ClinicalDocument/custodian/assignedCustodian/representedCustodianOrganization/name"));
		}
		// A CCD request that carries a file comes back as a level 1 document whose nonXMLBody
		// holds the Base64 of the file.
		CdaCreationRq withFile = new CdaCreationRq();
		withFile.setCdaType(CdaType.CCD);
		withFile.setPatient(patient());
		withFile.setFile("%PDF".getBytes());
		withFile.setMediaType("application/pdf");
		assertEquals("level 1 with the file", "JVBERg==", x(cda.createCDA(withFile).getCda(), "ClinicalDocument/component/nonXMLBody/text"));
	}

	@Test
	public void prphCaTriageNoteAndPrescriptionAreCreatedOnTheShippedDefaults() throws Exception {
		// Each row holds a type name and the expected "code formatCode". The request sets no type
		// code or level 2 configuration, so both values come from the shipped defaults.
		for (String[] type : new String[][] { { "PRPHCa", "72135-7 urn:ihe:qrph:prph:2009" }, { "TN", "54094-8 urn:ihe:pcc:tn:2007" },
				{ "PRE", "57833-6 urn:ihe:pharm:pre:2010" } }) {
			CdaCreationRq rq = new CdaCreationRq();
			rq.setCdaType(CdaType.valueOf(type[0]));
			rq.setPatient(patient());
			CdaCreationRsp rsp = cda.createCDA(rq);
			assertEquals(type[0], type[1], x(rsp.getCda(), "ClinicalDocument/code/@code") + " " + rsp.getFormatCode());
		}
	}

	@Test
	public void requestsMissingARequiredValueGetTheHandlersError() throws Exception {
		// The same request is reused, and each step changes only what the next expected error
		// needs. The empty request first fails on the missing type, then XDLab fails even with a
		// patient set, then CCD fails without a patient.
		CdaCreationRq rq = new CdaCreationRq();
		expectError(() -> cda.createCDA(rq), "CdaType is missing in request.");
		rq.setCdaType(CdaType.XDLab);
		rq.setPatient(patient());
		expectError(() -> cda.createCDA(rq), "CdaType 'XDLab' does not exist in createCDA.");
		rq.setCdaType(CdaType.CCD);
		rq.setPatient(null);
		expectError(() -> cda.createCDA(rq), "the patient (recordTarget) is missing");
		expectError(() -> cda.createBPPC(new CdaBppcCreationRq()), "at least one BPPCPolicy");
		expectError(() -> cda.createEPPC(new CdaEppcCreationRq()), "There has to be a policy set for the EPPC.");
		CdaLevel1CreationRq l1 = new CdaLevel1CreationRq();
		l1.setPatient(patient());
		l1.setTypeCode("34133-9");
		expectError(() -> cda.createCdaLevel1(l1), "the file and its MIME type are required");
	}

	/**
	 * Lets a lambda returning any response type be passed to expectError.
	 */
	interface Call {
		Object call() throws Exception;
	}

	/**
	 * fail throws an AssertionError, which the catch does not match, so a call that raises no
	 * error fails the test. Errors other than EhrException propagate unchanged. Messages are
	 * matched by substring.
	 */
	static void expectError(Call c, String message) throws Exception {
		try {
			c.call();
			fail("expected: " + message);
		} catch (EhrException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void documentsAreMergedByTheMergeConfiguration() throws Exception {
		CdaMergeRq rq = new CdaMergeRq();
		// Three summaries with authors a1, b2 and a1, each holding section 8648-8 plus the level 2
		// section 11535-2. They are expected to merge into 2 authors, titles joined by " / ", 2
		// sections, and the three texts joined by newlines.
		rq.setDocumentList(new ArrayList<byte[]>(Arrays.asList(discharge("Part A", "a1", "Text A."), discharge("Part B", "b2", "Text B."),
				discharge("Part C", "a1", "Text C."))));
		byte[] merged = cda.mergeCDAs(rq).getCda();
		assertEquals("authors once each by their id", "2 a1 b2", x(merged, "count(ClinicalDocument/author)") + " "
				+ x(merged, "ClinicalDocument/author[1]/assignedAuthor/id/@extension") + " " + x(merged, "ClinicalDocument/author[2]/assignedAuthor/id/@extension"));
		assertEquals("Part A / Part B / Part C", x(merged, "ClinicalDocument/title"));
		assertEquals("one section per code", "2", x(merged, "count(ClinicalDocument/component/structuredBody/component)"));
		assertEquals("Text A.\nText B.\nText C.", x(merged, "ClinicalDocument/component/structuredBody/component[1]/section/text"));
		assertEquals("a new document id", "1", x(merged, "count(ClinicalDocument/id[not(@extension)])"));
		// An unknown merge configuration name fails, with the configuration's file name in the
		// message.
		rq.setMergeConfig("missing");
		expectError(() -> cda.mergeCDAs(rq), "missing.xml");
	}

	@Test
	public void xdsMetadataIsBoundCreatedAndAppended() throws Exception {
		byte[] ds = discharge("Discharge", null, "Recovered.");
		CdaMetadataCreationRq rq = new CdaMetadataCreationRq();
		rq.setCda(ds);
		// One CDA gives a submission whose first document entry is checked below.
		SourceSubmissionClientDto sub = cda.createCdaMetadata(rq).getSrcSubmission();
		DocumentClientDto doc = sub.getDocuments().get(0);
		assertEquals("18842-5 394802001 22232009 urn:ihe:pcc:xds-ms:2007", doc.getClassCode().getNodeRepresentation() + " "
				+ doc.getPracticeSettingCode().getNodeRepresentation() + " " + doc.getHealthcareFacilityCode().getNodeRepresentation() + " "
				+ doc.getFormatCode().getNodeRepresentation());
		// The document entry's unique id is the root of the CDA's own id.
		assertEquals(x(ds, "ClinicalDocument/id/@root"), doc.getUniqueId());
		assertEquals(doc.getAuthor().get(0).getPerson(), sub.getSubmissionSet().getAuthor().get(0).getPerson());
		// The author is formatted with the id first, then family and given name, separated by
		// carets.
		assertTrue(doc.getAuthor().get(0).getPerson(), doc.getAuthor().get(0).getPerson().startsWith("u4711^Berger^Anna"));

		// Inserts an address before the first "<patient>" in the serialized XML. This works only
		// if the tag appears there without prefix or attributes.
		String withAddress = new String(ds, "UTF-8").replace("<patient>", "<addr><streetAddressLine>Hauptplatz 1</streetAddressLine><city>Linz</city>"
				+ "<postalCode>4020</postalCode><country>AUT</country></addr><patient>");
		// XdsMetadata is called directly with explicit codes; the address should come out as a
		// PID-11 field with street, city, postal code and country.
		assertTrue(new XdsMetadata().getDocumentMetadata(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				withAddress.getBytes("UTF-8"))).getDocumentElement(), "394802001", "22232009", "urn:ihe:pcc:xds-ms:2007", "18842-5", "4711", "4711")
				.getSourceRecordTargetInfo().contains("PID-11|Hauptplatz 1^^Linz^^4020^AUT"));

		// This local app is the append request and hides the static application field for the rest
		// of the method.
		CdaMetadataAppendRq app = new CdaMetadataAppendRq();
		app.setCda(discharge("Second", null, "Later."));
		app.setSrcSubmission(sub);
		// The new CDA is added to the earlier submission's one document, giving 2.
		assertEquals(2, cda.appendCdaMetadata(app).getSrcSubmission().getDocuments().size());

		// Binding two CDAs in one request yields one document entry each.
		CdaMetadataBindingRq bind = new CdaMetadataBindingRq(new ArrayList<byte[]>(Arrays.asList(ds, discharge("Third", null, "x"))));
		SourceSubmissionClientDto bound = cda.getCdaMetadataBinding(bind).getSrcSubmission();
		assertEquals(2, bound.getDocuments().size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		// System.out is captured only around main and restored in finally, so a failure never
		// leaves output redirected.
		System.setOut(new java.io.PrintStream(out, true));
		try {
			XdsMetadata.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("s^null"));
	}

	@Test
	public void aCdaIsRetrievedFromItsUrl() throws Exception {
		byte[] ds = discharge("Retrieved", null, "Served.");
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cda", ex -> {
			// Only a POST with query id=1 gets the document. Any other request gets 404, with
			// length -1 meaning no response body.
			boolean known = ex.getRequestURI().getQuery().equals("id=1") && ex.getRequestMethod().equals("POST");
			ex.sendResponseHeaders(known ? 200 : 404, known ? ds.length : -1);
			if (known)
				ex.getResponseBody().write(ds);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cda?id=";
			// The URL travels URL-encoded in the request.
			CdaRetrieveRsp rsp = cda.retrieveCda(new CdaRetrieveRq(URLEncoder.encode(url + "1", "UTF-8")));
			assertEquals("Retrieved|18842-5|Muster|4711|u4711|Klinik Nord|Served.", rsp.getTitle() + "|" + rsp.getTypeCode() + "|" + rsp.getPatient().getFamilyName()
					+ "|" + rsp.getPatient().getIdList().get(0).getExtension() + "|" + rsp.getAuthorList().get(0).getUser().getUid()[0] + "|"
					+ rsp.getCustodian().getOrganisationName() + "|" + rsp.getSectionList().get(0).getText());
			assertNotNull(rsp.getEffectiveTime());
			// id=2 takes the 404 branch, and the resulting error message contains "404 Not Found".
			expectError(() -> cda.retrieveCda(new CdaRetrieveRq(URLEncoder.encode(url + "2", "UTF-8"))), "404 Not Found");
		} finally {
			server.stop(0);
		}
	}

	/** Opens the EHR session of the request's HTTP session. */
	public static class SessionServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * getSession(true) creates the HTTP session if needed, so the response carries the cookie
		 * that later LoaderServlet calls send. Checked failures are wrapped because doGet may only
		 * throw IOException.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			try {
				EhrApplication.getInstance().createEhrMultiServletSession(req.getSession(true),
						new com.melvitro.archive.log.transaction.Transaction(new com.melvitro.log.base.Action("test"), "session", APPL));
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}
	}

	@Test
	public void theCdaActionIsExecutedThroughTheLoaderServlet() throws Exception {
		// Port 0 again; the real port is read from the first connector.
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		try {
			// SESSIONS enables HTTP sessions in this context, without which SessionServlet could
			// not create one.
			ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
			ctx.setContextPath("/ehr");
			ctx.addServlet(new ServletHolder(new LoaderServlet()), "/LoaderServlet");
			ctx.addServlet(new ServletHolder(new SessionServlet()), "/session");
			jetty.setHandler(ctx);
			jetty.start();
			String base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/ehr/";
			HttpURLConnection c = (HttpURLConnection) new URL(base + "session").openConnection();
			assertEquals(200, c.getResponseCode());
			// Keeps only the name=value pair and drops the cookie's attributes.
			String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			// Output is captured only after the session exists, so the asserted text comes from
			// the action calls.
			System.setOut(new java.io.PrintStream(out, true));
			c = (HttpURLConnection) new URL(base + "LoaderServlet?Act=CdaAction").openConnection();
			c.setRequestProperty("Cookie", cookie);
			assertEquals(200, c.getResponseCode());
			// The same action without the cookie has no EHR session and is refused with 403.
			c = (HttpURLConnection) new URL(base + "LoaderServlet?Act=CdaAction").openConnection();
			assertEquals("no session", 403, c.getResponseCode());
		} finally {
			System.setOut(old);
			jetty.stop();
		}
		// Checked after finally, once System.out is restored and the server stopped.
		assertTrue(out.toString(), out.toString().contains("CdaServletExecuter._doSomeThingWithSomething: have done something with something"));
	}

	@Test
	public void valueListsAndReloadActions() throws Exception {
		// One labeled entry per CdaType; the first is XDLab, with the same text as value and
		// label.
		String[][] types = new CdaTypeValuesLoader().getLabeledMultiValues();
		assertEquals(CdaType.values().length, types.length);
		assertEquals("XDLab XDLab", types[0][0] + " " + types[0][1]);

		// The ehrbase service folder mapped in cfgFolder, under the same temporary root.
		File cdaDir = new File(tmp.getRoot(), "ehrbase/cda");
		BehindTheCheck.cfgFile(cdaDir, "level2/consult.xml", "<level2><section code='11488-4' codeSystem='2.16.840.1.113883.6.1' title='Consult'/></level2>");
		// A non-XML file in the level 2 folder is skipped, which is why exactly one level 2 entry
		// is expected.
		BehindTheCheck.cfgFile(cdaDir, "level2/notes.txt", "not a configuration");
		BehindTheCheck.cfgFile(cdaDir, "merge/custom.xml", mergeCfg(" + "));
		// Labels are file names without the .xml extension.
		assertEquals("consult", new CdaLevel2ConfigValuesLoader().getLabeledMultiValues()[0][1]);
		assertEquals(1, new CdaLevel2ConfigValuesLoader().getLabeledMultiValues().length);
		assertEquals("custom", new CdaMergeConfigValuesLoader().getLabeledMultiValues()[0][0]);

		CdaCreationRq rq = new CdaCreationRq();
		rq.setCdaType(CdaType.CCD);
		rq.setPatient(patient());
		rq.setLevel2Config("consult");
		assertEquals("Consult", x(cda.createCDA(rq).getCda(), "ClinicalDocument/component/structuredBody/component/section/title"));
		CdaMergeRq merge = new CdaMergeRq();
		merge.setMergeConfig("custom");
		merge.setDocumentList(new ArrayList<byte[]>(Arrays.asList(discharge("A", null, "a"), discharge("B", null, "b"))));
		// custom.xml joins titles with " + ", so titles A and B become "A + B".
		assertEquals("A + B", x(cda.mergeCDAs(merge).getCda(), "ClinicalDocument/title"));

		// The files are rewritten, but the next creation still shows the old title: configurations
		// are read once and kept until reloaded.
		BehindTheCheck.cfgFile(cdaDir, "level2/consult.xml", "<level2><section code='11488-4' codeSystem='2.16.840.1.113883.6.1' title='Consultation'/></level2>");
		BehindTheCheck.cfgFile(cdaDir, "merge/custom.xml", mergeCfg(" - "));
		assertEquals("read once", "Consult", x(cda.createCDA(rq).getCda(), "ClinicalDocument/component/structuredBody/component/section/title"));
		assertEquals("Reloading Cda Level2 Configuration was successful.", new ReloadLevel2ConfigActionEntry().action("cda-1", null));
		assertEquals("Reloading Cda Merge Configuration was successful.", new ReloadMergeConfigActionEntry().action("cda-1", null));
		// After both reloads, the new title and the " - " delimiter take effect.
		assertEquals("Consultation", x(cda.createCDA(rq).getCda(), "ClinicalDocument/component/structuredBody/component/section/title"));
		assertEquals("A - B", x(cda.mergeCDAs(merge).getCda(), "ClinicalDocument/title"));
	}

	/**
	 * A merge configuration that merges only the header's title, joined with the delimiter; the
	 * body section is empty.
	 */
	static String mergeCfg(String delimiter) {
		return "<mergeConfiguration><header><mergeNode src='ClinicalDocument' mergeContent='true'><mergeContent src='title' delimiter='" + delimiter
				+ "'/></mergeNode></header><body/></mergeConfiguration>";
	}
}

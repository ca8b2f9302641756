/*
 * Runs the CDA transform plugin end to end inside a started application. A temporary folder holds
 * the configuration files, an in-memory directory server is started, and configurations are stored
 * through BehindTheCheck. Each test stores the plugin configuration it needs and then opens a new
 * session, so that session's plugin sees it. The render test walks the five render types in turn;
 * the other tests cover stylesheet processing instructions, media put into the data store, a
 * multi-format transform, the PDF/A path and the logo mapping.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginCreator;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSServletExecStoreObjBase;
import com.lanbelor.ehr.base.session.BehindTheCheck;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.xml.reader.XmlReader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import config.loader.CdaLogoLoader;
import config.loader.CdaRenderTypeValuesLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The CDA transform plugin of a session, through its access interface, behind the licence check
 * (see BehindTheCheck): rendering as each render type, transformation into several formats at
 * once, media of the CDA put into the data store, the logo mapping.
 */
public class CdaTransformPluginTest {

	static final String APPL = "EhrCdaTransformAppl";
	static final String PDF = "%PDF-1.4 embedded";
	/**
	 * Level 3 CDA with one structured section; the render assertions look for its birth time, its
	 * custodian id (through the logo mapping) and the labels.
	 */
	static final String L3 = "<ClinicalDocument xmlns='urn:hl7-org:v3'><title>Discharge Summary</title><effectiveTime value='20180412101500'/>"
			+ "<recordTarget><patientRole><id root='1.2.40.0.34.99.1' extension='4711'/><patient><name><given>Max</given><family>Muster</family></name>"
			+ "<birthTime value='19700102'/></patient></patientRole></recordTarget>"
			+ "<author><assignedAuthor><assignedPerson><name><given>Anna</given><family>Berger</family></name></assignedPerson></assignedAuthor></author>"
			+ "<custodian><assignedCustodian><representedCustodianOrganization><id root='1.2.40.0.34.99.4'/><name>Klinik Nord</name>"
			+ "</representedCustodianOrganization></assignedCustodian></custodian>"
			+ "<component><structuredBody><component><section><title>Hospital Course</title><text><paragraph>Recovered well.</paragraph></text>"
			+ "</section></component></structuredBody></component></ClinicalDocument>";
	/**
	 * Level 1 variant: the regex swaps the whole structuredBody component for a nonXMLBody whose
	 * text is the PDF string in Base64, so decoding must give back PDF exactly. The greedy .* runs
	 * from the first structuredBody to the last, and L3 has only one.
	 */
	static final String L1 = L3.replaceAll("<component><structuredBody>.*</structuredBody></component>", "<component><nonXMLBody><text mediaType='application/pdf' "
			+ "representation='B64'>" + Base64.getEncoder().encodeToString(PDF.getBytes()) + "</text></nonXMLBody></component>");

	/**
	 * As a class rule, the folder exists before start() uses it and is deleted only after stop().
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static EhrApplication app;
	/**
	 * Keeps session names unique across tests; it is static because JUnit makes a new test
	 * instance for each test method.
	 */
	private static int sessions = 0;

	@BeforeClass
	public static void start() throws Exception {
		directory = BehindTheCheck.directory();
		File cfg = tmp.getRoot();
		System.setProperty("spiritCfgDir", cfg.getPath());
		BehindTheCheck.cfgFile(cfg, "susi/" + APPL + ".properties", "service.EhrBaseService=ehrbase\n");
		// German labels: the HTML assertions look for "Patient (de)" and "Verfasser", while the
		// English transform expects the untranslated key patient.
		BehindTheCheck.cfgFile(cfg, "translation/labels_de.properties", "patient=Patient (de)\nauthor=Verfasser\n");
		// Maps L3's custodian id to a logo file; renderTypesAndLogoMapping rewrites this file and
		// then restores it.
		BehindTheCheck.cfgFile(cfg, "ehrbase/cda/styles/properties_logoMapping.xml", logoMapping("nord.png"));
		// Activates both the data store plugin and the CDA transform plugin for the application.
		BehindTheCheck.storeCfg(APPL, "<configurationNode name='EhrApplication'>"
				+ "<configurationNode name='General'><configEntry name='General'><string key='logLevel' value='INFO'/></configEntry></configurationNode>"
				+ "<configurationNode name='Session'><configEntry name='Session'><string key='sessionTimeOut' value='30'/>"
				+ "<int key='maxSession' value='100'/><int key='maxAsyncSession' value='2'/></configEntry></configurationNode>"
				+ "<configurationNode name='Monitor'><configEntry name='Monitor'><string key='mainMonitorThreadSleepSec' value='1'/>"
				+ "<string key='dataStoreTimerCleanThreadSec' value='1'/></configEntry></configurationNode>"
				+ "<configurationNode name='Plugins'><configEntry name='DataStorePlugin'><boolean key='active' value='true'/></configEntry>"
				+ "<configEntry name='CdaTransformPlugin'><boolean key='active' value='true'/></configEntry></configurationNode></configurationNode>");
		BehindTheCheck.storeCfg("DataStorePlugin", "<configurationNode name='DataStorePlugin'><configurationNode name='General'>"
				+ "<configEntry name='General'><string key='storeDir' value='" + tmp.newFolder("store") + "'/></configEntry></configurationNode></configurationNode>");
		app = BehindTheCheck.start(APPL, APPL);
	}

	@AfterClass
	public static void stop() {
		// app is still null if start() failed before the application came up.
		if (app != null)
			app.destroy();
		directory.shutDown(true);
	}

	/**
	 * Java properties XML keyed by organization id; the value is the file name that mapLogo
	 * returns.
	 */
	static String logoMapping(String logo) {
		return "<?xml version='1.0' encoding='UTF-8'?><!DOCTYPE properties SYSTEM 'http://java.sun.com/dtd/properties.dtd'>"
				+ "<properties><entry key='1.2.40.0.34.99.4'>" + logo + "</entry></properties>";
	}

	/** The plugin's configuration with the render type, media embedding and embedded content flag. */
	static void transformCfg(String renderType, boolean onlyEmbedded, String mediaEmbedding) throws Exception {
		// Holds only one stylesheet entry, class code default, so the class code 18842-5 used by
		// render() has no entry of its own. The PDF base style URL is the temporary folder's path,
		// while the HTML one is an HTTP URL.
		BehindTheCheck.storeCfg("CdaTransformPlugin", "<configurationNode name='CDA Transform Configuration'><configurationNode name='Render'>"
				+ "<configEntry name='Render'><string key='CdaRenderType' value='" + renderType + "'/><int key='StylesheetURLTimeout' value='2000'/>"
				+ "<boolean key='DisplayOnlyEmbeddedContent' value='" + onlyEmbedded + "'/></configEntry></configurationNode>"
				+ "<configurationNode name='Stylesheets'><configEntry name='default'><string key='ClassCode' value='default'/>"
				+ "<string key='Stylesheet' value='cda'/><string key='BaseStyleUrl' value='http://127.0.0.1/styles'/>"
				+ "<string key='PdfBaseStyleUrl' value='" + tmp.getRoot() + "'/><string key='DateFormat' value='yyyy-MM-dd'/>"
				+ "<string key='TimeFormat' value='HH:mm'/><string key='Encoding' value='UTF-8'/><string key='MediaEmbedding' value='" + mediaEmbedding + "'/>"
				+ "<boolean key='DisplayTranslation' value='true'/><boolean key='TranslateLabels' value='true'/></configEntry></configurationNode>"
				+ "</configurationNode>");
	}

	/** A new session (its plugin reads the configuration stored now) of a German user. */
	static EhrSessionBase session() throws Exception {
		// Gives names transform-1, transform-2 and so on, in the order the sessions are opened.
		EhrSessionBase s = new EhrPlainSession("transform-" + (++sessions));
		// The user is a dynamic proxy: getLocale answers German, getEhrPortalTheme answers a theme
		// name that shows up in the style URL, and every other method returns null. A method with
		// a primitive return type would throw on unboxing that null.
		s.setUsr((EhrBaseUser) Proxy.newProxyInstance(CdaTransformPluginTest.class.getClassLoader(), new Class<?>[] { EhrBaseUser.class },
				(p, m, a) -> m.getName().equals("getLocale") ? Locale.GERMAN : m.getName().equals("getEhrPortalTheme") ? "Spirit" : null));
		app.addEhrSession(s);
		return s;
	}

	static CdaRenderRsp render(EhrSessionBase s, String cda) throws Exception {
		CdaRenderRq rq = new CdaRenderRq();
		rq.setCda(new ByteArrayInputStream(cda.getBytes("UTF-8")));
		// The HTML output shows the default entry's date format, so this class code renders
		// through the default stylesheet.
		rq.setClassCode("18842-5");
		return ((CdaTransformPluginAccess) s.getPluginAccess("CdaTransformPlugin")).renderCda(rq);
	}

	static String text(CdaRenderRsp rsp) throws Exception {
		// Reading consumes the stream, so each response can be read through text() only once.
		return new String(rsp.getTransformedCdaStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void aCdaIsRenderedAsEachRenderType() throws Exception {
		// The CDA render type gives back the input unchanged, as text/xml.
		transformCfg("CDARENDERTYPE_CDA", false, "mediaReference");
		CdaRenderRsp rsp = render(session(), L3);
		assertEquals("text/xml", rsp.getMimeType());
		assertEquals(L3, text(rsp));

		transformCfg("CDARENDERTYPE_HTML", false, "mediaReference");
		rsp = render(session(), L3);
		String html = text(rsp);
		assertEquals("text/html", rsp.getMimeType());
		assertTrue(html, html.contains("Patient (de)") && html.contains("Verfasser") && html.contains("Muster") && html.contains("Recovered well."));
		// 19700102 becomes 1970-01-02 under the yyyy-MM-dd date format. The CSS URL is the
		// BaseStyleUrl, then the user's theme, then cda.css.
		assertTrue("date format and logo: " + html, html.contains("1970-01-02") && html.contains("nord.png")
				&& html.contains("http://127.0.0.1/styles/Spirit/cda.css"));

		transformCfg("CDARENDERTYPE_PDF", false, "mediaReference");
		rsp = render(session(), L3);
		assertEquals("application/pdf", rsp.getMimeType());
		assertTrue(text(rsp).startsWith("%PDF"));

		transformCfg("CDARENDERTYPE_CDA_LEVEL1", false, "mediaReference");
		rsp = render(session(), L3);
		// Level 1 conversion replaces the structured body with an embedded Base64 PDF, so the
		// first text element in the HL7 namespace carries that PDF.
		Document l1 = new XmlReader().read(rsp.getTransformedCdaStream());
		org.w3c.dom.Element t = (org.w3c.dom.Element) l1.getElementsByTagNameNS("urn:hl7-org:v3", "text").item(0);
		assertEquals("application/pdf B64", t.getAttribute("mediaType") + " " + t.getAttribute("representation"));
		assertTrue(new String(Base64.getMimeDecoder().decode(t.getTextContent())).startsWith("%PDF"));
		// Index 2, because in document order the patient's name comes first, the author's second
		// and the custodian's third.
		assertEquals("Klinik Nord", l1.getElementsByTagNameNS("urn:hl7-org:v3", "name").item(2).getTextContent());

		transformCfg("CDARENDERTYPE_PDF_NOE", false, "mediaReference");
		rsp = render(session(), L3);
		assertEquals("application/pdf", rsp.getMimeType());
		assertTrue(text(rsp).startsWith("%PDF"));

		// With DisplayOnlyEmbeddedContent true and L1 as input, the response is the embedded PDF
		// itself rather than HTML.
		transformCfg("CDARENDERTYPE_HTML", true, "mediaReference");
		rsp = render(session(), L1);
		assertEquals("only the embedded content", "application/pdf " + PDF, rsp.getMimeType() + " " + text(rsp));
		rsp = render(session(), "<order><id>1</id></order>");
		assertEquals("an XML document without its own stylesheet stays as it is", "text/xml", rsp.getMimeType());
		assertTrue(text(rsp).contains("<order>"));
	}

	@Test
	public void aStylesheetTheCdaNamesRendersItButRunsNoJavaCode() throws Exception {
		// %s is a slot for extra XSLT; the sys prefix binds the Xalan Java extension namespace for
		// java.lang.System, which only the second stylesheet calls.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:h='urn:hl7-org:v3'"
				+ " xmlns:sys='http://xml.apache.org/xalan/java/java.lang.System'><xsl:template match='/'><html><body>"
				+ "<xsl:value-of select='//h:title'/>%s</body></html></xsl:template></xsl:stylesheet>";
		// Port 0 lets the system choose a free port, which is read back below to build the URLs.
		HttpServer styles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		styles.createContext("/plain.xsl", e -> send(e, String.format(xsl, "")));
		styles.createContext("/java.xsl", e -> send(e, String.format(xsl, "<xsl:value-of select=\"sys:getProperty('java.version')\"/>")));
		styles.start();
		try {
			transformCfg("CDARENDERTYPE_HTML", false, "mediaReference");
			String url = "http://127.0.0.1:" + styles.getAddress().getPort();
			// With an xml-stylesheet instruction ahead of the CDA, the named stylesheet is used:
			// the title appears, but none of the configured labels.
			String html = text(render(session(), "<?xml-stylesheet type='text/xsl' href='" + url + "/plain.xsl'?>" + L3));
			assertTrue(html, html.contains("Discharge Summary") && !html.contains("Verfasser"));
			// A thrown render or HTML without the Java version both pass; an AssertionError is not
			// an Exception, so a failed assertFalse escapes the catch and fails the test.
			try {
				html = text(render(session(), "<?xml-stylesheet type='text/xsl' href='" + url + "/java.xsl'?>" + L3));
				assertFalse(html, html.contains(System.getProperty("java.version")));
			} catch (Exception refused) {
			}
		} finally {
			styles.stop(0);
		}
	}

	private static void send(HttpExchange e, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		// The content length must be the byte count of the UTF-8 body, not the string length.
		e.sendResponseHeaders(200, b.length);
		e.getResponseBody().write(b);
		e.close();
	}

	@Test
	public void mediaOfTheCdaArePutIntoTheDataStore() throws Exception {
		transformCfg("CDARENDERTYPE_HTML", false, "mediaReference");
		EhrSessionBase s = session();
		String html = text(render(s, L1));
		// With mediaReference, the HTML links the PDF through the loader servlet by its data store
		// id, with & escaped as &amp; in the markup.
		assertTrue(html, html.contains("LoaderServlet?Act=SDSLoad&amp;SDSId="));
		DataStorePluginAccess sds = DataStorePluginCreator.getSDSPluginAccess(s);
		assertEquals(1, sds.listArea(new SDSListRq(sds.getSessionArea(), null), null).getItmes().size());
		// The id is the first space-separated token of the listed item's string form.
		String id = sds.listArea(new SDSListRq(sds.getSessionArea(), null), null).getItmes().get(0).toString().split(" ")[0];
		SDSServletExecStoreObjBase stored = (SDSServletExecStoreObjBase) sds.readData(new SDSReadRq(sds.getSessionArea(), id)).getStoreObj();
		assertEquals("application/pdf", stored.getContentType());
		assertArrayEquals(PDF.getBytes(), stored.getData());

		transformCfg("CDARENDERTYPE_HTML", false, "embedEncodedMedia");
		// A fresh session, so the count below sees only this render's data store area.
		html = text(render(s = session(), L1));
		assertTrue(html, html.contains("data:application/pdf;base64,"));
		DataStorePluginAccess none = DataStorePluginCreator.getSDSPluginAccess(s);
		assertEquals(0, none.listArea(new SDSListRq(none.getSessionArea(), null), null).getItmes().size());
	}

	@Test
	public void aCdaIsTransformedIntoSeveralFormatsAtOnce() throws Exception {
		// Render type CDA with no media embedding: which formats come back depends on the request
		// flags, not the render type.
		transformCfg("CDARENDERTYPE_CDA", false, "noMediaEmbedding");
		CdaTransformRq rq = new CdaTransformRq();
		rq.setCda(L3.getBytes("UTF-8"));
		rq.setRenderHtml(true);
		rq.setRenderPdf(true);
		rq.setRenderCdaLevel1(true);
		rq.setRenderPdfNoe(true);
		rq.setLocale("en");
		rq.setBaseStyleUrl("http://127.0.0.1/portal/");
		// Locale en and the request's base style URL override the German user and the configured
		// URL; no theme directory appears in the resulting CSS URL.
		CdaTransformRsp rsp = ((CdaTransformPluginAccess) session().getPluginAccess("CdaTransformPlugin")).transformCda(rq);
		String html = new String(rsp.getHtml(), "UTF-8");
		assertTrue("English labels (none translated), the request's base style URL: " + html, html.contains("<th>patient</th>") && html.contains("http://127.0.0.1/portal/cda.css"));
		assertEquals("text/html application/pdf text/xml", rsp.getHtmlMimeType() + " " + rsp.getPdfMimeType() + " " + rsp.getCdaLevel1MimeType());
		assertTrue(new String(rsp.getPdf()).startsWith("%PDF"));
		Document l1 = new XmlReader().read(rsp.getCdaLevel1());
		// Both attributes are concatenated and expected empty together; getAttribute returns an
		// empty string for a missing attribute.
		assertEquals("no attributes of the rendering stay on the CDA", "", l1.getDocumentElement().getAttribute("baseStyleUrl")
				+ l1.getDocumentElement().getAttribute("logo"));
		assertArrayEquals("the level 1 CDA embeds the PDF of the transform", rsp.getPdf(),
				Base64.getMimeDecoder().decode(l1.getElementsByTagNameNS("urn:hl7-org:v3", "text").item(0).getTextContent()));
	}

	@Test
	public void embeddedPdfPassesToThePdfAPath() throws Exception {
		Document l1 = new XmlReader().read(L1.getBytes("UTF-8"));
		Document out = new CdaTransformer().transformCDAWithEmbeddedPDFToPDFA(l1);
		assertEquals(PDF, new String(Base64.getMimeDecoder().decode(out.getElementsByTagNameNS("urn:hl7-org:v3", "text").item(0).getTextContent())));
	}

	@Test
	public void renderTypesAndLogoMapping() throws Exception {
		// Five render types; the last row has the label PDF_NOE and the value
		// CDARENDERTYPE_PDF_NOE.
		String[][] rows = new CdaRenderTypeValuesLoader().getLabeledMultiValues();
		assertEquals(5, rows.length);
		assertEquals("PDF_NOE CDARENDERTYPE_PDF_NOE", rows[4][0] + " " + rows[4][1]);
		assertEquals("nord.png", CdaLogoLoader.mapLogo("1.2.40.0.34.99.4"));
		// An unmapped id gives an empty string, not null.
		assertEquals("", CdaLogoLoader.mapLogo("1.2.3"));
		BehindTheCheck.cfgFile(tmp.getRoot(), "ehrbase/cda/styles/properties_logoMapping.xml", logoMapping("nord-2018.png"));
		// The new file name is returned only after this reload.
		CdaLogoLoader.reloadLogoProperties();
		assertEquals("nord-2018.png", CdaLogoLoader.mapLogo("1.2.40.0.34.99.4"));
		// Restores the original mapping, so tests run afterwards see nord.png again.
		BehindTheCheck.cfgFile(tmp.getRoot(), "ehrbase/cda/styles/properties_logoMapping.xml", logoMapping("nord.png"));
		CdaLogoLoader.reloadLogoProperties();
	}
}

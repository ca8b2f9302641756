/*
 * Writes a temporary configuration folder once for the whole class: eight XDS value sets, each
 * with a coding scheme, two codes and a loinc attribute, a German TypeCodes variant, demographic
 * and geographic value sets, and a SUSI properties file with two domains and one community. It
 * then starts the application behind the directory and licence check and runs the value loaders,
 * the code-system tool and the human-readable mapper against those files. The assertions pin down
 * the ordering, localisation, fallbacks and display forms these components produce from that data.
 */
package com.lanbelor.ehr.base.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.ehr.base.common.cs.EhrDomain;
import com.lanbelor.ehr.base.config.valuesloader.ClassCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.ConfidentialityCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.ContentTypeCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.DomainsValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.FolderCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.FormatCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.HealthcareFacilityTypeCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.PDQAlgorithmValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.PracticeSettingCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.RegionalIdDomainValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.TypeCodeValuesLoader;
import com.lanbelor.ehr.base.config.valuesloader.WorkflowDefinitionValuesLoader;
import com.lanbelor.ehr.base.mapper.EhrHumReadValueMapper;
import com.lanbelor.ehr.base.session.BehindTheCheck;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrApplicationSessionsTest;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.log.base.Action;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The value sets and SUSI domains of the configuration folder, as the code-system tools, the
 * value loaders and the patient mapper read them (the domains behind the licence check).
 */
public class CodeSystemToolTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static EhrApplication app;

	@BeforeClass
	public static void start() throws Exception {
		File cfg = tmp.getRoot();
		// The same property the Jetty test passes on its command line; it is set before any file
		// is written or the application is started.
		System.setProperty("spiritCfgDir", cfg.getPath());
		String[] xds = { "ClassCodes", "ConfidentialityCode", "ContentTypeCodes", "FolderCodes", "FormatCodes", "HealthcareFacilityTypeCode",
				"PracticeSettingCode", "TypeCodes" };
		// For ClassCodes the file reads @codingScheme=1.2.3.ClassCodes, ClassCodes-2=Second
		// ClassCodes, ClassCodes-1=First ClassCodes and ClassCodes-1@loinc=11488-4. The lines with
		// @ serve as the scheme header and a code attribute, not codes, so each loader is expected
		// to return exactly two rows.
		for (String set : xds)
			BehindTheCheck.cfgFile(cfg, "valueset/XdsCodes/" + set + ".properties", "@codingScheme=1.2.3." + set + "\n" + set + "-2=Second " + set
					+ "\n" + set + "-1=First " + set + "\n" + set + "-1@loinc=11488-4\n");
		BehindTheCheck.cfgFile(cfg, "valueset/XdsCodes/TypeCodes_de.properties", "T1=Befund\n");
		BehindTheCheck.cfgFile(cfg, "valueset/XDW/WorkflowDefinition.properties", "1.3.6.1.4.1.19376.1.5.3.1.4.1=XDW eReferral\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/Gender.properties", "M=Male\nF=Female\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/Gender_de.properties", "M=M\u00e4nnlich\nF=Weiblich\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/MaritalStatus.properties", "M=Married\nS=Single\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/Nationality.properties", "ARG=Argentinian\nASM=American Samoan\nAUT=Austrian\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/SpokenLanguage.properties", "de=German\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/Race.properties", "2106-3=White\n");
		BehindTheCheck.cfgFile(cfg, "valueset/PatientDemographics/Religion.properties", "1041=Roman Catholic\n");
		BehindTheCheck.cfgFile(cfg, "valueset/GeoAdminUnits/Countries.properties", "BLR=Belarus\nAUT=Austria\n");
		BehindTheCheck.cfgFile(cfg, "valueset/GeoAdminUnits/Cities.properties", "ALC_001=Alicante\nVIE=Vienna\n");
		BehindTheCheck.cfgFile(cfg, "valueset/GeoAdminUnits/Municipality.properties", "90001=Wien Innere Stadt\n");
		// The colon in the community key is escaped because a properties file would otherwise end
		// the key there. The tests read the first field as the display name, LG_ID as the type
		// that getDomainIDForCountry matches, the third field as the namespace (SVN, LG) and the
		// last field as the domain's types (PI, MR).
		BehindTheCheck.cfgFile(cfg, "susi/" + EhrApplicationSessionsTest.APPL + ".properties",
				"Domains.1.2.40.0.10.1.4.3.1=Social insurance|NATIONAL_ID|SVN|SV|NI|PI\n" + "Domains.1.2.3.99.1=Link group|LG_ID|LG|L|PI|PI,MR\n"
						+ "community.urn\\:oid\\:1.2.40.0.34=AT|1.2.40.0.10.1.4.3.1,1.2.3.99.1\n");
		directory = BehindTheCheck.directory();
		BehindTheCheck.storeCfg(EhrApplicationSessionsTest.APPL, String.format(EhrApplicationSessionsTest.CFG, "INFO"));
		app = BehindTheCheck.start(EhrApplicationSessionsTest.APPL, EhrApplicationSessionsTest.APPL);
	}

	@AfterClass
	public static void stop() {
		app.destroy();
		directory.shutDown(true);
	}

	@Test
	public void valueLoadersListTheirValueSets() throws Exception {
		Object[][] loaders = { { new ClassCodeValuesLoader(), "ClassCodes" }, { new ConfidentialityCodeValuesLoader(), "ConfidentialityCode" },
				{ new ContentTypeCodeValuesLoader(), "ContentTypeCodes" }, { new FolderCodeValuesLoader(), "FolderCodes" },
				{ new FormatCodeValuesLoader(), "FormatCodes" }, { new HealthcareFacilityTypeCodeValuesLoader(), "HealthcareFacilityTypeCode" },
				{ new PracticeSettingCodeValuesLoader(), "PracticeSettingCode" }, { new TypeCodeValuesLoader(), "TypeCodes" } };
		for (Object[] l : loaders) {
			String set = (String) l[1];
			// Called through reflection on the no-argument getLabeledMultiValues. Each row is the
			// label followed by the code, and the rows keep the file's order, Second before First.
			String[][] rows = (String[][]) l[0].getClass().getMethod("getLabeledMultiValues").invoke(l[0]);
			assertEquals(set, Arrays.asList("Second " + set, set + "-2"), Arrays.asList(rows[0]));
			assertEquals(set, Arrays.asList("First " + set, set + "-1"), Arrays.asList(rows[1]));
			assertEquals(set, 2, rows.length);
		}
		// With a null first argument and locale de, the first row comes from TypeCodes_de, so it
		// is Befund for T1 instead of an entry of the base set.
		assertArrayEquals(new String[] { "Befund", "T1" }, new TypeCodeValuesLoader().getLabeledMultiValues(null, "de")[0]);
		assertArrayEquals(new String[] { "XDW eReferral", "1.3.6.1.4.1.19376.1.5.3.1.4.1" }, new WorkflowDefinitionValuesLoader().getLabeledMultiValues()[0]);

		// No PDQ_Algorithm value set is written, so the loader falls back to a built-in list of 12
		// rows, the first being IHE and the last QARD_PIX_SOUNDEX.
		String[][] pdq = new PDQAlgorithmValuesLoader().getLabeledMultiValues();
		assertEquals("no PDQ_Algorithm value set: the defaults", 12, pdq.length);
		assertArrayEquals(new String[] { "IHE (v2/v3)", "IHE" }, pdq[0]);
		assertArrayEquals(new String[] { "QUERY ALL, RETURN DOMINANT INCLUDING PIX, PHONETIC QUERY (v3)", "QARD_PIX_SOUNDEX" }, pdq[11]);

		// Link group comes first although the file lists it second, so the rows are not in file
		// order.
		String[][] domains = new DomainsValuesLoader().getLabeledMultiValues();
		assertEquals(2, domains.length);
		assertArrayEquals(new String[] { "Link group", "1.2.3.99.1" }, domains[0]);
		assertArrayEquals(new String[] { "Social insurance", "1.2.40.0.10.1.4.3.1" }, domains[1]);
		// Only Link group, the domain typed LG_ID, is listed as a regional id domain.
		assertArrayEquals(new String[][] { { "Link group", "1.2.3.99.1" } }, new RegionalIdDomainValuesLoader().getLabeledMultiValues());
	}

	@Test
	public void codeSystemToolsReadCodesDomainsAndCommunities() throws Exception {
		// The coding scheme comes from the @codingScheme header of the set that holds the code, so
		// TypeCodes-1 yields 1.2.3.TypeCodes.
		assertEquals("1.2.3.TypeCodes", EhrBaseCodeSystemTool.getCode(com.lanbelor.codesystem.define.CodeSystemDef.XdsCodes,
				com.lanbelor.valueset.model.interfaces.SchemeSetDefinition.TypeCodes, null, "TypeCodes-1").getCodingScheme());
		assertEquals("11488-4", new EhrBaseCodeSystemTool().getCodeAttribute(com.lanbelor.codesystem.define.CodeSystemDef.XdsCodes,
				com.lanbelor.valueset.model.interfaces.SchemeSetDefinition.TypeCodes, null, "TypeCodes-1", "loinc"));
		// An unknown code yields null rather than an exception.
		assertNull(EhrBaseCodeSystemTool.getCode(com.lanbelor.codesystem.define.CodeSystemDef.XdsCodes,
				com.lanbelor.valueset.model.interfaces.SchemeSetDefinition.TypeCodes, null, "nope"));
		assertEquals("1.2.3.99.1", EhrBaseCodeSystemTool.getDomIdForNameSpace("LG"));
		// A configured domain displays as name [id], while the unknown id 9.9 falls back to the id
		// on both sides.
		assertEquals("Social insurance [1.2.40.0.10.1.4.3.1]", EhrBaseCodeSystemTool.getDiplayStrgForDom("1.2.40.0.10.1.4.3.1"));
		assertEquals("9.9 [9.9]", EhrBaseCodeSystemTool.getDiplayStrgForDom("9.9"));
		assertEquals("AT", EhrBaseCodeSystemTool.getCountry("urn:oid:1.2.40.0.34"));
		// AT lists both domains, and asking for LG_ID picks 1.2.3.99.1.
		assertEquals("1.2.3.99.1", EhrBaseCodeSystemTool.getDomainIDForCountry("AT", Domain.DomainType.LG_ID));
		EhrDomain d = EhrBaseCodeSystemTool.mapDomain("1.2.3.99.1");
		assertEquals("LG", d.getNameSpace());
		assertArrayEquals(new String[] { "PI", "MR" }, d.getTypes());
		HashMap<String, String> sel = new HashMap<String, String>();
		sel.put("1.2.40.0.10.1.4.3.1", "");
		// The selection map is keyed by domain id with an empty value, and the returned domain
		// prints as namespace&id&ISO, which gives SVN for the social insurance domain.
		EhrDomainClientDto[] ret = EhrBaseCodeSystemTool.createReturnDoms(sel, true, true, true, new Transaction(new Action("test"), "t", "t"));
		assertEquals("SVN&1.2.40.0.10.1.4.3.1&ISO", ret[0].toString());
	}

	@Test
	public void mapperGivesTheDisplayOfTwoPatients() throws Exception {
		// The two patients are filled by index and then checked by index after mapping. For
		// example, index 21 holds F and should read Weiblich afterwards, because Gender_de has
		// that label.
		EhrPatientClientDto p1 = new EhrPatientClientDto();
		p1.setValue(21, "F");
		p1.setValue(32, "M");
		p1.setValue(19, new GregorianCalendar(1970, 0, 31).getTime());
		p1.setValue(46, new GregorianCalendar(2026, 11, 1, 8, 30, 0).getTime());
		p1.setCountry("AUT");
		p1.setCity("VIE");
		p1.setValue(26, "90001");
		p1.setNationality("AUT");
		p1.setValue(31, "de");
		EhrDomainClientDto dom = new EhrDomainClientDto();
		dom.setAuthUniversalID("1.2.40.0.10.1.4.3.1");
		p1.getPid().add(new EhrPIDClientDto("1234010170", dom));
		EhrPatientClientDto p2 = new EhrPatientClientDto();
		p2.setValue(21, "X");
		p2.setValue(23, "2106-3");
		p2.setValue(33, "1041");
		p2.setValue(54, "BLR");
		ArrayList<EhrPatientClientDto> pats = new ArrayList<EhrPatientClientDto>(Arrays.asList(p1, p2));

		// Maps both patients in place with date pattern dd.MM.yyyy, date-time pattern dd.MM.yyyy
		// HH:mm and locale de. F takes the Gender_de label. MaritalStatus has no de file, so M
		// reads Married. January 31 1970 prints as 31.01.1970, since GregorianCalendar months
		// start at 0.
		new EhrHumReadValueMapper("dd.MM.yyyy", "dd.MM.yyyy HH:mm", "de", EhrApplicationSessionsTest.APPL).map2HumReadValues(pats);
		List<Object> v1 = Arrays.asList(p1.getValues());
		assertEquals("Weiblich", v1.get(21));
		assertEquals("Married", v1.get(32));
		assertEquals("31.01.1970", v1.get(19));
		assertEquals("01.12.2026 08:30", v1.get(46));
		assertEquals("Austria", v1.get(28));
		assertEquals("Vienna", v1.get(25));
		assertEquals("Wien Innere Stadt", v1.get(26));
		assertEquals("Austrian", v1.get(43));
		assertEquals("German", v1.get(31));
		// The patient id's domain object is changed in place, so its id now holds the domain's
		// display name.
		assertEquals("Social insurance", dom.getAuthUniversalID());
		// X appears in no gender value set, so the value is left as it was.
		assertEquals("no such gender: kept", "X", p2.getValue(21));
		assertEquals("White", p2.getValue(23));
		assertEquals("Roman Catholic", p2.getValue(33));
		assertEquals("Belarus", p2.getValue(54));
	}

	@Test
	public void mapperMain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer so main's printout can be read, and the finally
		// block restores it even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			EhrHumReadValueMapper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only the text between the first "after" and any later one is checked, so values printed
		// before mapping cannot satisfy the assertions.
		String after = buf.toString("UTF-8").split("after")[1];
		// Alicante, Argentinian, American Samoan and Belarus come from the value sets written
		// above, while no value set written here holds ALM_03, so that value appears unchanged.
		assertTrue(after, after.contains("city = Alicante") && after.contains("nationality = Argentinian")
				&& after.contains("citizenship = American Samoan") && after.contains("country = Belarus") && after.contains("state = ALM_03"));
	}
}

/*
 * Tests lookups in mapping documents built from inline XML. SNOMED_ROLES_Parser and
 * SNOMED_POU_Parser find role and purpose-of-use entries by name or by code. C2SNPIParser finds an
 * NPI by user, e-mail or organization. checkIfNpiIsUnderArt42 must be true for the NPI whose
 * UserItem has isSensitive='true' and false for the one without it. The last test checks that a
 * null role element is refused with IllegalStateException, and an NPI mapping entry without
 * username with GeneralSAMLException.
 */
package com.lanbelor.saml.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.saml.issuer.C2SNPIParser;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * SNOMED role and purpose of use lookup, and NPI lookup in an NPI mapping file.
 */
public class CodeLookupTest {

	/**
	 * Encodes the text as UTF-8 and parses it into a namespace-aware document, so the default
	 * namespace of the NPI mapping is kept on its elements.
	 */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void rolesAndPurposesOfUseAreFoundByNameAndCode() throws Exception {
		Document roles = parse("<roles>\n <role name='doctor' code='112247003' codeSystem='2.16.840.1.113883.6.96'"
				+ " codeSystemName='SNOMED_CT' displayName='Medical doctor'/>\n"
				+ " <role name='nurse' code='106292003' codeSystem='2.16.840.1.113883.6.96'"
				+ " codeSystemName='SNOMED_CT' displayName='Nurse'/>\n</roles>");
		// The parser is given the root element, not the document.
		SNOMED_ROLES_Parser p = new SNOMED_ROLES_Parser(roles.getDocumentElement());
		RoleObject nurse = p.getObjectForRole("nurse");
		assertEquals("106292003", nurse.code);
		assertEquals("Nurse", nurse.displayName);
		assertEquals("doctor", p.getObjectForCode("112247003").name);
		// A role name that is not in the file yields null rather than an exception.
		assertNull(p.getObjectForRole("pilot"));

		Document pous = parse("<purposes><pou name='TREATMENT' code='TREAT' codeSystem='2.16.840.1.113883.3.18.7.1'"
				+ " codeSystemName='nhin-purpose' displayName='Treatment'/></purposes>");
		// The purpose-of-use parser works the same way, keyed by the name attribute of each pou
		// element.
		PoUObject pou = new SNOMED_POU_Parser(pous.getDocumentElement()).getObjectForPoU("TREATMENT");
		assertEquals("TREAT", pou.code);
		assertEquals("nhin-purpose", pou.codeSystemName);
	}

	@Test
	public void npiIsFoundByUserSubjectOrOrganization() throws Exception {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("NPI"), "NPI");
		Document mapping = parse("<Users xmlns='urn:tiani-spirit:2014:npi-mapping'>"
				+ "<UserItem username='jdoe' subjectid='John Doe' email='jdoe@example.org' organization='Clinic A'"
				+ " npi='1234567893' isSensitive='true'/>"
				+ "<UserItem username='asmith' organization='Clinic B' npi='1098765432'/></Users>");
		C2SNPIParser parser = new C2SNPIParser(mapping, l);
		assertEquals("1234567893", parser.search("jdoe", null, null));
		assertEquals("1234567893", parser.search("jdoe@example.org", null, null));
		// With the first two arguments null, the organization alone finds the NPI of Clinic B.
		assertEquals("1098765432", parser.search(null, null, "Clinic B"));
		// No match on any of the three arguments returns null.
		assertNull(parser.search("nobody", "Nobody", "Clinic C"));
		assertTrue(parser.checkIfNpiIsUnderArt42("1234567893"));
		assertFalse(parser.checkIfNpiIsUnderArt42("1098765432"));
	}

	@Test
	public void invalidLookupInputIsRefused() throws Exception {
		try {
			// A null root element is refused when the parser is constructed.
			new SNOMED_ROLES_Parser(null);
			fail("a missing role file must be refused");
		} catch (IllegalStateException expected) {
		}
		try {
			// a UserItem without the required username
			new C2SNPIParser(parse("<Users xmlns='urn:tiani-spirit:2014:npi-mapping'><UserItem npi='1'/></Users>"),
					new ArchiveLogMessage(new Action("NPI"), "NPI"));
			fail("a mapping that breaks the schema must be refused");
		} catch (GeneralSAMLException expected) {
		}
	}
}

/*
 * Tests XmlInspector lookups on a small CDA-like document and XmlValidator against an inline
 * schema. The document has two name elements in different namespaces, two organizers told apart
 * only by their templateId root, and a stylesheet processing instruction. Each lookup therefore
 * has a near miss that it must pass over.
 */
package com.lanbelor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanbelor.xml.exception.XmlValidationException;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.validation.XmlValidator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * How XmlInspector matches elements (name, parent, namespace, attribute or templateId child) and
 * how XmlValidator tells a valid document from an invalid one.
 */
public class XmlInspectionAndValidationTest {

	private static final String HL7 = "urn:hl7-org:v3";
	/**
	 * The x:name in urn:other sits beside the HL7 name, and only its namespace tells them apart.
	 */
	private static final String CDA = "<?xml-stylesheet type=\"text/xsl\" href=\"cda.xsl\"?>"
			+ "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><title>Report</title>"
			+ "<recordTarget><patientRole><patient><name>Doe</name></patient></patientRole></recordTarget>"
			+ "<component><structuredBody><component><section><code code=\"29299-5\"/><text>Why</text>"
			+ "<entry><organizer><templateId root=\"1.2.3\"/></organizer></entry>"
			+ "<entry><organizer><templateId root=\"9.9\"/></organizer></entry></section></component></structuredBody></component>"
			+ "<x:name xmlns:x=\"urn:other\">other</x:name></ClinicalDocument>";

	@Test
	public void elementsAreFoundByNameParentNamespaceAndAttribute() throws Exception {
		Element root = new XmlReader().read(CDA).getDocumentElement();
		assertEquals("cda.xsl", XmlReader.extractStyleSheetUrl(root.getOwnerDocument(), false));
		assertEquals("Doe", XmlInspector.getSpecificElementByNameAndParent(root, "patient", "name").getTextContent());
		// Asking in the urn:other namespace picks the foreign name, not the patient's.
		assertEquals("other", XmlInspector.getSpecificElementByName(root, "name", "urn:other").getTextContent());
		// The patient's name is nested below patientRole and patient, not directly under
		// recordTarget, and this call returns null for it.
		assertNull(XmlInspector.getSpecificElementByNameAndParent(root, "recordTarget", "name", HL7, false));
		Element code = XmlInspector.getSpecificElementByNameAndParentAndAttribute(root, "section", "code", "code", "29299-5");
		// The text element is reached through the section that is the parent of code.
		assertEquals("Why", XmlInspector.getContentByElementName((Element) code.getParentNode(), "text"));

		List<Element> organizers = new ArrayList<Element>();
		// Of the two organizers, only the one whose templateId root is 1.2.3 is added to the list.
		XmlInspector.getSpecificElementsByNameAndAttribute(organizers, root, "organizer", "templateId", "1.2.3", false);
		assertEquals(1, organizers.size());
		try {
			// With the last flag true, a missing element throws instead of returning null.
			XmlInspector.getSpecificElementByName(root, "missing", true);
			fail("a mandatory element that is missing must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void validatorRefusesWhatTheSchemaDoesNotAllow() throws Exception {
		String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\" elementFormDefault=\"qualified\">"
				+ "<xs:element name=\"a\"><xs:complexType><xs:sequence><xs:element name=\"b\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";
		XmlValidator validator = new XmlValidator();
		// b holds 1, which is a valid xs:int, so validation passes without an exception.
		validator.validate(new XmlReader().read("<a xmlns=\"urn:t\"><b>1</b></a>"), schemas(xsd));
		try {
			// "one" is not a valid xs:int, so the schema refuses it.
			validator.validate(new XmlReader().read("<a xmlns=\"urn:t\"><b>one</b></a>"), schemas(xsd));
			fail("an invalid document must be refused");
		} catch (XmlValidationException expected) {
		}
	}

	private static InputStream[] schemas(String xsd) throws Exception {
		// A fresh stream is built on each call, so the second validation is not given one that was
		// already read.
		return new InputStream[] { new ByteArrayInputStream(xsd.getBytes("UTF-8")) };
	}
}

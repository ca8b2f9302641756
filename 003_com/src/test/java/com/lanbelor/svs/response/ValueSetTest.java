/*
 * Builds ValueSet objects over DOM elements and checks what they report back. The conceptList
 * helper creates a namespace-aware document with one svs:ConceptList holding one svs:Concept per
 * code, and wraps it with its language. The tests add such lists, read attributes and lists back,
 * and rebuild a second ValueSet from the first one's element.
 */
package com.lanbelor.svs.response;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueSetTest {

	private static final String SVS = "urn:ihe:iti:svs:2008";

	/**
	 * Each call makes its own Document, so lists from separate calls belong to different
	 * documents, and the codes keep their order as child elements.
	 */
	private static ConceptList conceptList(String lang, String... codes) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element list = doc.createElementNS(SVS, "svs:ConceptList");
		for (String code : codes) {
			Element concept = doc.createElementNS(SVS, "svs:Concept");
			concept.setAttribute("code", code);
			list.appendChild(concept);
		}
		return new ConceptList(lang, list);
	}

	@Test
	public void buildReadBackAndWrap() throws Exception {
		ValueSet vs = new ValueSet("1.2.40.0.34.10.1", "1", "de-AT", "ELGA_Sprachen");
		vs.addConceptList(conceptList("de-AT", "de", "en"));
		vs.addConceptList(conceptList("en-US", "fr"));

		assertEquals("1.2.40.0.34.10.1", vs.getID());
		assertEquals("1", vs.getVersion());
		assertEquals("de-AT", vs.getLanguage());
		assertEquals("ELGA_Sprachen", vs.getDisplayName());
		List<ConceptList> lists = vs.getConceptList();
		assertEquals(2, lists.size());
		// Index 1 is the second list added, so the test also expects lists to keep the order they
		// were added in.
		assertEquals("en-US", lists.get(1).getElement().getAttribute("xml:lang"));
		assertEquals("fr", ((Element) lists.get(1).getElement().getFirstChild()).getAttribute("code"));

		// the same set read from its element, e.g. out of a parsed SVS response
		ValueSet read = new ValueSet(vs.getElement());
		assertEquals("ELGA_Sprachen", read.getDisplayName());
		assertEquals(2, read.getConceptList().size());
		assertEquals(2, read.getConceptList().get(0).getElement().getChildNodes().getLength());
	}

	@Test
	public void absentAttributesReadEmpty() throws Exception {
		// The test expects a null version and display name to read back as empty strings, and a
		// new set to have no concept lists.
		ValueSet vs = new ValueSet("1.2.3", null, null, null);
		assertEquals("", vs.getVersion());
		assertEquals("", vs.getDisplayName());
		assertEquals(0, vs.getConceptList().size());
	}
}

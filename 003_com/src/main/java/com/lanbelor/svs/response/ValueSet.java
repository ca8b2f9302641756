/*
 * Wraps one DOM element in the IHE SVS namespace "urn:ihe:iti:svs:2008" as a value set. The first
 * constructor builds a new document holding only that root element, and the second adopts an
 * element the caller already has. Concept lists are added by deep-copying another wrapper's
 * element into this element's document. They are read back by wrapping every matching descendant.
 * Every getter reads from whichever element is held at the moment, and setElement can replace that
 * element.
 */
package com.lanbelor.svs.response;

import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueSet extends ValueSetBase{
	
	private Element					xml_svs_node	= null;

	public ValueSet(String id, String version, String language,
			String displayName) throws DOMException,
			ParserConfigurationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactoryImpl.newInstance();
		DocumentBuilder db = null;
		db = dbf.newDocumentBuilder();

		// The qualified name "svs:ValueSet" binds the svs prefix to the SVS namespace on the root
		// element, and the null argument means no doctype is created.
		Document doc = db.getDOMImplementation().createDocument(
				"urn:ihe:iti:svs:2008", "svs:ValueSet", null);

		this.xml_svs_node = doc.getDocumentElement();

		// Each attribute is written only when its argument is non-null; per DOM, an attribute that
		// was skipped reads back as an empty string, not null.
		if (id != null) {
			xml_svs_node.setAttribute("id", id);
		}
		
		if (version != null) {
			xml_svs_node.setAttribute("version", version);
		}
		
		if (language != null) {
			// The non-namespace-aware setAttribute stores "xml:lang" under that literal name, and
			// getLanguage reads it back by the same name.
			xml_svs_node.setAttribute("xml:lang", language);
		}
		
		if (displayName != null) {
			xml_svs_node.setAttribute("displayName", displayName);
		}		
		
	}

	public ValueSet(Element element) {
		this.xml_svs_node = element;
	}

	public void setElement(Element element) {
		this.xml_svs_node = element;
	}

	public Element getElement() {
		return xml_svs_node;
	}

	public org.w3c.dom.Element addConceptList(ConceptList conceptList) {

		// A deep importNode is needed because the ConceptList element may belong to another
		// Document, and appending a foreign node directly would throw; later edits to that
		// ConceptList do not reach the copy.
		Node vs = xml_svs_node.getOwnerDocument().importNode(
				conceptList.getElement(), true);
		xml_svs_node.appendChild(vs);

		return xml_svs_node;
	}

	public List<ConceptList> getConceptList() {

		List<ConceptList> conceptLists = new ArrayList<ConceptList>();
		// The search covers all descendants, not only direct children, and returns new wrappers on
		// every call.
		NodeList nl = xml_svs_node.getElementsByTagNameNS(
				"urn:ihe:iti:svs:2008", "ConceptList");
		for (int i = 0; i < nl.getLength(); i++) {
			conceptLists.add(new ConceptList(null, (Element) nl.item(i)));
		}

		return conceptLists;

	}

	// get attributes
	public String getDisplayName() {
		return getAttribute("displayName");
	}

	public String getID() {
		return getAttribute("id");
	}

	public String getVersion() {
		return getAttribute("version");
	}

	public String getLanguage() {
		return getAttribute("xml:lang");
	}

	private String getAttribute(String name) {
		return xml_svs_node.getAttribute(name);
	}

}

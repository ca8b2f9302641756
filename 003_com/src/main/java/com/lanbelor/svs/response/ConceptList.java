package com.lanbelor.svs.response;

import org.w3c.dom.Element;

/**
 * Wraps one svs:ConceptList DOM element of a value set.
 */
public class ConceptList {

	private Element xml_concept_list = null;

	/**
	 * @param language xml:lang of the list, set on the element when not null
	 * @param element the svs:ConceptList element
	 */
	public ConceptList(String language, Element element) {
		this.xml_concept_list = element;
		if (language != null) {
			xml_concept_list.setAttribute("xml:lang", language);
		}
	}

	public Element getElement() {
		return xml_concept_list;
	}

}

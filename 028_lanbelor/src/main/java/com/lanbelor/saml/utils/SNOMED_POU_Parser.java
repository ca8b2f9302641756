package com.lanbelor.saml.utils;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Takes the purposes of use from the child elements of the given element
 */
public class SNOMED_POU_Parser {
	private LinkedList<Element> elements = new LinkedList<Element>();

	public SNOMED_POU_Parser(Element file) {
		if (file == null) {
			throw new IllegalStateException(
				"No file was passed to the SNOMED_POU. Is XUA++ correctly configured?");
		}
		NodeList nodes = file.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node item = nodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element)item);
			}
		}
	}

	/**
	 * Gets the purpose of use with the given name
	 * @param pou
	 * @return The purpose of use or null if it cannot be found
	 */
	public PoUObject getObjectForPoU(String pou) {
		for (Element element : elements) {
			String name = element.getAttribute("name");
			if (name.equals(pou)) {
				PoUObject result = new PoUObject();
				result.name = name;
				result.code = element.getAttribute("code");
				result.codeSystem = element.getAttribute("codeSystem");
				result.codeSystemName = element.getAttribute("codeSystemName");
				result.displayName = element.getAttribute("displayName");
				return result;
			}
		}
		return null;
	}
}

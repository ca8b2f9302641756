package com.lanbelor.saml.utils;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Takes the SNOMED roles from the child elements of the given element
 */
public class SNOMED_ROLES_Parser {
	/**
	 * Holds only the direct child elements of the given element; text, comment and other
	 * non-element nodes are dropped in the constructor.
	 */
	private Element file;
	private LinkedList<Element> elements = new LinkedList<Element>();
	private int size;

	public SNOMED_ROLES_Parser(Element file) {
		if (file == null) {
			// A null element is rejected with IllegalStateException, not IllegalArgumentException.
			throw new IllegalStateException(
				"No file was passed to the SNOMED_ROLES. Is XUA++ correctly configured?");
		}
		this.file = file;
		NodeList nodes = this.file.getChildNodes();
		size = nodes.getLength();
		
		for (int i = 0; i < size; i++) {
			Node item = nodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element)item);
			} 
		}
	}

	/**
	 * Gets a role object describing the role with the given name
	 * @param role
	 * @return The role or null if it cannot be found
	 */
	public RoleObject getObjectForRole(String role) {
		RoleObject result = new RoleObject();
		int listSize = elements.size();
		int matches = 0;
		// Every element is scanned; if several share the name, the last match's attributes
		// overwrite earlier ones. The counter only tells whether any matched.
		for (int i = 0; i < listSize; i++) {
			Element element = elements.get(i);
			String name = element.getAttribute("name");
			// A null role never matches, so the method returns null.
			if (name.equals(role)) {
				result.name = name;
				result.code = element.getAttribute("code");
				result.codeSystem = element.getAttribute("codeSystem");
				result.codeSystemName = element.getAttribute("codeSystemName");
				result.displayName = element.getAttribute("displayName");
				matches++;
			}
		}

		if (matches > 0) {
			return result;
		}
		return null;
	}

	/**
	 * Gets a role object describing the role with the given code
	 * @param codeToFind
	 * @return The role, with unset fields if it cannot be found
	 */
	public RoleObject getObjectForCode(String codeToFind) {
		RoleObject result = new RoleObject();
		int listSize = elements.size();
		for (int i = 0; i < listSize; i++) {
			Element element = elements.get(i);
			String code = element.getAttribute("code");
			if (code.equals(codeToFind)) {
				result.name = element.getAttribute("name");
				result.code = code;
				result.codeSystem = element.getAttribute("codeSystem");
				result.codeSystemName = element.getAttribute("codeSystemName");
				result.displayName = element.getAttribute("displayName");
			}
		}

		return result;		
	}

	/**
	 * Get the role object describing an AttributeValue element
	 * @param element
	 * @return The role object
	 */
	public static RoleObject getRoleObject(Element element) {
		RoleObject result = new RoleObject();
		result.name = element.getAttribute("name");
		result.code = element.getAttribute("code");
		result.codeSystem = element.getAttribute("codeSystem");
		result.codeSystemName = element.getAttribute("codeSystemName");
		result.displayName = element.getAttribute("displayName");

		return result;
	}
}

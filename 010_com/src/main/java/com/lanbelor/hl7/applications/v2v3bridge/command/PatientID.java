/*
 * Holds the five CX parts a patient identifier uses and converts them to and from the CX string,
 * keeping empty parts as null.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.parser.PipeParser;

/**
 * A patient identifier in the form of an HL7 v2 CX:
 * id^^^assigningAuthorityName&amp;root&amp;domainUniversalIdType^idType.
 */
public class PatientID {

	private String id;
	private String assigningAuthorityName;
	private String root;
	private String domainUniversalIdType;
	private String idType;

	/**
	 * E.g. 123^^^Name&1.2.3&ISO^PI gives id 123, authority Name, root 1.2.3, type ISO and idType
	 * PI; a string without a fourth component leaves all three authority parts null.
	 */
	public void fromHL7String(String cx) {
		String[] components = PipeParser.split(cx, "^");
		id = component(components, 0);
		String[] authority = PipeParser.split(components.length > 3 ? components[3] : "", "&");
		assigningAuthorityName = component(authority, 0);
		root = component(authority, 1);
		domainUniversalIdType = component(authority, 2);
		idType = component(components, 4);
	}

	public String toHL7String() {
		// Null parts print empty, so a PatientID with no values gives ^^^&&^.
		return text(id) + "^^^" + text(assigningAuthorityName) + "&" + text(root) + "&" + text(domainUniversalIdType) + "^" + text(idType);
	}

	private static String component(String[] values, int i) {
		// Missing and empty entries both read as null.
		return values.length > i && values[i] != null && values[i].length() > 0 ? values[i] : null;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAssigningAuthorityName() {
		return assigningAuthorityName;
	}

	public void setAssigningAuthorityName(String assigningAuthorityName) {
		this.assigningAuthorityName = assigningAuthorityName;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getDomainUniversalIdType() {
		return domainUniversalIdType;
	}

	public void setDomainUniversalIdType(String domainUniversalIdType) {
		this.domainUniversalIdType = domainUniversalIdType;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}
}

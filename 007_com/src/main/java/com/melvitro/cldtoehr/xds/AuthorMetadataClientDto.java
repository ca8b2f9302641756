/*
 * Serializable holder for one author: a person string and a list of institution strings, both
 * printed by toString.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XDS author: person (XCN) and institutions (XON).
 */
public class AuthorMetadataClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String person;
	/**
	 * Starts as an empty list; the setter stores the caller's list, or null, as given.
	 */
	private ArrayList<String> institution = new ArrayList<String>();

	public String getPerson() { return person; }
	public void setPerson(String person) { this.person = person; }
	public ArrayList<String> getInstitution() { return institution; }
	public void setInstitution(ArrayList<String> institution) { this.institution = institution; }

	public String toString() {
		return "AuthorMetadataClientDto [" + "person=" + person + ", " + "institution=" + institution + "]";
	}
}

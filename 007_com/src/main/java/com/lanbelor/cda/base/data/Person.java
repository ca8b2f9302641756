/*
 * Serializable holder of one identifier, one given name and one family name, set once in the
 * constructor and only read afterwards.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * A person named in a CDA header (guardian, participant, information recipient).
 */
public class Person implements Serializable {
	private static final long serialVersionUID = 1L;
	private Identifier objId;
	private String strGivenName;
	private String strFamilyName;

	public Person(Identifier objId, String strGivenName, String strFamilyName) {
		this.objId = objId;
		this.strGivenName = strGivenName;
		this.strFamilyName = strFamilyName;
	}

	public Identifier getId() { return this.objId; }
	public String getGivenName() { return this.strGivenName; }
	public String getFamilyName() { return this.strFamilyName; }

	@Override
	public String toString() {
		// String concatenation prints a null part as null, so a person without identifier ends in
		// "(null)".
		return this.strGivenName + " " + this.strFamilyName + " (" + this.objId + ")";
	}
}

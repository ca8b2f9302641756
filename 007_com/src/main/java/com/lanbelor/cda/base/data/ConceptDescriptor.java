/*
 * Holds a code with its display name, code system and code system name, with no setters. The CDA
 * builder writes these as attributes and leaves out the null ones.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * A coded value (HL7 v3 CD): code, display name, code system and its name.
 */
public class ConceptDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String strCode;
	private String strDisplayName;
	private String strCodeSystem;
	private String strCodeSystemName;

	public ConceptDescriptor(String strCode, String strDisplayName, String strCodeSystem, String strCodeSystemName) {
		this.strCode = strCode;
		this.strDisplayName = strDisplayName;
		this.strCodeSystem = strCodeSystem;
		this.strCodeSystemName = strCodeSystemName;
	}

	public String getCode() { return this.strCode; }
	public String getDisplayName() { return this.strDisplayName; }
	public String getCodeSystem() { return this.strCodeSystem; }
	public String getCodeSystemName() { return this.strCodeSystemName; }

	@Override
	public String toString() {
		// Joins code, display name and system with ^, leaving out the system name; null parts
		// print as null, e.g. A^null^S.
		return this.strCode + "^" + this.strDisplayName + "^" + this.strCodeSystem;
	}
}

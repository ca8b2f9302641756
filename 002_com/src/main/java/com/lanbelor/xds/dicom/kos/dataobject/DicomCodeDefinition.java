/*
 * Holds the four parts of one coded concept, set once in the constructor and read through getters;
 * each part is stored exactly as passed, null included.
 */
package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * A coded concept: coding scheme designator and version, code value, code meaning.
 */
public class DicomCodeDefinition {

	private final String schemeDesignator, schemeVersion, value, meaning;

	public DicomCodeDefinition(String schemeDesignator, String schemeVersion, String value, String meaning) {
		this.schemeDesignator = schemeDesignator;
		this.schemeVersion = schemeVersion;
		this.value = value;
		this.meaning = meaning;
	}

	public String getSchemeDesignator() { return schemeDesignator; }
	public String getSchemeVersion() { return schemeVersion; }
	public String getValue() { return value; }
	public String getMeaning() { return meaning; }
}

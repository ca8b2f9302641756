/*
 * Mutable holder for a subject's name, a format and two name qualifiers kept as URIs, and an
 * SP-provided id; each field is set and read through plain accessors that check nothing.
 */
package com.lanbelor.saml.assertion.builders.nameid;

import java.net.URI;

public class Subject {

	/**
	 * Every field stays null until its setter is called.
	 */
	private String spProvidedID;
	private URI format;
	private URI spSubjectNameQualifier;
	private URI subjectNameQualifier;
	private String subjectName;

	//SubjectName
	public String getSubjectName() {
		return this.subjectName;
	}

	public void setSubjectName(final String subjectName) {
		this.subjectName = subjectName;
	}

	//SubjectNameQualifier
	public URI getSubjectNameQualifier() {
		return this.subjectNameQualifier;
	}

	public void setSubjectNameQualifier(final URI subjectNameQualifier) {
		this.subjectNameQualifier = subjectNameQualifier;
	}

	// SPSubjectQualifier
	public URI getSPSubjectNameQualifier() {
		return this.spSubjectNameQualifier;
	}

	public void setSPSubjectNameQualifier(final URI spSubjectNameQualifier) {
		this.spSubjectNameQualifier = spSubjectNameQualifier;
	}

	// Format
	public URI getFormat() {
		return this.format;
	}

	public void setFormat(final URI subjectFormat) {
		this.format = subjectFormat;
	}

	// SPProvidedID
	public String getSPProvidedID() {
		return this.spProvidedID;
	}

	public void setSPProvidedID(final String subjectSPProvidedID) {
		this.spProvidedID = subjectSPProvidedID;
	}

	/**
	 * Takes no argument and changes no state; it always returns false.
	 */
	public boolean setUseRemoteResolver() {
		return false;
	}

}

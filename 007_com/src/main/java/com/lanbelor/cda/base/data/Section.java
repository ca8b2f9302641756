package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * A section of a structured CDA body: code, title and narrative text.
 */
public class Section implements Serializable {
	private static final long serialVersionUID = 1L;
	private ConceptDescriptor objCode;
	private String strTitle;
	private String strText;

	public Section(ConceptDescriptor objCode, String strTitle, String strText) {
		this.objCode = objCode;
		this.strTitle = strTitle;
		this.strText = strText;
	}

	public ConceptDescriptor getCode() { return this.objCode; }
	public String getTitle() { return this.strTitle; }
	public String getText() { return this.strText; }
}

/*
 * Serializable bean tying one submission set to the list of document entries submitted with it.
 * The document list starts empty, so entries can be added through getDocuments() directly.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XDS submission of a document source: its submission set and document entries.
 */
public class SourceSubmissionClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private SubmissionSetClientDto submissionSet;
	private ArrayList<DocumentClientDto> documents = new ArrayList<DocumentClientDto>();

	public SubmissionSetClientDto getSubmissionSet() { return submissionSet; }
	public void setSubmissionSet(SubmissionSetClientDto submissionSet) { this.submissionSet = submissionSet; }
	public ArrayList<DocumentClientDto> getDocuments() { return documents; }
	public void setDocuments(ArrayList<DocumentClientDto> documents) { this.documents = documents; }

	public String toString() {
		// Only the document list is printed; the submission set is left out of this text.
		return "SourceSubmissionClientDto [" + "documents=" + documents + "]";
	}
}

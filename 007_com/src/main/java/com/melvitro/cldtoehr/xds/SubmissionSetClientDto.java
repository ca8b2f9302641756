/*
 * Serializable bean for the submission-set part of an XDS submission: patient id, name,
 * description, authors, one content-type code, intended recipients and the submission time. The
 * two list fields start empty, so callers can add to them through their getters. Every other field
 * stays null until it is set. No value is checked or copied, and the submission time is held as a
 * plain String with no format enforced here. toString nests the toString of each contained DTO, so
 * one call prints the whole tree.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XDS submission set.
 */
public class SubmissionSetClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String patientId;
	private String name;
	private String description;
	/**
	 * May hold several authors and starts empty.
	 */
	private ArrayList<AuthorMetadataClientDto> author = new ArrayList<AuthorMetadataClientDto>();
	/**
	 * A single coded value; unlike the authors and recipients, it is not a list.
	 */
	private IHEClassificationClientDto contentTypeCode;
	private ArrayList<IntendedRecipientClientDto> intendedRecipient = new ArrayList<IntendedRecipientClientDto>();
	private String submissionTime;

	public String getPatientId() { return patientId; }
	public void setPatientId(String patientId) { this.patientId = patientId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public ArrayList<AuthorMetadataClientDto> getAuthor() { return author; }
	public void setAuthor(ArrayList<AuthorMetadataClientDto> author) { this.author = author; }
	public IHEClassificationClientDto getContentTypeCode() { return contentTypeCode; }
	public void setContentTypeCode(IHEClassificationClientDto contentTypeCode) { this.contentTypeCode = contentTypeCode; }
	public ArrayList<IntendedRecipientClientDto> getIntendedRecipient() { return intendedRecipient; }
	public void setIntendedRecipient(ArrayList<IntendedRecipientClientDto> intendedRecipient) { this.intendedRecipient = intendedRecipient; }
	public String getSubmissionTime() { return submissionTime; }
	public void setSubmissionTime(String submissionTime) { this.submissionTime = submissionTime; }

	public String toString() {
		return "SubmissionSetClientDto [" + "patientId=" + patientId + ", " + "name=" + name + ", " + "description=" + description + ", " + "author=" + author + ", " + "contentTypeCode=" + contentTypeCode + ", " + "intendedRecipient=" + intendedRecipient + ", " + "submissionTime=" + submissionTime + "]";
	}
}

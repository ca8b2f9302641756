/*
 * Mutable bean for the metadata of one submission set, including authors, intended recipients and
 * an optional reference to an existing set. Its Calendar time setter reuses
 * DocumentMetadata.toDTM, so a Calendar becomes 14-character UTC text. createUniqueID only returns
 * a new OID for the caller to store.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.util.OIDFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Metadata of an XDS submission set (RegistryPackage). The submission set reference ID names
 * an existing submission set (its entryUUID) the new submission is added to by reference.
 */
public class SubmissionSetMetadata
{
	private String uuid = null;
	private String uniqueID = null;
	private String patientID = null;
	private String sourceID = null;
	private String name = null;
	private String description = null;
	/**
	 * Text form; the String overload stores it without any format check.
	 */
	private String submissionTime = null;
	private IHEClassification contentTypeCode = null;
	/**
	 * Starts as an empty list, whereas intendedRecipients starts null and stays null until set.
	 */
	private List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
	private List<IntendedRecipient> intendedRecipients = null;
	private String submissionSetReferenceID = null;

	/**
	 * Returns a fresh OID on each call without assigning it to uniqueID.
	 */
	public String createUniqueID()
	{
		return OIDFactory.getInstance().newOID();
	}

	public String getUUID() { return uuid; }
	public void setUUID(String uuid) { this.uuid = uuid; }
	public String getUniqueID() { return uniqueID; }
	public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }
	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public String getSourceID() { return sourceID; }
	public void setSourceID(String sourceID) { this.sourceID = sourceID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getSubmissionTime() { return submissionTime; }
	public void setSubmissionTime(String submissionTime) { this.submissionTime = submissionTime; }
	/**
	 * A null Calendar clears the time; a bare null literal is ambiguous with the String overload
	 * and needs a cast.
	 */
	public void setSubmissionTime(Calendar submissionTime) { this.submissionTime = DocumentMetadata.toDTM(submissionTime); }
	public IHEClassification getContentTypeCode() { return contentTypeCode; }
	public void setContentTypeCode(IHEClassification code) { this.contentTypeCode = code; }
	public List<AuthorMetadata> getAuthor() { return author; }
	public void setAuthor(List<AuthorMetadata> author) { this.author = author; }
	public List<IntendedRecipient> getIntendedRecipients() { return intendedRecipients; }
	public void setIntendedRecipients(List<IntendedRecipient> recipients) { this.intendedRecipients = recipients; }
	public String getSubmissionSetReferenceID() { return submissionSetReferenceID; }
	public void setSubmissionSetReferenceID(String id) { this.submissionSetReferenceID = id; }
}

/*
 * Serializable carrier for one document entry. Identifiers, times and some codes are plain
 * strings, coded fields are IHEClassificationClientDto values, multi-valued fields are lists, and
 * the document content sits in bytes. Getters return the stored objects and setters store what
 * they receive, so lists and the byte array are shared with the caller. toString prints every
 * field except bytes, submissionSet and parentDocument, so a chain of parent documents is never
 * printed.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XDS document entry and the document's bytes.
 */
public class DocumentClientDto implements Serializable {

	/**
	 * A fixed value, so deserialization does not rely on the hash Java would otherwise compute
	 * from the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Read and written through getUUID and setUUID; toString labels it uUID.
	 */
	private String uUID;
	private String uniqueId;
	/**
	 * Kept as text; nothing here parses or checks its format.
	 */
	private String creationTime;
	/**
	 * Left out of toString; the array is stored and returned without copying.
	 */
	private byte[] bytes;
	private String name;
	private String description;
	/**
	 * The list fields start empty, but a setter given null leaves them null.
	 */
	private ArrayList<AuthorMetadataClientDto> author = new ArrayList<AuthorMetadataClientDto>();
	private String languageCode;
	private String legalAuthenticator;
	private IHEClassificationClientDto typeCode;
	private ArrayList<IHEClassificationClientDto> confidentialityCode = new ArrayList<IHEClassificationClientDto>();
	private String mimeType;
	private IHEClassificationClientDto practiceSettingCode;
	private IHEClassificationClientDto healthcareFacilityCode;
	private IHEClassificationClientDto formatCode;
	private IHEClassificationClientDto classCode;
	private ArrayList<IHEClassificationClientDto> eventCode = new ArrayList<IHEClassificationClientDto>();
	/**
	 * The start and stop times are plain strings; nothing here checks that they are ordered.
	 */
	private String serviceStartTime;
	private String serviceStopTime;
	private ArrayList<String> referenceIdList = new ArrayList<String>();
	/**
	 * Left out of toString.
	 */
	private SubmissionSetClientDto submissionSet;
	/**
	 * The id and the parentDocument object are set independently, and neither setter updates the
	 * other.
	 */
	private String parentDocumentId;
	private DocumentClientDto parentDocument;
	/**
	 * Stored as given, with no check against any fixed set of values.
	 */
	private String parentDocumentRelationShip;

	public String getUUID() { return uUID; }
	public void setUUID(String uUID) { this.uUID = uUID; }
	public String getUniqueId() { return uniqueId; }
	public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
	public String getCreationTime() { return creationTime; }
	public void setCreationTime(String creationTime) { this.creationTime = creationTime; }
	/**
	 * Returns the internal array, so changes to it change this object.
	 */
	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] bytes) { this.bytes = bytes; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public ArrayList<AuthorMetadataClientDto> getAuthor() { return author; }
	public void setAuthor(ArrayList<AuthorMetadataClientDto> author) { this.author = author; }
	public String getLanguageCode() { return languageCode; }
	public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
	public String getLegalAuthenticator() { return legalAuthenticator; }
	public void setLegalAuthenticator(String legalAuthenticator) { this.legalAuthenticator = legalAuthenticator; }
	public IHEClassificationClientDto getTypeCode() { return typeCode; }
	public void setTypeCode(IHEClassificationClientDto typeCode) { this.typeCode = typeCode; }
	public ArrayList<IHEClassificationClientDto> getConfidentialityCode() { return confidentialityCode; }
	public void setConfidentialityCode(ArrayList<IHEClassificationClientDto> confidentialityCode) { this.confidentialityCode = confidentialityCode; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public IHEClassificationClientDto getPracticeSettingCode() { return practiceSettingCode; }
	public void setPracticeSettingCode(IHEClassificationClientDto practiceSettingCode) { this.practiceSettingCode = practiceSettingCode; }
	public IHEClassificationClientDto getHealthcareFacilityCode() { return healthcareFacilityCode; }
	public void setHealthcareFacilityCode(IHEClassificationClientDto healthcareFacilityCode) { this.healthcareFacilityCode = healthcareFacilityCode; }
	public IHEClassificationClientDto getFormatCode() { return formatCode; }
	public void setFormatCode(IHEClassificationClientDto formatCode) { this.formatCode = formatCode; }
	public IHEClassificationClientDto getClassCode() { return classCode; }
	public void setClassCode(IHEClassificationClientDto classCode) { this.classCode = classCode; }
	public ArrayList<IHEClassificationClientDto> getEventCode() { return eventCode; }
	public void setEventCode(ArrayList<IHEClassificationClientDto> eventCode) { this.eventCode = eventCode; }
	public String getServiceStartTime() { return serviceStartTime; }
	public void setServiceStartTime(String serviceStartTime) { this.serviceStartTime = serviceStartTime; }
	public String getServiceStopTime() { return serviceStopTime; }
	public void setServiceStopTime(String serviceStopTime) { this.serviceStopTime = serviceStopTime; }
	public ArrayList<String> getReferenceIdList() { return referenceIdList; }
	public void setReferenceIdList(ArrayList<String> referenceIdList) { this.referenceIdList = referenceIdList; }
	public SubmissionSetClientDto getSubmissionSet() { return submissionSet; }
	public void setSubmissionSet(SubmissionSetClientDto submissionSet) { this.submissionSet = submissionSet; }
	public String getParentDocumentId() { return parentDocumentId; }
	public void setParentDocumentId(String parentDocumentId) { this.parentDocumentId = parentDocumentId; }
	public DocumentClientDto getParentDocument() { return parentDocument; }
	public void setParentDocument(DocumentClientDto parentDocument) { this.parentDocument = parentDocument; }
	public String getParentDocumentRelationShip() { return parentDocumentRelationShip; }
	public void setParentDocumentRelationShip(String parentDocumentRelationShip) { this.parentDocumentRelationShip = parentDocumentRelationShip; }

	/**
	 * Prints the list fields through their own toString, which for authors is
	 * AuthorMetadataClientDto.toString.
	 */
	public String toString() {
		return "DocumentClientDto [" + "uUID=" + uUID + ", " + "uniqueId=" + uniqueId + ", " + "creationTime=" + creationTime + ", " + "name=" + name + ", " + "description=" + description + ", " + "author=" + author + ", " + "languageCode=" + languageCode + ", " + "legalAuthenticator=" + legalAuthenticator + ", " + "typeCode=" + typeCode + ", " + "confidentialityCode=" + confidentialityCode + ", " + "mimeType=" + mimeType + ", " + "practiceSettingCode=" + practiceSettingCode + ", " + "healthcareFacilityCode=" + healthcareFacilityCode + ", " + "formatCode=" + formatCode + ", " + "classCode=" + classCode + ", " + "eventCode=" + eventCode + ", " + "serviceStartTime=" + serviceStartTime + ", " + "serviceStopTime=" + serviceStopTime + ", " + "referenceIdList=" + referenceIdList + ", " + "parentDocumentId=" + parentDocumentId + ", " + "parentDocumentRelationShip=" + parentDocumentRelationShip + "]";
	}
}

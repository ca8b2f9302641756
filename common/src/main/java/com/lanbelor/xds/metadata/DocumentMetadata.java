/*
 * Mutable bean carrying one document entry's metadata, filled by callers or parsers and read back
 * through getters. Times are stored as text, and the Calendar overloads convert through toDTM,
 * which SubmissionSetMetadata also uses. Codes, authors and custom slots start as empty lists,
 * while source patient info and reference IDs start null. createUniqueID only produces an OID and
 * never stores it.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.util.OIDFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Metadata of one XDS document entry (ExtrinsicObject). Times are kept as HL7 DTM text
 * (yyyyMMddHHmmss, UTC); a Calendar is converted on set.
 */
public class DocumentMetadata
{
	/**
	 * Registry entry ID, separate from uniqueID; SourceDocument falls back to it when no document
	 * ID was set.
	 */
	private String uuid = null;
	private String uniqueID = null;
	private String patientID = null;
	private String name = null;
	private String description = null;
	private String languageCode = null;
	private MimeType mimeType = null;
	private IHEClassification classCode = null;
	private IHEClassification formatCode = null;
	private IHEClassification healthcareFacilityCode = null;
	private IHEClassification practiceSettingCode = null;
	private IHEClassification typeCode = null;
	/**
	 * Starts empty so addConfidentialityCode works on a fresh object; setConfidentialityCode
	 * replaces the list, and passing null there makes the next add throw NullPointerException.
	 */
	private List<IHEClassification> confidentialityCode = new ArrayList<IHEClassification>();
	private List<IHEClassification> eventCode = new ArrayList<IHEClassification>();
	/**
	 * The String setters store whatever text they get without a format check; only the Calendar
	 * setters guarantee the UTC form.
	 */
	private String creationTime = null;
	private String serviceStartTime = null;
	private String serviceStopTime = null;
	private String sourceRecordTargetID = null;
	/**
	 * Null until set, unlike the code and author lists, so readers must treat null as having no
	 * sourcePatientInfo lines.
	 */
	private List<String> sourceRecordTargetInfo = null;
	private String parentDocumentID = null;
	private String parentDocumentRelationship = null;
	private List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
	private String legalAuthenticator = null;
	private List<String> referenceIdList = null;
	/**
	 * Each entry is a two-element {name, value} array from addCustomSlot; insertion order is kept
	 * and the same name may appear more than once.
	 */
	private List<String[]> customSlots = new ArrayList<String[]>();
	/**
	 * Hash and size stay as text, the form the registry slots carry, so no number parsing happens
	 * here.
	 */
	private String hash = null;
	private String size = null;
	private String repositoryUniqueID = null;
	private String status = null;

	/**
	 * @return a new document unique ID (an OID)
	 */
	public String createUniqueID()
	{
		// Each call asks the OIDFactory instance for a fresh OID and returns it without assigning
		// it; call setUniqueID with the result to keep it.
		return OIDFactory.getInstance().newOID();
	}

	/**
	 * @return the calendar's time as HL7 DTM text in UTC, null for null
	 */
	public static String toDTM(Calendar calendar)
	{
		// A null calendar gives null, which lets the Calendar setters clear a time.
		if (calendar == null)
			return null;
		// Copying only the instant into a new UTC calendar leaves the caller's calendar and its
		// time zone untouched.
		Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(calendar.getTimeInMillis());
		// Four-digit year, then two digits each for month, day, hour, minute and second, gives 14
		// characters, and milliseconds are dropped. Example: 14:05:09.750 in a zone two hours
		// ahead of UTC ends in 120509.
		return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", utc);
	}

	public String getUUID() { return uuid; }
	public void setUUID(String uuid) { this.uuid = uuid; }
	public String getUniqueID() { return uniqueID; }
	public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }
	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLanguageCode() { return languageCode; }
	public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
	public MimeType getMimeType() { return mimeType; }
	public void setMimeType(MimeType mimeType) { this.mimeType = mimeType; }
	public IHEClassification getClassCode() { return classCode; }
	public void setClassCode(IHEClassification classCode) { this.classCode = classCode; }
	public IHEClassification getFormatCode() { return formatCode; }
	public void setFormatCode(IHEClassification formatCode) { this.formatCode = formatCode; }
	public IHEClassification getHealthcareFacilityCode() { return healthcareFacilityCode; }
	public void setHealthcareFacilityCode(IHEClassification code) { this.healthcareFacilityCode = code; }
	public IHEClassification getPracticeSettingCode() { return practiceSettingCode; }
	public void setPracticeSettingCode(IHEClassification code) { this.practiceSettingCode = code; }
	public IHEClassification getTypeCode() { return typeCode; }
	public void setTypeCode(IHEClassification typeCode) { this.typeCode = typeCode; }
	public List<IHEClassification> getConfidentialityCode() { return confidentialityCode; }
	public void setConfidentialityCode(List<IHEClassification> codes) { this.confidentialityCode = codes; }
	/**
	 * Appends to the current list, so after setConfidentialityCode the caller's own list is
	 * changed too.
	 */
	public void addConfidentialityCode(IHEClassification code) { this.confidentialityCode.add(code); }
	public List<IHEClassification> getEventCode() { return eventCode; }
	public void setEventCode(List<IHEClassification> codes) { this.eventCode = codes; }
	public String getCreationTime() { return creationTime; }
	public void setCreationTime(String creationTime) { this.creationTime = creationTime; }
	/**
	 * A bare null literal is ambiguous between this and the String overload and won't compile;
	 * cast it to choose one.
	 */
	public void setCreationTime(Calendar creationTime) { this.creationTime = toDTM(creationTime); }
	public String getServiceStartTime() { return serviceStartTime; }
	public void setServiceStartTime(String time) { this.serviceStartTime = time; }
	public void setServiceStartTime(Calendar time) { this.serviceStartTime = toDTM(time); }
	public String getServiceStopTime() { return serviceStopTime; }
	public void setServiceStopTime(String time) { this.serviceStopTime = time; }
	public void setServiceStopTime(Calendar time) { this.serviceStopTime = toDTM(time); }
	public String getSourceRecordTargetID() { return sourceRecordTargetID; }
	public void setSourceRecordTargetID(String id) { this.sourceRecordTargetID = id; }
	/** sourcePatientInfo lines, e.g. "PID-5|Doe^John" */
	public List<String> getSourceRecordTargetInfo() { return sourceRecordTargetInfo; }
	public void setSourceRecordTargetInfo(List<String> info) { this.sourceRecordTargetInfo = info; }
	public String getParentDocumentID() { return parentDocumentID; }
	public void setParentDocumentID(String id) { this.parentDocumentID = id; }
	/** RPLC, APND, XFRM, XFRM_RPLC or signs */
	public String getParentDocumentRelationship() { return parentDocumentRelationship; }
	public void setParentDocumentRelationship(String relationship) { this.parentDocumentRelationship = relationship; }
	public List<AuthorMetadata> getAuthor() { return author; }
	/**
	 * Replaces the list reference without copying; passing null makes getAuthor return null.
	 */
	public void setAuthor(List<AuthorMetadata> author) { this.author = author; }
	public String getLegalAuthenticator() { return legalAuthenticator; }
	public void setLegalAuthenticator(String legalAuthenticator) { this.legalAuthenticator = legalAuthenticator; }
	public List<String> getReferenceIdList() { return referenceIdList; }
	public void setReferenceIdList(List<String> referenceIdList) { this.referenceIdList = referenceIdList; }
	/** further slots of the entry, each {name, value} */
	public List<String[]> getCustomSlots() { return customSlots; }
	public void addCustomSlot(String name, String value) { this.customSlots.add(new String[]{name, value}); }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }
	public String getRepositoryUniqueID() { return repositoryUniqueID; }
	public void setRepositoryUniqueID(String id) { this.repositoryUniqueID = id; }
	/** availability status as the registry reports it */
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}

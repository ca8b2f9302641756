/*
 * Constants that ResultParser compares with ebRIM attribute values: status values, object type
 * IDs, and the classification and external identifier scheme IDs of each object kind. Every member
 * is public static final, and the class holds no state or behavior.
 */
package com.lanbelor.xds.metadata;

/**
 * ebRIM 3.0 and XDS identifiers (UUIDs of classification schemes and nodes, status values).
 */
public class Identifier
{
	public static final String Status_Approved = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	public static final String Status_Deprecated = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	/** every status a stored query may ask for */
	public static final String[] Status_All = {Status_Approved, Status_Deprecated};

	/**
	 * ResultParser.parseObjects compares a RegistryPackage's objectType or classificationNode with
	 * SubmissionSet and Folder to sort it.
	 */
	public static final String DocumentEntry = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
	public static final String OnDemandDocumentEntry = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";
	public static final String SubmissionSet = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	public static final String Folder = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";

	/**
	 * patientId and uniqueId are matched against ExternalIdentifier identificationScheme values;
	 * the other DocumentEntry schemes are matched against Classification classificationScheme
	 * values.
	 */
	public static final String DocumentEntry_patientId = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	public static final String DocumentEntry_uniqueId = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	public static final String DocumentEntry_classCode = "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a";
	public static final String DocumentEntry_confidentialityCode = "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f";
	public static final String DocumentEntry_eventCodeList = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
	public static final String DocumentEntry_formatCode = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	public static final String DocumentEntry_healthcareFacilityTypeCode = "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1";
	public static final String DocumentEntry_practiceSettingCode = "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead";
	public static final String DocumentEntry_typeCode = "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983";
	public static final String DocumentEntry_author = "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d";

	/**
	 * Same split for submission sets: patientId, uniqueId and sourceId are external identifier
	 * schemes, while contentTypeCode and author are classification schemes.
	 */
	public static final String SubmissionSet_patientId = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
	public static final String SubmissionSet_uniqueId = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	public static final String SubmissionSet_sourceId = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
	public static final String SubmissionSet_contentTypeCode = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
	public static final String SubmissionSet_author = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";

	/**
	 * Folder patientId and uniqueId are external identifier schemes; codeList is a classification
	 * scheme whose every match becomes a code.
	 */
	public static final String Folder_patientId = "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
	public static final String Folder_uniqueId = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";
	public static final String Folder_codeList = "urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5";
}

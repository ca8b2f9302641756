package com.lanbelor.audit;

/**
 * An object an audited event acts on (DICOM PS3.15 A.5 ParticipantObjectIdentification): its id,
 * name or query, and up to two details, each a type and a value.
 */
public class ParticipantObject {

	protected String id;
	protected String name;
	protected String query;
	protected String detailType;
	protected byte[] detailValue;
	protected String detailType2;
	protected byte[] detailValue2;

	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue) {
		this(id, name, query, detailType, detailValue, null, null);
	}

	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue,
			String detailType2, byte[] detailValue2) {
		this.id = id;
		this.name = name;
		this.query = query;
		this.detailType = detailType;
		this.detailValue = detailValue;
		this.detailType2 = detailType2;
		this.detailValue2 = detailValue2;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public String getDetailType() {
		return detailType;
	}

	public byte[] getDetailValue() {
		return detailValue;
	}

	public String getDetailType2() {
		return detailType2;
	}

	public byte[] getDetailValue2() {
		return detailValue2;
	}
}

/*
 * Extends the library participant object with setters that write its inherited id, name and second
 * detail fields after construction.
 */
package com.melvitro.log.base;

/**
 * An object of an audited event, whose id, name and second detail may change.
 */
public class ParticipantObject extends com.lanbelor.audit.ParticipantObject {

	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue) {
		super(id, name, query, detailType, detailValue);
	}

	/**
	 * Adds a second detail type and value next to the first.
	 */
	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue,
			String detailType2, byte[] detailValue2) {
		super(id, name, query, detailType, detailValue, detailType2, detailValue2);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDetailType2(String detailType2) {
		this.detailType2 = detailType2;
	}

	public void setDetailValue2(byte[] detailValue2) {
		this.detailValue2 = detailValue2;
	}

	/**
	 * Returns this object, not a copy, so AuditMessage2.add gives the library this very instance.
	 */
	public com.lanbelor.audit.ParticipantObject toNewParticipantObject() {
		return this;
	}
}

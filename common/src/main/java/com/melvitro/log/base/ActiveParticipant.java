/*
 * Extends the library participant with id and name getters under shorter names, and with setters
 * that write the inherited fields directly.
 */
package com.melvitro.log.base;

/**
 * A participant of an audited event, whose alternative id (a process or thread id) and network
 * access point may change.
 */
public class ActiveParticipant extends com.lanbelor.audit.ActiveParticipant {

	public ActiveParticipant(String id, String name) {
		super(id, name);
	}

	public ActiveParticipant(String id, String name, String alternativeId) {
		super(id, name, alternativeId);
	}

	/**
	 * The fullest form; the shorter constructors leave the remaining values to the base class.
	 */
	public ActiveParticipant(String id, String name, String alternativeId, String networkAccessPointId,
			String networkAccessPointType) {
		super(id, name, alternativeId, networkAccessPointId, networkAccessPointType);
	}

	/**
	 * Same value as getUserId; getName likewise maps to getUserName.
	 */
	public String getId() {
		return getUserId();
	}

	public String getName() {
		return getUserName();
	}

	public void setAlternativeId(String alternativeId) {
		this.alternativeUserId = alternativeId;
	}

	public void setNetworkAccessPointId(String networkAccessPointId) {
		this.networkAccessPointId = networkAccessPointId;
	}

	public void setNetworkAccessPointType(String networkAccessPointType) {
		this.networkAccessPointTypeCode = networkAccessPointType;
	}

	/**
	 * Returns this object, not a new one, so AuditMessage2.add hands the library this very
	 * instance.
	 */
	public com.lanbelor.audit.ActiveParticipant toNewActiveParticipant() {
		return this;
	}
}

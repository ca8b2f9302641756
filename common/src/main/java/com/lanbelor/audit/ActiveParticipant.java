package com.lanbelor.audit;

/**
 * A user, process or node taking part in an audited event (DICOM PS3.15 A.5 ActiveParticipant).
 * The network access point type is "1" for a machine name and "2" for an IP address.
 */
public class ActiveParticipant {

	protected String userId;
	protected String userName;
	protected String alternativeUserId;
	protected String networkAccessPointId;
	protected String networkAccessPointTypeCode;

	public ActiveParticipant(String userId, String userName) {
		this(userId, userName, null, null, null);
	}

	public ActiveParticipant(String userId, String userName, String alternativeUserId) {
		this(userId, userName, alternativeUserId, null, null);
	}

	public ActiveParticipant(String userId, String userName, String alternativeUserId,
			String networkAccessPointId, String networkAccessPointTypeCode) {
		this.userId = userId;
		this.userName = userName;
		this.alternativeUserId = alternativeUserId;
		this.networkAccessPointId = networkAccessPointId;
		this.networkAccessPointTypeCode = networkAccessPointTypeCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAlternativeUserId() {
		return alternativeUserId;
	}

	public String getNetworkAccessPointId() {
		return networkAccessPointId;
	}

	public String getNetworkAccessPointTypeCode() {
		return networkAccessPointTypeCode;
	}
}

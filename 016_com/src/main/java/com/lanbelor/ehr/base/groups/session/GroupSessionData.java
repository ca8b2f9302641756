package com.lanbelor.ehr.base.groups.session;

import java.io.Serializable;

/**
 * The session that a message between the members is about.
 */
public class GroupSessionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sessionId;

	public GroupSessionData(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String toString() {
		return "GroupSessionData [sessionId=" + sessionId + "]";
	}
}

package com.lanbelor.audit.dicomsupp95.security;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * User Authentication (DICOM PS3.15 A.5.3.14, IHE ITI-2): a user logged in or out at a node.
 */
public class UserAuthenticatedAudit extends AuditMessage {

	private UserAuthenticatedAudit(int outcome, boolean login) {
		super(dcm("110114", "User Authentication"), "E", outcome, login ? dcm("110122", "Login") : dcm("110123", "Logout"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, UserAuthenticatedAudit> {

		public Builder(int outcome, ActiveParticipant node, boolean login) {
			super(new UserAuthenticatedAudit(outcome, login));
			message.addParticipant(node, false, null);
		}
	}
}

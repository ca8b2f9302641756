/*
 * Builds Audit Log Used audits with the Read action code "R": the accessing user is added when the
 * builder is made, and the log itself through setAuditLogUri.
 */
package com.lanbelor.audit.dicomsupp95.security;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;
import com.lanbelor.audit.ParticipantObject;

/**
 * Audit Log Used (DICOM PS3.15 A.5.3.2): a user or process read the audit log.
 */
public class AuditLogUsed extends AuditMessage {

	private AuditLogUsed(int outcome) {
		super(dcm("110101", "Audit Log Used"), "R", outcome, null);
	}

	public static class Builder extends AuditMessage.Builder<Builder, AuditLogUsed> {

		public Builder(int outcome, ActiveParticipant accessingUser) {
			super(new AuditLogUsed(outcome));
			message.addParticipant(accessingUser, true, null);
		}

		public Builder setAuditLogUri(String uri) {
			// The URI becomes the object id under a fixed name, with no query and no details; each
			// call adds another object.
			message.addObject(new ParticipantObject(uri, "Security Audit Log", null, null, null),
					SYSTEM_OBJECT, ROLE_SECURITY_RESOURCE, URI);
			return this;
		}
	}
}

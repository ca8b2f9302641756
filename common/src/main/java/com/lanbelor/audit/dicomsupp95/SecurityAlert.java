/*
 * Builds Security Alert audits with the Execute action code and the caller's alert type as the
 * event type. The reporting person is added when the builder is made; the performing person and
 * the alert subject are optional.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.transition.CodedValueType;

/**
 * Security Alert (DICOM PS3.15 A.5.3.11): the alert type, the reporting and the performing person
 * and the subject of the alert.
 */
public class SecurityAlert extends AuditMessage {

	/**
	 * Alert types to pass as alertType; any other CodedValueType is accepted too.
	 */
	public static final CodedValueType NODE_AUTHENTICATION = dcm("110126", "Node Authentication");
	public static final CodedValueType AUDIT_RECORDING_STOPPED = dcm("110133", "Audit Recording Stopped");
	public static final CodedValueType AUDIT_RECORDING_STARTED = dcm("110134", "Audit Recording Started");

	private SecurityAlert(int outcome, CodedValueType alertType) {
		super(dcm("110113", "Security Alert"), "E", outcome, alertType);
	}

	public static class Builder extends AuditMessage.Builder<Builder, SecurityAlert> {

		public Builder(int outcome, CodedValueType alertType, ActiveParticipant reportingPerson) {
			super(new SecurityAlert(outcome, alertType));
			// The reporting and the performing person get the same flag and no role code, so only
			// the order in which they are added tells them apart.
			message.addParticipant(reportingPerson, true, null);
		}

		public Builder setPerformingPerson(ActiveParticipant performingPerson) {
			message.addParticipant(performingPerson, true, null);
			return this;
		}

		public Builder setAlertSubject(ParticipantObject subject) {
			message.addObject(subject, SYSTEM_OBJECT, ROLE_SECURITY_RESOURCE, URI);
			return this;
		}
	}
}

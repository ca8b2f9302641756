/*
 * Builds Application Activity audits in three ways: a constructor taking ready participants, a
 * constructor taking plain strings, and a Builder that stores strings until build(). The private
 * constructor sets the event id, the Execute action code "E" and a start or stop event type, and
 * each way then fills in the participants. The two string ways share addParticipants, which also
 * uses the application name as audit source id when none is set.
 */
package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;
import com.lanbelor.audit.transition.CodedValueType;

/**
 * Application Activity (DICOM PS3.15 A.5.3.1): an application started or stopped, and the user or
 * process that started or stopped it.
 */
public class ActorStartStop extends AuditMessage {

	/**
	 * Role codes that mark the application participant and the participant that started or stopped
	 * it.
	 */
	public static final CodedValueType APPLICATION = dcm("110150", "Application");
	public static final CodedValueType APPLICATION_LAUNCHER = dcm("110151", "Application Launcher");

	/**
	 * A start value of true gives event type 110120 Application Start, and false gives 110121
	 * Application Stop.
	 */
	private ActorStartStop(boolean start, int outcome) {
		super(dcm("110100", "Application Activity"), "E", outcome,
				start ? dcm("110120", "Application Start") : dcm("110121", "Application Stop"));
	}

	/**
	 * @param applicationRole the role of the application, as an IHE actor
	 * @param auditSourceType the kind of audit source, or null
	 * @param otherParticipant a further participant, or null
	 */
	public ActorStartStop(boolean start, int outcome, String auditSourceId, String auditEnterpriseSiteId,
			CodedValueType applicationRole, ActiveParticipant application, ActiveParticipant userOrProcessStarting,
			String auditSourceType, ActiveParticipant otherParticipant) {
		this(start, outcome);
		setAuditSourceId(auditSourceId);
		setAuditEnterpriseSiteId(auditEnterpriseSiteId);
		// A given source type becomes a DCM code with only its code value set; null is passed on
		// as null.
		setAuditSourceType(auditSourceType == null ? null : new CodedValueType(auditSourceType, null, "DCM", null));
		// applicationRole is added to the participant that addParticipant returns for the
		// application, next to the Application role code.
		addParticipant(application, false, APPLICATION).addRole(applicationRole);
		addParticipant(userOrProcessStarting, true, APPLICATION_LAUNCHER);
		addParticipant(otherParticipant, false, null);
	}

	/**
	 * @param networkAccessPointIsIp whether the network access point is an IP address or a name
	 */
	public ActorStartStop(boolean start, int outcome, String applicationName, String applicationRole,
			String auditSourceId, String auditEnterpriseSiteId, String auditSourceType,
			String userOrProcessStarting, String userOrProcessStartingAlternativeId,
			String networkAccessPoint, boolean networkAccessPointIsIp) {
		this(start, outcome);
		setAuditSourceId(auditSourceId);
		setAuditEnterpriseSiteId(auditEnterpriseSiteId);
		setAuditSourceType(auditSourceType == null ? null : new CodedValueType(auditSourceType, null, "DCM", null));
		addParticipants(applicationName, applicationRole, networkAccessPoint, networkAccessPointIsIp,
				userOrProcessStarting, userOrProcessStartingAlternativeId);
	}

	/**
	 * The application is the audit source unless another one is given.
	 */
	private void addParticipants(String applicationName, String applicationRole, String networkAccessPoint,
			boolean networkAccessPointIsIp, String user, String userAlternativeId) {
		// The access point type is null when there is no access point, "2" for an IP address and
		// "1" for a machine name, as DICOM codes them.
		String type = networkAccessPoint == null ? null : networkAccessPointIsIp ? "2" : "1";
		addParticipant(new ActiveParticipant(applicationName, applicationRole, null, networkAccessPoint, type), false, APPLICATION);
		if (user != null) {
			addParticipant(new ActiveParticipant(user, null, userAlternativeId), true, APPLICATION_LAUNCHER);
		}
		// In the string constructor setAuditSourceId runs first, so a given id is kept and the
		// application name only fills a null one.
		if (getAuditSourceId() == null) {
			setAuditSourceId(applicationName);
		}
	}

	/**
	 * The setters only store values and build() adds the participants, so the setters may come in
	 * any order; each build() call adds the participants to the message again.
	 */
	public static class Builder extends AuditMessage.Builder<Builder, ActorStartStop> {

		private final String applicationName;
		private final String applicationRole;
		private String user;
		private String userAlternativeId;
		private String networkAccessPoint;
		private boolean networkAccessPointIsIp;

		public Builder(boolean start, int outcome, String applicationName, String applicationRole) {
			super(new ActorStartStop(start, outcome));
			this.applicationName = applicationName;
			this.applicationRole = applicationRole;
		}

		public Builder setUserOrProcessStarting(String user) {
			this.user = user;
			return this;
		}

		public Builder setuserOrProcessStartingAlternativeId(String alternativeId) {
			this.userAlternativeId = alternativeId;
			return this;
		}

		/**
		 * Forwards to the base builder's setAuditSourceID, whose name differs only in case.
		 */
		public Builder setAuditSourceId(String auditSourceId) {
			return setAuditSourceID(auditSourceId);
		}

		public Builder setNetworkAccessPoint(String networkAccessPoint, boolean isIp) {
			this.networkAccessPoint = networkAccessPoint;
			this.networkAccessPointIsIp = isIp;
			return this;
		}

		@Override
		public ActorStartStop build() {
			message.addParticipants(applicationName, applicationRole, networkAccessPoint, networkAccessPointIsIp,
					user, userAlternativeId);
			return super.build();
		}
	}
}

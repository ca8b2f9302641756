package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.ParticipantObjectIDType;

/**
 * A role was created, changed or deleted (event action C, U or D): the role, the organization it
 * belongs to and the changes.
 */
public class MaintainRole extends AuditMessage2 {

	/** RFC 3881 participant object role: security user group */
	private static final String ROLE_SECURITY_USER_GROUP = "12";

	public MaintainRole(String outcome, String eventActionCode, String auditSourceId, String auditEnterpriseSiteId,
			CodedEntry auditSourceType, ActiveParticipant source, ActiveParticipant destination,
			ActiveParticipant humanRequestor, ParticipantObject role, ParticipantObject organization,
			CodedEntry roleIdType, ParticipantObject changes) {
		super(dcm("110113", "Security Alert"), eventActionCode, outcome, dcm("110136", "Security Roles Changed"),
				auditSourceId, auditEnterpriseSiteId, auditSourceType, source, destination, humanRequestor);
		add(role, SYSTEM_OBJECT, ROLE_SECURITY_USER_GROUP, roleIdType);
		add(organization, ORGANIZATION, null, ParticipantObjectIDType.ORGANIZATION_IDENTIFIER);
		add(changes, SYSTEM_OBJECT, ROLE_SECURITY_USER_GROUP, roleIdType);
	}
}

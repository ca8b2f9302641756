package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.ParticipantObjectIDType;

/**
 * A user was created, changed or deleted (event action C, U or D): the user, the organization it
 * belongs to and the changes.
 */
public class MaintainUser extends AuditMessage2 {

	public MaintainUser(String outcome, String eventActionCode, String auditSourceId, String auditEnterpriseSiteId,
			CodedEntry auditSourceType, ActiveParticipant source, ActiveParticipant destination,
			ActiveParticipant humanRequestor, ParticipantObject user, ParticipantObject organization,
			CodedEntry userIdType, ParticipantObject changes) {
		super(dcm("110113", "Security Alert"), eventActionCode, outcome, dcm("110137", "User Security Attributes Changed"),
				auditSourceId, auditEnterpriseSiteId, auditSourceType, source, destination, humanRequestor);
		add(user, PERSON, ROLE_SECURITY_USER_ENTITY, userIdType);
		add(organization, ORGANIZATION, null, ParticipantObjectIDType.ORGANIZATION_IDENTIFIER);
		add(changes, PERSON, ROLE_SECURITY_USER_ENTITY, userIdType);
	}
}

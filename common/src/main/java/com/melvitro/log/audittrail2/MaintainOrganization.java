/*
 * Builds the audit message in its constructor; eventActionCode is passed through as given, without
 * a check.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * An organization was created, changed or deleted (event action C, U or D): the organization and
 * the changes.
 */
public class MaintainOrganization extends AuditMessage2 {

	public MaintainOrganization(String outcome, String eventActionCode, String auditSourceId,
			String auditEnterpriseSiteId, CodedEntry auditSourceType, ActiveParticipant source,
			ActiveParticipant destination, ActiveParticipant humanRequestor, ParticipantObject organization,
			CodedEntry organizationIdType, ParticipantObject changes) {
		// Event ID is Security Alert and event type is Security Configuration. outcome must be an
		// integer string, since the base class parses it.
		super(dcm("110113", "Security Alert"), eventActionCode, outcome, dcm("110129", "Security Configuration"),
				auditSourceId, auditEnterpriseSiteId, auditSourceType, source, destination, humanRequestor);
		// The organization and the changes share organizationIdType and have no role; either one
		// is skipped when null.
		add(organization, ORGANIZATION, null, organizationIdType);
		add(changes, ORGANIZATION, null, organizationIdType);
	}
}

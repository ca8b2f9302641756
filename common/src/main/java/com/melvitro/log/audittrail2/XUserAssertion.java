package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Provide X-User Assertion (IHE ITI-40): the user and organization of the assertion, the
 * destination it went to, and the transaction.
 */
public class XUserAssertion extends AuditMessage2 {

	public XUserAssertion(String outcome, String auditSourceId, String auditEnterpriseSiteId,
			CodedEntry auditSourceType, ActiveParticipant user, ActiveParticipant organization,
			ActiveParticipant destination, CodedEntry transactionIdType, ParticipantObject transaction) {
		super(dcm("110114", "User Authentication"), "E", outcome, transaction("ITI-40", "Provide X-User Assertion"),
				auditSourceId, auditEnterpriseSiteId, auditSourceType, null, destination, user);
		add(organization, false, null);
		add(transaction, SYSTEM_OBJECT, ROLE_JOB, transactionIdType);
	}
}

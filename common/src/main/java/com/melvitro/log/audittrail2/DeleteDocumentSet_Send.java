/*
 * Builds the ITI-62 audit message in its constructor. The base class sets the event, the audit
 * source and the participants. Then the patient, each document, the submission set and the
 * transaction are added as participant objects.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

import java.util.List;

/**
 * Delete Document Set (IHE ITI-62) as its sender audits it: the patient, the documents, the
 * submission set where given, and the transaction.
 */
public class DeleteDocumentSet_Send extends AuditMessage2 {

	public DeleteDocumentSet_Send(String outcome, String auditSourceId, String auditEnterpriseSiteId,
			CodedEntry auditSourceType, ActiveParticipant source, ActiveParticipant destination,
			ActiveParticipant humanRequestor, ParticipantObject patient, List<ParticipantObject> documents,
			ParticipantObject submissionSet, ParticipantObject transaction) {
		super(dcm("110110", "Patient Record"), "D", outcome, transaction("ITI-62", "Delete Document Set"),
				auditSourceId, auditEnterpriseSiteId, auditSourceType, source, destination, humanRequestor);
		add(patient, PERSON, ROLE_PATIENT, PATIENT_NUMBER);
		// A null documents list adds nothing. A null entry, like any null object passed here, is
		// skipped by add.
		if (documents != null) {
			for (ParticipantObject document : documents) {
				add(document, SYSTEM_OBJECT, ROLE_REPORT, REPORT_NUMBER);
			}
		}
		add(submissionSet, SYSTEM_OBJECT, ROLE_JOB, SUBMISSION_SET);
		// The transaction is identified by the event type code set in super, so its id type is the
		// ITI-62 code.
		add(transaction, SYSTEM_OBJECT, ROLE_JOB, getEventType());
	}
}

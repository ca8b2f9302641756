package com.melvitro.log.audittrail2;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Begin Transferring DICOM Instances (DICOM PS3.15 A.5.3.3): the instances of a patient start to
 * go from the source to the destination.
 */
public class BeginTransferringDICOMInstances extends AuditMessage2 {

	/**
	 * @param transferred the transferred object, identified as objectIdType says, or null
	 */
	public BeginTransferringDICOMInstances(String outcome, CodedEntry eventType, String auditSourceId,
			String auditEnterpriseSiteId, CodedEntry auditSourceType, ActiveParticipant source,
			ActiveParticipant destination, ActiveParticipant humanRequestor, ParticipantObject patient,
			CodedEntry objectIdType, ParticipantObject transferred) {
		super(dcm("110102", "Begin Transferring DICOM Instances"), "E", outcome, eventType,
				auditSourceId, auditEnterpriseSiteId, auditSourceType, source, destination, humanRequestor);
		add(patient, PERSON, ROLE_PATIENT, PATIENT_NUMBER);
		add(transferred, SYSTEM_OBJECT, ROLE_REPORT, objectIdType);
	}
}

package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

import java.util.List;

/**
 * Import (DICOM PS3.15 A.5.3.7, IHE ITI-32): data read from a source media by the importing
 * process and handed on to the destinations.
 */
public class DataImportAudit extends AuditMessage {

	private DataImportAudit(int outcome) {
		super(dcm("110107", "Import"), "C", outcome, transaction("ITI-32", "Distribute Document Set on Media"));
		mediaRole = SOURCE_MEDIA;
	}

	public static class Builder extends AuditMessage.Builder<Builder, DataImportAudit> {

		public Builder(Integer outcome, List<String> destinations, ActiveParticipant importingProcess) {
			super(new DataImportAudit(outcome));
			message.addParticipant(importingProcess, true, DESTINATION);
			for (String destination : destinations) {
				message.addParticipant(new ActiveParticipant(destination, null), false, DESTINATION);
			}
		}
	}
}

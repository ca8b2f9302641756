package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Export (DICOM PS3.15 A.5.3.6, IHE ITI-32): data written by the source to a destination media.
 */
public class DataExportAudit extends AuditMessage {

	private DataExportAudit(int outcome) {
		super(dcm("110106", "Export"), "R", outcome, transaction("ITI-32", "Distribute Document Set on Media"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DataExportAudit> {

		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DataExportAudit(outcome), destination, source);
		}
	}
}

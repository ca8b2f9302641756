/*
 * Builds the Document Consumer's audit of an ITI-51 query: a DICOM Query event with the Execute
 * action code, with the destination and source passed to the base builder.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Document Consumer side of a Multi-Patient Stored Query (IHE ITI-51).
 */
public class DocumentConsumerMultiPatientQueryAudit extends AuditMessage {

	private DocumentConsumerMultiPatientQueryAudit(int outcome) {
		super(dcm("110112", "Query"), "E", outcome, transaction("ITI-51", "Multi-Patient Stored Query"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DocumentConsumerMultiPatientQueryAudit> {

		/**
		 * A null outcome throws NullPointerException when it is unboxed for the private
		 * constructor.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DocumentConsumerMultiPatientQueryAudit(outcome), destination, source);
		}
	}
}

/*
 * Builds the Document Consumer's audit of an ITI-18 query: a DICOM Query event with the Execute
 * action code, with the destination and source passed to the base builder.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Document Consumer side of a Registry Stored Query (IHE ITI-18).
 */
public class DocumentConsumerQueryAudit extends AuditMessage {

	private DocumentConsumerQueryAudit(int outcome) {
		super(dcm("110112", "Query"), "E", outcome, transaction("ITI-18", "Registry Stored Query"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DocumentConsumerQueryAudit> {

		/**
		 * A null outcome throws NullPointerException when it is unboxed for the private
		 * constructor.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DocumentConsumerQueryAudit(outcome), destination, source);
		}
	}
}

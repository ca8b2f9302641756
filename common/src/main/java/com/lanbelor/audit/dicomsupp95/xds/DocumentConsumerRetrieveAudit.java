/*
 * Builds the Document Consumer's audit of an ITI-43 retrieve as a DICOM Import event with the
 * Create action code "C", with the destination and source passed to the base builder.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Document Consumer side of a Retrieve Document Set (IHE ITI-43).
 */
public class DocumentConsumerRetrieveAudit extends AuditMessage {

	private DocumentConsumerRetrieveAudit(int outcome) {
		super(dcm("110107", "Import"), "C", outcome, transaction("ITI-43", "Retrieve Document Set"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DocumentConsumerRetrieveAudit> {

		/**
		 * A null outcome throws NullPointerException when it is unboxed for the private
		 * constructor.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DocumentConsumerRetrieveAudit(outcome), destination, source);
		}
	}
}

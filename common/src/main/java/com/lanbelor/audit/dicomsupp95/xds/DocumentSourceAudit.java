/*
 * Declares the source-side audit record of a document submission. The private constructor fixes
 * the Export event code, action code R (Read) and the ITI-41 transaction, so only the nested
 * Builder creates instances.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Document Source side of a Provide and Register Document Set-b (IHE ITI-41).
 */
public class DocumentSourceAudit extends AuditMessage {

	private DocumentSourceAudit(int outcome) {
		super(dcm("110106", "Export"), "R", outcome, transaction("ITI-41", "Provide and Register Document Set-b"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DocumentSourceAudit> {

		/**
		 * Passing a null outcome fails with NullPointerException, because the Integer is unboxed
		 * to int.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DocumentSourceAudit(outcome), destination, source);
		}
	}
}

/*
 * Declares the source-side audit record of a metadata update. The event code (Export) and action
 * code R match the ITI-41 record; only the transaction differs (ITI-57). Only the nested Builder
 * can call the private constructor.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Document Source side of an Update Document Set (IHE ITI-57).
 */
public class DocumentSourceAuditXDSMetadataUpdate extends AuditMessage {

	private DocumentSourceAuditXDSMetadataUpdate(int outcome) {
		super(dcm("110106", "Export"), "R", outcome, transaction("ITI-57", "Update Document Set"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DocumentSourceAuditXDSMetadataUpdate> {

		/**
		 * A null outcome throws NullPointerException on unboxing.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DocumentSourceAuditXDSMetadataUpdate(outcome), destination, source);
		}
	}
}

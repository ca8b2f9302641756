/*
 * Declares the registry-side audit record of a stored query. The private constructor fixes the
 * DICOM Query event code, action code E (Execute) and the ITI-18 transaction, so only the nested
 * Builder creates instances.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Document Registry side of a Registry Stored Query (IHE ITI-18).
 */
public class DocumentRegistryAudit extends AuditMessage {

	private DocumentRegistryAudit(int outcome) {
		super(dcm("110112", "Query"), "E", outcome, transaction("ITI-18", "Registry Stored Query"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, DocumentRegistryAudit> {

		/**
		 * A null outcome throws NullPointerException when it is unboxed for the int constructor
		 * parameter.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new DocumentRegistryAudit(outcome), destination, source);
		}
	}
}

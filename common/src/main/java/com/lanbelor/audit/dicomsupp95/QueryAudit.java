package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.AuditMessage;
import com.lanbelor.audit.ParticipantObject;

import java.util.List;

/**
 * Query (DICOM PS3.15 A.5.3.12): a DICOM query from the source to the destination, with the SOP
 * class queried and the query dataset.
 */
public class QueryAudit extends AuditMessage {

	private QueryAudit(int outcome) {
		super(dcm("110112", "Query"), "E", outcome, null);
	}

	public static class Builder extends AuditMessage.Builder<Builder, QueryAudit> {

		/**
		 * @throws AuditException when the destination or the source is missing
		 */
		public Builder(int outcome, ActiveParticipant destination, ActiveParticipant source) throws AuditException {
			super(new QueryAudit(outcome), destination, source);
			if (destination == null || source == null) {
				throw new AuditException("A query audit needs the destination and the source");
			}
		}

		public Builder setSOPQueried(ParticipantObject query) {
			message.addObject(query, SYSTEM_OBJECT, ROLE_REPORT, SOP_CLASS_UID);
			return this;
		}

		public Builder setOtherKnownParticipants(List<ActiveParticipant> participants) {
			for (ActiveParticipant participant : participants) {
				message.addParticipant(participant, false, null);
			}
			return this;
		}
	}
}

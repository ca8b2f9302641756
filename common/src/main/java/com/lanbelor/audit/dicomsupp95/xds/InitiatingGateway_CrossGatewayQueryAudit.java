/*
 * Declares the initiating gateway's audit record of a cross-community query. The private
 * constructor fixes the Query event code, action code E (Execute) and the ITI-38 transaction,
 * leaving only the outcome to the caller through the nested Builder.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Initiating Gateway side of a Cross Gateway Query (IHE ITI-38).
 */
public class InitiatingGateway_CrossGatewayQueryAudit extends AuditMessage {

	private InitiatingGateway_CrossGatewayQueryAudit(int outcome) {
		super(dcm("110112", "Query"), "E", outcome, transaction("ITI-38", "Cross Gateway Query"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, InitiatingGateway_CrossGatewayQueryAudit> {

		/**
		 * A null outcome throws NullPointerException when it is unboxed to int.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new InitiatingGateway_CrossGatewayQueryAudit(outcome), destination, source);
		}
	}
}

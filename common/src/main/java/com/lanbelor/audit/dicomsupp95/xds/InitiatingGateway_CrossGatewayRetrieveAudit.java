/*
 * Declares the initiating gateway's audit record of a cross-community retrieve. The private
 * constructor fixes the Import event code, action code C (Create) and the ITI-39 transaction,
 * leaving only the outcome to the caller through the nested Builder.
 */
package com.lanbelor.audit.dicomsupp95.xds;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditMessage;

/**
 * Initiating Gateway side of a Cross Gateway Retrieve (IHE ITI-39).
 */
public class InitiatingGateway_CrossGatewayRetrieveAudit extends AuditMessage {

	private InitiatingGateway_CrossGatewayRetrieveAudit(int outcome) {
		super(dcm("110107", "Import"), "C", outcome, transaction("ITI-39", "Cross Gateway Retrieve"));
	}

	public static class Builder extends AuditMessage.Builder<Builder, InitiatingGateway_CrossGatewayRetrieveAudit> {

		/**
		 * A null outcome throws NullPointerException when it is unboxed to int.
		 */
		public Builder(Integer outcome, ActiveParticipant destination, ActiveParticipant source) {
			super(new InitiatingGateway_CrossGatewayRetrieveAudit(outcome), destination, source);
		}
	}
}

package com.lanbelor.audit.client.conc;

import com.lmax.disruptor.EventFactory;

/**
 * Fills the disruptor's ring with empty events.
 */
public class AuditEventFactory implements EventFactory<AuditEvent> {

	@Override
	public AuditEvent newInstance() {
		return new AuditEvent();
	}
}

/*
 * Claims the next slot of a disruptor ring buffer, fills that slot's preallocated event with the
 * audit, transport, configuration and error handler, and then publishes it so the consumer can
 * take it.
 */
package com.lanbelor.audit.client.conc;

import com.lanbelor.audit.client.configuration.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;
import com.lmax.disruptor.RingBuffer;

import org.w3c.dom.Document;

/**
 * Puts audits on the disruptor's ring for the event handler to send.
 */
public class AuditEventProducer {

	private final RingBuffer<AuditEvent> ringBuffer;

	public AuditEventProducer(RingBuffer<AuditEvent> ringBuffer) {
		this.ringBuffer = ringBuffer;
	}

	public void onData(Document audit, SyslogTransportInterface transport, ConfigurationInterface conf,
			AuditExceptionHandler handler) {
		long sequence = ringBuffer.next();
		try {
			ringBuffer.get(sequence).set(audit, transport, conf, handler);
		} finally {
			// Publishing in finally releases the claimed sequence even when set throws; an
			// unpublished slot would stall the consumers waiting on it.
			ringBuffer.publish(sequence);
		}
	}
}

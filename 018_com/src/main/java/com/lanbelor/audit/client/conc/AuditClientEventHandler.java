/*
 * Gathers audit documents from ring-buffer events into a bounded blocking queue and, when an event
 * ends a batch, sends everything queued in one syslog send. Earlier events only add their
 * document. The closing event adds its own and calls sendAll, so every document in the batch goes
 * out through the transport and configuration of that last event. Send failures go to that event's
 * exception handler when it has one and are otherwise dropped.
 */
package com.lanbelor.audit.client.conc;

import com.lmax.disruptor.EventHandler;
import com.lanbelor.audit.client.AuditClientUtils;
import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogSender;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class AuditClientEventHandler implements EventHandler<AuditEvent> {

	// TODO: configure me
	private static final int QUEUELEN = 65536;
	/**
	 * Holds documents until the batch ends; put blocks the handler thread once QUEUELEN documents
	 * are waiting.
	 */
	private ArrayBlockingQueue<Document> abq = null;

	private static final Logger L = LoggerFactory.getLogger(AuditClientEventHandler.class);
	
	public AuditClientEventHandler(){
		abq = new ArrayBlockingQueue<Document>(QUEUELEN);
	}
	
	@Override
	public final void onEvent(AuditEvent event, long sequence, boolean endOfBatch ) throws Exception
    {
		
		
        if ( !endOfBatch ){
        	L.debug("Not end of the batch, data available, adding on the queue. Seq: " + sequence);
        	abq.put(event.get());
        } else if (endOfBatch || ( abq.remainingCapacity() < 2 )){ // end of the batch, a good place to send it all
        	L.debug("No more data available, enqueueing and sending. Seq: " + sequence + " buffer remaining capacity is: " + abq.remainingCapacity() );
        	abq.put(event.get());
        	try {
        		// Example: events at sequences 5 and 6 only queue their documents; sequence 7 ends
        		// the batch, queues its own and sends all three.
        		sendAll(event.getTransport(), event.getConfiguration());
        	} catch (Exception e){
        		if ( event.getAuditExceptionHandler() != null ){
        			event.getAuditExceptionHandler().setException(e);
        		}
        	}
        }
    }

	private void sendAll(SyslogTransportInterface syslogTransport, ConfigurationInterface conf)
			throws IOException, AuditTrailException {
		
		Iterator<Document> queueIterator = abq.iterator();
		int i = 0;
		
		L.debug("Sending all data to configured repository: " + conf.getHost() + ":" + conf.getClientprotocol());
	
		SyslogSender sender = new SyslogSender(syslogTransport, conf);
		while (queueIterator.hasNext()){

			Document auditAsDocument = queueIterator.next();
			String auditAsString = AuditClientUtils.fromXMLtoString(auditAsDocument);
			sender.appendMessage(auditAsString);
			i++;
			// Each document is removed as it is appended, so the queue starts empty for the next
			// batch.
			abq.remove(auditAsDocument);
		}
		
		sender.send();
		L.debug("Sent: " + i + " audits");
	}
	
}

/*
 * Mutable holder for one audit submission: the document plus the transport, configuration and
 * optional exception handler used to send it. set overwrites all four fields together, so a reused
 * instance never mixes values from two submissions, and the getters return whatever the last set
 * stored.
 */
package com.lanbelor.audit.client.conc;

import com.lanbelor.audit.client.configuration.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;

import org.w3c.dom.Document;

public class AuditEvent {

    private Document audit;
    private SyslogTransportInterface transport = null;
    private ConfigurationInterface configuration = null;
    /**
     * May be null; AuditClientEventHandler checks for null before reporting a send failure here.
     */
    private AuditExceptionHandler excHandler;
    
    public final void set(Document myAudit, SyslogTransportInterface myTransport, ConfigurationInterface conf, AuditExceptionHandler exc) {
        this.audit = myAudit;
        this.transport = myTransport;
        this.configuration = conf;
        this.excHandler = exc;
    }
    
    public final Document get(){
    	return audit;
    }

    public final SyslogTransportInterface getTransport(){
    	return transport;
    }
    
    public final ConfigurationInterface getConfiguration(){
    	return configuration;
    }
    
    public final AuditExceptionHandler getAuditExceptionHandler(){
    	return excHandler;
    }
}

package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.SimpleServer;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.protocol.ReceivingApplicationException;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.log.base.CodedEntry;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An HL7 v2 listener (MLLP, HAPI) on the port of one network connection of a device: each message
 * goes to the application its service maps its type (MSH-9-1_MSH-9-2) to.
 */
public class HL7Server {

	private static final Logger log = Logger.getLogger(HL7Server.class);

	private final HL7Service service;
	private final HL7NetworkConnection connection;
	private final CodedEntry auditSourceType;
	private SimpleServer server;

	public HL7Server(HL7Service service, HL7NetworkConnection connection, CodedEntry auditSourceType) {
		this.service = service;
		this.connection = connection;
		this.auditSourceType = auditSourceType;
	}

	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		server = new SimpleServer(connection.getHL7Port(), new MinLowerLayerProtocol(), new PipeParser(), connection.isHL7Encrypted());
		server.registerApplication(new ReceivingApplication() {
			@Override
			public Message processMessage(Message in, Map<String, Object> metadata) throws ReceivingApplicationException, HL7Exception {
				Terser t = new Terser(in);
				try {
					Application app = service.mappedApplication(t.get("/MSH-9-1") + "_" + t.get("/MSH-9-2"), connection);
					Message out = app.processMessage(in);
					if (out == null) {
						throw new HL7Exception("No answer to " + t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2"), HL7Exception.APPLICATION_INTERNAL_ERROR);
					}
					return out;
				} catch (ca.uhn.hl7v2.app.ApplicationException e) {
					throw new ReceivingApplicationException(e);
				}
			}

			@Override
			public boolean canProcess(Message in) {
				return true;
			}
		});
		try {
			server.startAndWait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (server.getServiceExitedWithException() != null) {
			throw new IllegalStateException("Cannot listen on port " + connection.getHL7Port(), server.getServiceExitedWithException());
		}
		log.info(service.getDeviceName() + " (" + auditSourceType.getDisplayName() + ") listens on port " + connection.getHL7Port()
				+ (connection.isHL7Encrypted() ? " (TLS)" : ""));
	}

	public synchronized void stop() {
		if (server != null) {
			server.stopAndWait();
			server = null;
		}
	}

	public synchronized boolean isRunning() {
		return server != null && server.isRunning();
	}

	public HL7NetworkConnection getConnection() {
		return connection;
	}
}

/*
 * Listens for HL7 v2 messages over MLLP with HAPI on the port of one network connection, over TLS
 * built from the device's keystores when that connection is encrypted. Each received message is
 * routed by MSH-9-1 and MSH-9-2, joined with an underscore, to the application the service maps it
 * to, and that application's answer is returned. start(), stop() and isRunning() are synchronized
 * on the instance and share the server field, which is null until start() and again after stop().
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.protocol.ReceivingApplicationException;
import ca.uhn.hl7v2.util.StandardSocketFactory;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.melvitro.log.base.CodedEntry;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

/**
 * An HL7 v2 listener (MLLP, HAPI) on the port of one network connection of a device, over TLS with
 * the device's keystores when the connection is encrypted: each message goes to the application
 * its service maps its type (MSH-9-1_MSH-9-2) to.
 */
public class HL7Server {

	private static final Logger log = Logger.getLogger(HL7Server.class);

	private final HL7Service service;
	private final HL7NetworkConnection connection;
	private final CodedEntry auditSourceType;
	/**
	 * Null before start() and after stop(); stop() clears it so that a later start() builds a new
	 * HAPI server.
	 */
	private ca.uhn.hl7v2.app.HL7Service server;

	public HL7Server(HL7Service service, HL7NetworkConnection connection, CodedEntry auditSourceType) {
		this.service = service;
		this.connection = connection;
		this.auditSourceType = auditSourceType;
	}

	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		DefaultHapiContext context = new DefaultHapiContext();
		context.setLowerLayerProtocol(new MinLowerLayerProtocol());
		// Only an encrypted connection replaces the socket factory, so its TLS server socket comes
		// from tlsServerSocket() instead of HAPI's default.
		if (connection.isHL7Encrypted()) {
			context.setSocketFactory(new StandardSocketFactory() {
				@Override
				public ServerSocket createTlsServerSocket() throws IOException {
					return tlsServerSocket();
				}
			});
		}
		server = context.newServer(connection.getHL7Port(), connection.isHL7Encrypted());
		server.registerApplication(new ReceivingApplication() {
			@Override
			public Message processMessage(Message in, Map<String, Object> metadata) throws ReceivingApplicationException, HL7Exception {
				Terser t = new Terser(in);
				try {
					// For example, a message of type ADT^A01 looks up ADT_A01 for this connection.
					Application app = service.mappedApplication(t.get("/MSH-9-1") + "_" + t.get("/MSH-9-2"), connection);
					Message out = app.processMessage(in);
					// An application that answers null is turned into an HL7 error rather than an
					// empty reply.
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
		// If the service ended with an exception while starting, start() fails with it and names
		// the port.
		if (server.getServiceExitedWithException() != null) {
			throw new IllegalStateException("Cannot listen on port " + connection.getHL7Port(), server.getServiceExitedWithException());
		}
		log.info(service.getDeviceName() + " (" + auditSourceType.getDisplayName() + ") listens on port " + connection.getHL7Port()
				+ (connection.isHL7Encrypted() ? " (TLS)" : ""));
	}

	/**
	 * @return a TLS server socket with the device's keystore; with a trusted keystore it asks for
	 *         the client's certificate, with cipher suites it offers only those
	 */
	private ServerSocket tlsServerSocket() throws IOException {
		HL7Device device = service.getDeviceConfiguration();
		try {
			HttpsSocketSetup setup = HttpsSocketSetup.getInstance();
			SSLContext ssl = SSLContext.getInstance("TLS");
			// An empty trusted keystore means no trust managers are passed to init and no client
			// certificate is asked for; any other content makes client authentication required.
			byte[] trusted = device.getHL7TrustedKeystoreBinary();
			ssl.init(setup.getPrivateKeyManager(device.getHL7PrivateKeystoreBinary(), password(device.getHL7PrivateKeystorePassword())),
					trusted.length == 0 ? null : setup.getTrustedKeyManager(trusted, password(device.getHL7TrustedKeystorePassword())), null);
			// The no-argument factory method returns an unbound socket, which the caller binds to
			// the port.
			SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
			socket.setNeedClientAuth(trusted.length != 0);
			// An empty cipher list keeps the JSSE defaults.
			if (connection.getHL7CipherSuite().length != 0) {
				socket.setEnabledCipherSuites(connection.getHL7CipherSuite());
			}
			return socket;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot set up TLS for " + service.getDeviceName(), e);
		}
	}

	/**
	 * A missing password becomes an empty array rather than null.
	 */
	private static char[] password(String password) {
		return password == null ? new char[0] : password.toCharArray();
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

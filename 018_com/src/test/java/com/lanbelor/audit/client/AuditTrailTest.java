/*
 * Sets up a local syslog repository stub whose TLS key is made by keytool, and a HornetQ broker
 * whose queue is bound in an in-memory JNDI context. It then sends security alerts through the
 * AuditTrail singleton. Each test builds client settings as Properties, wraps them in
 * AuditRepositoryClientConfiguration and checks what arrives. The cases are each transport sent
 * directly or through the disruptor, errors thrown or passed to an AuditExceptionHandler, and a
 * JMS reload that moves audits to a second repository. The repository and the broker are shared by
 * all tests, and assertReceived takes messages one at a time.
 */
package com.lanbelor.audit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.client.conc.AuditExceptionHandler;
import com.lanbelor.audit.client.sender.TCPTransport;
import com.lanbelor.audit.dicomsupp95.SecurityAlert;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.auditrepository.SyslogRepository;
import stubs.auditrepository.SyslogRepository.Message;
import stubs.naming.MemoryInitialContextFactory;

/**
 * Audits sent through the audit trail to the local audit record repository, and the reload of
 * the audit trail's configuration over JMS.
 */
public class AuditTrailTest {

	private static final String PASSWORD = "changeit";

	private static File dir;
	private static File keyStore;
	private static SyslogRepository repository;
	private static HornetQServer broker;
	private static Map<String, Object> brokerAddress = new HashMap<String, Object>();

	@BeforeClass
	public static void start() throws Exception {
		// A fixed folder under target holds the keystore and the broker's directories.
		dir = new File("target/audit-trail-test");
		dir.mkdirs();
		keyStore = new File(dir, "repository.p12");
		// The old keystore is removed, since keytool refuses to add a key pair under an alias that
		// already exists.
		keyStore.delete();
		// The keytool of the running JDK makes a self-signed RSA key for CN=localhost, valid two
		// days, in a PKCS12 file.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "repository", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keyStore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only the repository's own key is set; null trust managers leave the default ones in
		// place.
		tls.init(kmf.getKeyManagers(), null, null);
		repository = new SyslogRepository(tls);

		// the JMS broker of the configuration reload, and the queue in JNDI
		try (ServerSocket free = new ServerSocket(0)) {
			brokerAddress.put("host", "localhost");
			brokerAddress.put("port", free.getLocalPort());
		}
		// The broker runs without persistence, security or JMX, and its directories still point
		// under dir.
		ConfigurationImpl config = new ConfigurationImpl();
		config.setPersistenceEnabled(false);
		config.setSecurityEnabled(false);
		config.setJMXManagementEnabled(false);
		config.setPagingDirectory(new File(dir, "paging").getPath());
		config.setBindingsDirectory(new File(dir, "bindings").getPath());
		config.setJournalDirectory(new File(dir, "journal").getPath());
		config.setLargeMessagesDirectory(new File(dir, "large").getPath());
		config.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), brokerAddress));
		broker = HornetQServers.newHornetQServer(config, false);
		broker.start();
		SimpleString queue = new SimpleString("jms.queue.auditClientConfigurationQueue");
		// The core queue name carries the jms.queue. prefix under which HornetQ keeps a JMS queue,
		// so the JMS queue created below reaches it; the queue is neither durable nor temporary.
		broker.createQueue(queue, queue, null, false, false);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryInitialContextFactory.class.getName());
		// Bound under the name the reload test looks up again.
		new InitialContext().bind("/queue/auditClientConfigurationQueue", HornetQJMSClient.createQueue("auditClientConfigurationQueue"));
		System.setProperty("audit.client.configuration.queue.port", String.valueOf(brokerAddress.get("port")));
	}

	@AfterClass
	public static void stop() throws Exception {
		repository.close();
		broker.stop();
	}

	/**
	 * Settings for one repository: host and port, protocol, whether to go through the disruptor,
	 * and error throwing switched on; the truststore is the repository's own keystore, so its
	 * self-signed key is accepted over TLS.
	 */
	private static Properties settings(String protocol, int port, boolean disruptor) {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("protocol", protocol);
		p.setProperty("usedisruptor", String.valueOf(disruptor));
		p.setProperty("throwexception", "true");
		p.setProperty("truststore", keyStore.getPath());
		p.setProperty("truststorepassword", PASSWORD);
		return p;
	}

	/**
	 * Builds a security alert whose subject carries the given text and returns the whole DOM
	 * document of its XML.
	 */
	private static Document alert(String subject) throws Exception {
		return new SecurityAlert.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, SecurityAlert.NODE_AUTHENTICATION,
				new ActiveParticipant("Audit Test", "Test"))
				.setAlertSubject(new ParticipantObject(subject, null, null, "Alert", subject.getBytes()))
				.setAuditSourceID("Test").build().getXML().getOwnerDocument();
	}

	private static void assertReceived(SyslogRepository at, String transport, Document sent) throws Exception {
		// Waits up to ten seconds for the next message, so an audit queued through the disruptor
		// still has time to arrive.
		Message m = at.poll(10000);
		assertNotNull("nothing received over " + transport, m);
		assertEquals(transport, m.transport());
		assertEquals(85, m.priority());
		assertEquals("IHE+RFC-3881", m.msgId());
		// The syslog body must equal the audit serialised from its root element by
		// AuditLib.toString.
		assertEquals(AuditLib.toString(sent.getDocumentElement()), m.msg());
	}

	@Test
	public void auditsReachTheRepositoryOverEachTransport() throws Exception {
		AuditTrail trail = AuditTrail.getInstance();
		Document udp = alert("direct over UDP");
		trail.send(udp, new AuditRepositoryClientConfiguration(settings("UDP", repository.getUdpPort(), false)));
		assertReceived(repository, "UDP", udp);

		Document tcp = alert("direct over TCP");
		// The settings say UDP, yet the message arrives as TCP on the TCP port: a transport passed
		// to send decides over the protocol setting.
		trail.send(tcp, new TCPTransport(), new AuditRepositoryClientConfiguration(settings("UDP", repository.getTcpPort(), false)));
		assertReceived(repository, "TCP", tcp);

		Document tls = alert("direct over TLS");
		trail.send(tls, new AuditRepositoryClientConfiguration(settings("TLS", repository.getTlsPort(), false)));
		assertReceived(repository, "TLS", tls);

		AuditExceptionHandler handler = new AuditExceptionHandler();
		Document queuedUdp = alert("queued over UDP");
		// With usedisruptor true the send goes through the ring, and errors are given to the
		// handler instead of being thrown.
		trail.send(queuedUdp, new AuditRepositoryClientConfiguration(settings("UDP", repository.getUdpPort(), true)), handler);
		assertReceived(repository, "UDP", queuedUdp);

		Document queuedTls = alert("queued over TLS");
		trail.send(queuedTls, new AuditRepositoryClientConfiguration(settings("TLS", repository.getTlsPort(), true)), handler);
		assertReceived(repository, "TLS", queuedTls);
		assertNull(handler.getException());
	}

	@Test
	public void sendErrorsAreThrownOrHandledAsConfigured() throws Exception {
		Properties noRepository = settings("UDP", repository.getUdpPort(), false);
		// Without a host the send fails: with throwexception true it throws AuditTrailException,
		// and with false the same send returns quietly.
		noRepository.remove("host");
		try {
			AuditTrail.getInstance().send(alert("nowhere"), new AuditRepositoryClientConfiguration(noRepository));
			fail("no error thrown");
		} catch (AuditTrailException expected) {
		}
		noRepository.setProperty("throwexception", "false");
		AuditTrail.getInstance().send(alert("nowhere"), new AuditRepositoryClientConfiguration(noRepository));

		noRepository.setProperty("usedisruptor", "true");
		AuditExceptionHandler handler = new AuditExceptionHandler();
		// Through the disruptor the failure reaches the handler later, so the loop waits up to 100
		// times 50 ms, which is five seconds.
		AuditTrail.getInstance().send(alert("nowhere"), new AuditRepositoryClientConfiguration(noRepository), handler);
		for (int i = 0; i < 100 && handler.getException() == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(handler.getException() instanceof AuditTrailException);
	}

	@Test
	public void reloadMessageChangesWhereAuditsGo() throws Exception {
		File settingsFile = new File(dir, "audit-repository.properties");
		// The file path is set before the configuration singleton is read, and reload then picks
		// up the settings written here.
		System.setProperty(AuditRepositoryClientConfiguration.CONFIGURATION_FILE, settingsFile.getPath());
		AuditTrail trail = AuditTrail.getInstance();
		try (OutputStream out = new FileOutputStream(settingsFile)) {
			settings("UDP", repository.getUdpPort(), false).store(out, null);
		}
		AuditRepositoryClientConfiguration.getInstance().reload();
		Document before = alert("before the reload");
		trail.send(before, AuditRepositoryClientConfiguration.getInstance());
		assertReceived(repository, "UDP", before);

		// A second repository without a TLS context, used only on its UDP port.
		try (SyslogRepository other = new SyslogRepository(null)) {
			try (OutputStream out = new FileOutputStream(settingsFile)) {
				// The file is rewritten first, so the reload that the message triggers reads the
				// new port.
				settings("UDP", other.getUdpPort(), false).store(out, null);
			}
			try (Connection connection = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF,
					new TransportConfiguration(NettyConnectorFactory.class.getName(), brokerAddress)).createConnection()) {
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue queue = (Queue) new InitialContext().lookup("/queue/auditClientConfigurationQueue");
				// This text message on the configuration queue asks the audit client to reload.
				session.createProducer(queue).send(session.createTextMessage("AUDIT_CLIENT_RELOAD_CONFIGURATION"));
			}
			// The first message at the new repository is sent by the client itself after reloading
			// and must carry csd-code 110134; up to twenty seconds are allowed for it.
			Message started = other.poll(20000);
			assertNotNull("no audit after the reload", started);
			assertTrue(started.msg(), started.msg().contains("csd-code=\"110134\""));

			Document audit = alert("after the reload");
			trail.send(audit, AuditRepositoryClientConfiguration.getInstance());
			assertReceived(other, "UDP", audit);
		}
	}
}

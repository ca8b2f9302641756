package com.lanbelor.audit.client;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.client.conc.AuditClientEventHandler;
import com.lanbelor.audit.client.conc.AuditEvent;
import com.lanbelor.audit.client.conc.AuditEventFactory;
import com.lanbelor.audit.client.conc.AuditEventProducer;
import com.lanbelor.audit.client.conc.AuditExceptionHandler;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.client.configuration.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogSender;
import com.lanbelor.audit.client.sender.SyslogTransportInterface;
import com.lanbelor.audit.client.sender.TCPTransport;
import com.lanbelor.audit.client.sender.UDPTransport;
import com.lanbelor.audit.dicomsupp95.SecurityAlert;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.log4j.Logger;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a singleton: you might loose data with multiple instances (probably)
 */
public final class AuditTrail {

	/**
	 * Default port, unless -Daudit.client.configuration.queue.port gives another.
	 */
	private static final int DEFAULT_QUEUE_PORT = Integer.getInteger("audit.client.configuration.queue.port", 5445);

	/**
	 * Default host. Hardcoded.
	 */
	protected static final String DEFAULT_QUEUE_HOST = "localhost";

	/**
	 * Singleton instance
	 */
	private static volatile AuditTrail instance;
	
	/**
	 * The disruptor handler
	 */
	private AuditEventProducer producer;
	
	/**
	 * The default queue size for disruptor handling
	 */
	private static final int QUEUE_SIZE = 65536;
	
	/**
	 * Hardcoded. Do not change unless also changed in the server part.
	 */
	private static final String QUEUE_NAME = "/queue/auditClientConfigurationQueue";

	/**
	 * Logger for all the class
	 */
	private static final Logger L = Logger.getLogger(AuditTrail.class);
	
	/**
	 * Starts the disruptor and the configuration listener
	 */
	private AuditTrail() {
		L.debug("Starting the audit trail instance");
		
		// The cast on the next line holds because newCachedThreadPool returns a
		// ThreadPoolExecutor. The disruptor takes one thread from this pool for each handler.
		Executor executor = Executors.newCachedThreadPool();
		
		/*
		 * Trying to instantiate my own ThreadPool
		 */
		ThreadPoolExecutor tpe = (ThreadPoolExecutor)executor; 
		// Daemon threads keep the handler from holding the JVM open at exit. Threads are named
		// audit-client-1, audit-client-2 and so on.
		final BasicThreadFactory bTfactory = new BasicThreadFactory.Builder()
		     .namingPattern("audit-client-%d")
		     .daemon(true)
		     .build();
		tpe.setThreadFactory(bTfactory);
		// run rejected tasks in the calling thread
		tpe.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		
		AuditEventFactory factory = new AuditEventFactory();

		// The disruptor requires a power of two for the ring size; 65536 is 2^16.
		int ringBufferSize = com.lanbelor.audit.client.AuditTrail.QUEUE_SIZE;
		
		L.debug("Starting a disruptor with the following parameters. Factory: " + factory.getClass().getName() + " ringBufferSize " + ringBufferSize );
		
		// MULTI is needed because send may be called from any number of threads at once.
		// SleepingWaitStrategy keeps CPU use low while idle, at some cost in latency.
		Disruptor<AuditEvent> disruptor = new Disruptor<AuditEvent>(factory, 
                ringBufferSize, 
                executor, ProducerType.MULTI, new SleepingWaitStrategy());
		
		
		// There is a single handler, so events are processed one at a time in sequence order.
		disruptor.handleEventsWith(new AuditClientEventHandler());
		
		disruptor.start();
		
		RingBuffer<AuditEvent> ringBuffer = disruptor.getRingBuffer();
		
		// This is assigned before the listener task is submitted, so a send made from the listener
		// thread sees it.
		this.producer = new AuditEventProducer(ringBuffer);

		// start the listener
		startConfigurationListener();
	}

	/**
	 * Start a JMS listener for the configuration reload
	 */
	private void startConfigurationListener() {

		L.debug("In startConfigurationListener");
		
		String start = System.getProperty("start.audit.client.configuration.reload");
		
		// Only the exact value "false" skips the listener. A missing, empty or any other value
		// starts it.
		if ( start != null && start.length() != 0 && start.equals("false") ){
			L.info("Not starting the audit configuration reload. -Dstart.audit.client.configuration.reload=false set ");
			return;
		}
		
		Callable<Integer> configurationThread = new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {

				
				L.debug("Starting a new Audit Client Configuration reload thread");
				
				L.debug("Starting the connection");
				
				Connection connection = null;
				
				try {
				
					L.debug("Trying to bind to the default connection, from the default configuration.");
					// An empty connector array makes the factory rely on connectors from the
					// server configuration. Only a JMSException falls back to localhost:5445; any
					// other exception ends the task here.
					ConnectionFactory cf = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, new TransportConfiguration[0]);
					connection = cf.createConnection();
					
					L.debug("Connection established succesfully, from the configuration file, which usually is hornetq-configuration.xml or standalone-full.xml");
					
				} catch (JMSException e) {
					
					L.debug("Connection failed, error was: " + e.getMessage());
					L.debug("No default connectors seems to be present, let's fallback with the default (HARDCODED). " + com.lanbelor.audit.client.AuditTrail.DEFAULT_QUEUE_HOST + ":" + com.lanbelor.audit.client.AuditTrail.DEFAULT_QUEUE_PORT);
					
					Map<String, Object> connectionParams = new HashMap<String, Object>();
					connectionParams.put("port", com.lanbelor.audit.client.AuditTrail.DEFAULT_QUEUE_PORT);
				    connectionParams.put("host", com.lanbelor.audit.client.AuditTrail.DEFAULT_QUEUE_HOST);
				    TransportConfiguration transportConfiguration = new TransportConfiguration(NettyConnectorFactory.class.getName(), connectionParams);
				
				    try {
				    	
						// Any failure here ends the task. The Future returned by submit is not
						// kept, so the error shows only in the log.
						ConnectionFactory cf  = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, transportConfiguration);
						connection  =  cf.createConnection();
					
					} catch (Throwable exc) {
						
						L.error("Unable to start the connection on the default ports. Error is: " + exc.getMessage(), exc);
						throw new RuntimeException(exc);
					}
					L.debug("Connection established. Binding to default ports and services");
				}
				
				L.debug("Loading the JNDI initial context");
				
				InitialContext jndiContext = null;
				
				Queue queue = null;
				try {
					// Without a JNDI context there is no queue, so the listener stops before any
					// session is created.
					jndiContext = new InitialContext();
					System.out.println(jndiContext.lookup(QUEUE_NAME));
					queue = (Queue) jndiContext.lookup(QUEUE_NAME);
				} catch (Throwable e) {
					L.error(e);
					e.printStackTrace();
					// cannot do anything with the JNDI, do not even start the client
					if ( connection != null){
						connection.close();
					}
					throw new RuntimeException(e);
				}
				L.debug("Loaded the JNDI Initial context. Now looking up to the queue. This is hardcoded to " + QUEUE_NAME);
				
				try {

					L.debug("Starting the session");
					// The session is non-transacted with AUTO_ACKNOWLEDGE, so a message is
					// acknowledged on receipt and is not redelivered if the reload fails.
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					
					L.debug("Starting the consumer");
					MessageConsumer messageConsumer = session.createConsumer(queue);

					L.debug("Starting");
					// Messages are delivered only after start, which comes once the consumer
					// exists.
					connection.start();

					// This loop has no normal exit. The thread leaves it only through an
					// exception, which reaches the catch below.
					while (true) {
						
						L.debug("Waiting in the queue");
						// receive() without a timeout blocks indefinitely. A non-text message
						// fails the cast, and that ends the listener through the catch.
						TextMessage messageReceived = (TextMessage) messageConsumer.receive();
						String received = messageReceived.getText();
						L.debug("Message received: " + received + " delivery time is " + messageReceived.getJMSDeliveryTime() );
						// Only this exact text triggers a reload. Any other text is logged and
						// ignored.
						if (received.equals("AUDIT_CLIENT_RELOAD_CONFIGURATION")) {
							
							L.debug("The message is the right one, let me reload");

							// The reload comes before the audit, so the audit is sent with the new
							// configuration.
							AuditRepositoryClientConfiguration.getInstance().reload();
							L.debug("The configuration should be reloaded");
							
							// write the audit message that the recording has started
							L.debug("Sending the audit");
							
							SecurityAlert sa = new SecurityAlert
									.Builder(
											EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
											SecurityAlert.AUDIT_RECORDING_STARTED,
											new ActiveParticipant(
													"Spirit Audit Record Repository",
													"Spirit ARR" , (String) null))
										.setAlertSubject(
												new ParticipantObject(null, null, null, null, "ARR Started".getBytes()))
										.setPerformingPerson(
												new ActiveParticipant(System.getProperty("user.name"), "Audit Record Repository"))
										.build();
							
							Element back = sa.getXML();
							// The transport is chosen by isTcpOverTls of the reloaded
							// configuration, with no exception handler.
							send(back.getOwnerDocument(), AuditRepositoryClientConfiguration.getInstance());
							L.debug("Audit sent");

						} else { // not the right message, just log it
							L.debug("Received a spurious message: " + received);
						}
					}
				} catch (Throwable e) {
					
					// report the failure with an audit, then stop the listener
					L.error("Unable to reload the configuration ", e);
					
					L.debug("Sending the audit");
					
					SecurityAlert sa = new SecurityAlert
							.Builder(
									8,
									SecurityAlert.AUDIT_RECORDING_STOPPED,
									new ActiveParticipant(
											"Spirit Audit Record Repository",
											"Spirit ARR", (String)null))
								.setAlertSubject(
										new ParticipantObject(null, null, null, null, "ARR Stopped".getBytes()))
								.setPerformingPerson(
										new ActiveParticipant(System.getProperty("user.name"), "Audit Client Configuration Failed: " + e.getMessage()))
								.build();
					
					Element back = sa.getXML();
					// The failure audit is sent before rethrowing. The finally block closes the
					// connection either way.
					send(back.getOwnerDocument(), AuditRepositoryClientConfiguration.getInstance());
					L.debug("Audit sent");
					
					// Rethrowing ends the task, and nothing restarts the listener afterwards.
					throw new RuntimeException(e);
				} finally{
					
					if ( connection != null){
						connection.close();
					}
				}
				
			}
		};
		
		// This runs on its own executor, apart from the disruptor pool. Its thread is a daemon,
		// and the executor shuts down once the task ends.
		ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
		     .namingPattern("audit-client-configuration-%d")
		     .daemon(true)
		     .build());
		listenerExecutor.submit(configurationThread);
		listenerExecutor.shutdown();
	
		
	}

	/**
	 * Send an audit on the disruptor or, if the disruptor is disabled, directly
	 * @param audit the audit document
	 * @param syslogTransport
	 * @param conf
	 * @param handler
	 */
	public void send(Document audit, SyslogTransportInterface syslogTransport,
			ConfigurationInterface conf, AuditExceptionHandler handler) throws IOException, AuditTrailException {
		// With the disruptor, onData only publishes and returns; isIsthrowexception is not
		// consulted. Send errors reach only the handler, and are dropped when it is null.
		if (conf.isUseDisruptor()) { // just send on the disruptor
			
			L.debug("Sending an audit trail with the disruptor");
			this.producer.onData(audit, syslogTransport, conf, handler);
			
		} else { // fallback in simple way
			
			L.debug("Sending an audit trail without the disruptor");
			// This path sends synchronously on the caller's thread. Errors are rethrown only when
			// isIsthrowexception is true; otherwise they are swallowed.
			SyslogSender sender = new SyslogSender(syslogTransport, conf);
			
			sender.appendMessage(audit.getDocumentElement());
			try {
				sender.send();
			} catch(AuditTrailException ate){
				
				if (conf.isIsthrowexception()){
					throw ate;
				}
				
			} catch(IOException ate){

				if (conf.isIsthrowexception()){
					throw ate;
				}
				
			}
 		}
		
	}
	
	/**
	 * Send an audit to a specific repository given the configuration, synchronously, or using the disruptor
	 * @param audit the audit document
	 * @param conf
	 * @param handler
	 * @throws AuditTrailException 
	 * @throws IOException 
	 */
	public void send(Document audit, ConfigurationInterface conf, AuditExceptionHandler handler) throws IOException, AuditTrailException {

		
		SyslogTransportInterface transport = null;
		
		// select the correct transport
		if ( conf.isTcpOverTls() ){
			// A new transport is created on every call: TCP when TLS is configured, UDP otherwise.
			transport = new TCPTransport();
		} else {
			transport = new UDPTransport();
		}

		send(audit, transport, conf, handler);
	}

	/**
	 * Send an audit to a specific repository given the configuration,
	 * synchronously, or using the disruptor
	 * @param audit the audit document
	 * @param conf
	 * @throws AuditTrailException 
	 * @throws IOException 
	 */
	public void send(Document audit, ConfigurationInterface conf) throws IOException, AuditTrailException {

		SyslogTransportInterface transport = null;
		
		// select the correct transport
		if ( conf.isTcpOverTls() ){
			transport = new TCPTransport();
		} else {
			transport = new UDPTransport();
		}

		send(audit, transport, conf, null);
	}
	
	/**
	 * Send an audit to a specific repository given the configuration,
	 * synchronously, or using the disruptor
	 * @param audit the audit document
	 * @param conf
	 * @param syslogTransport
	 * @throws AuditTrailException 
	 * @throws IOException 
	 */
	public void send(Document audit, SyslogTransportInterface syslogTransport, ConfigurationInterface conf) throws IOException, AuditTrailException {

		send(audit, syslogTransport, conf, null);

 	}
	
	/**
	 * Get an instance of the audit trail
	 * @return
	 */
	public static AuditTrail getInstance(){
		// This is double-checked locking. The volatile field makes a fully constructed instance
		// visible to other threads. The constructor starts threads, so only one instance should
		// ever be built.
		if ( instance == null ){
			synchronized (com.lanbelor.audit.client.AuditTrail.class){
				if ( instance == null ){
					instance = new AuditTrail();
				}
			}
		}
		
		return instance;
	}
	
}

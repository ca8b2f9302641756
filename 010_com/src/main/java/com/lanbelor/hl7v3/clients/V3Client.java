package com.lanbelor.hl7v3.clients;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.client.sender.SyslogSender;
import com.lanbelor.audit.client.sender.TCPTransport;
import com.lanbelor.audit.client.sender.UDPTransport;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.ObjectFactory;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.lanbelor.security.ssl.HttpsSocketSetup;

import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.log4j.Logger;

/**
 * A SOAP 1.2 client of an HL7 v3 actor at the configured endpoint: over TLS with
 * the keystores of its SSL configuration for an https endpoint, and, with audit enabled, sending
 * an audit message (RFC 3881) of each transaction to the audit record repository.
 */
public abstract class V3Client {

	private static final Logger log = Logger.getLogger(V3Client.class);

	private URL endpoint;
	private SSLConfiguration sslConfiguration;
	private boolean auditEnabled;
	private AuditClientConfiguration auditConfiguration;
	private final SoapLoggingHandler soapLoggingHandler = new SoapLoggingHandler();
	private Dispatch<Object> port;

	public void setEndpoint(URL endpoint) {
		this.endpoint = endpoint;
		this.port = null;
	}

	public URL getEndpoint() {
		return endpoint;
	}

	public void setSSLConfiguration(SSLConfiguration sslConfiguration) {
		this.sslConfiguration = sslConfiguration;
		this.port = null;
	}

	public void setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	public void setAuditConfiguration(AuditClientConfiguration auditConfiguration) {
		this.auditConfiguration = auditConfiguration;
	}

	public SoapLoggingHandler getSoapLoggingHandler() {
		return soapLoggingHandler;
	}

	public Dispatch<Object> getPIXManagerPort() throws HL7ClientException {
		return port("PIXManager");
	}

	public Dispatch<Object> getPDQSupplierPort() throws HL7ClientException {
		return port("PDQSupplier");
	}

	public Dispatch<Object> getPEConsumerPort() throws HL7ClientException {
		return port("PEConsumer");
	}

	public Dispatch<Object> getPIXConsumerPort() throws HL7ClientException {
		return port("PIXConsumer");
	}

	/**
	 * @return the client of the service at the endpoint (HL7 v3 messages in the SOAP body), made
	 *         once per endpoint and SSL configuration
	 */
	@SuppressWarnings("rawtypes")
	private synchronized Dispatch<Object> port(String name) throws HL7ClientException {
		if (endpoint == null) {
			throw new HL7ClientException("No endpoint configured");
		}
		if (port == null) {
			try {
				QName portName = new QName("urn:hl7-org:v3", name + "_Port_Soap12");
				Service service = Service.create(new QName("urn:hl7-org:v3", name + "_Service"));
				service.addPort(portName, SOAPBinding.SOAP12HTTP_BINDING, endpoint.toExternalForm());
				Dispatch<Object> p = service.createDispatch(portName, MarshallerProvider.getContext(), Service.Mode.PAYLOAD);
				if ("https".equalsIgnoreCase(endpoint.getProtocol()) && sslConfiguration != null) {
					p.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslContext().getSocketFactory());
				}
				List<Handler> chain = p.getBinding().getHandlerChain();
				chain.add(soapLoggingHandler);
				p.getBinding().setHandlerChain(chain);
				port = p;
			} catch (Exception e) {
				throw new HL7ClientException("Cannot set up the client of " + endpoint, e);
			}
		}
		return port;
	}

	private SSLContext sslContext() throws Exception {
		HttpsSocketSetup setup = HttpsSocketSetup.getInstance();
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(sslConfiguration.getPrivateCertificate() == null ? null
				: setup.getPrivateKeyManager(sslConfiguration.getPrivateCertificate(), password(sslConfiguration.getPrivateCertificatePassword())),
				sslConfiguration.getTrustedCertificate() == null ? null
						: setup.getTrustedKeyManager(sslConfiguration.getTrustedCertificate(), password(sslConfiguration.getTrustedCertificatePassword())),
				null);
		return context;
	}

	private static char[] password(String password) {
		return password == null ? new char[0] : password.toCharArray();
	}

	/**
	 * Sends a message to the service and, with audit enabled, audits the transaction.
	 * @param transaction the IHE transaction, e.g. ITI-44
	 */
	@SuppressWarnings("unchecked")
	protected <R> R send(String transaction, Dispatch<Object> port, String interaction, Object message) throws HL7ClientException {
		boolean success = false;
		try {
			if (message instanceof QUQIIN000003UV01Type) {
				message = new ObjectFactory().createQUQIIN000003UV01((QUQIIN000003UV01Type) message);
			}
			port.getRequestContext().put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
			port.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, "urn:hl7-org:v3:" + interaction);
			R response = (R) JAXBIntrospector.getValue(port.invoke(message));
			success = true;
			return response;
		} catch (Exception e) {
			throw new HL7ClientException(transaction + " to " + endpoint + " failed", e);
		} finally {
			if (auditEnabled && auditConfiguration != null) {
				audit(transaction, success);
			}
		}
	}

	private void audit(String transaction, boolean success) {
		try {
			AuditRepositoryClientConfiguration repository = auditConfiguration.getAuditRepositoryConfiguration();
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			time.setTimeZone(TimeZone.getTimeZone("UTC"));
			String source = InetAddress.getLocalHost().getHostAddress();
			boolean query = transaction.equals("ITI-45") || transaction.equals("ITI-47");
			String audit = "<AuditMessage><EventIdentification EventActionCode=\"" + (query ? "E" : "U") + "\" EventDateTime=\"" + time.format(new Date())
					+ "\" EventOutcomeIndicator=\"" + (success ? "0" : "8") + "\">"
					+ (query ? "<EventID csd-code=\"110112\" codeSystemName=\"DCM\" originalText=\"Query\"/>"
							: "<EventID csd-code=\"110110\" codeSystemName=\"DCM\" originalText=\"Patient Record\"/>")
					+ "<EventTypeCode csd-code=\"" + transaction + "\" codeSystemName=\"IHE Transactions\"/></EventIdentification>"
					+ "<ActiveParticipant UserID=\"" + escape(auditConfiguration.getAuditSourceIdentifier()) + "\" UserIsRequestor=\"true\" NetworkAccessPointID=\""
					+ source + "\" NetworkAccessPointTypeCode=\"2\"><RoleIDCode csd-code=\"110153\" codeSystemName=\"DCM\"/></ActiveParticipant>"
					+ "<ActiveParticipant UserID=\"" + escape(endpoint.toExternalForm()) + "\" UserIsRequestor=\"false\" NetworkAccessPointID=\""
					+ escape(endpoint.getHost()) + "\" NetworkAccessPointTypeCode=\"1\"><RoleIDCode csd-code=\"110152\" codeSystemName=\"DCM\"/></ActiveParticipant>"
					+ "<AuditSourceIdentification AuditEnterpriseSiteID=\"" + escape(auditConfiguration.getEntrepriseIdentifier())
					+ "\" AuditSourceID=\"" + escape(auditConfiguration.getAuditSourceIdentifier()) + "\"/></AuditMessage>";
			SyslogSender sender = new SyslogSender("UDP".equalsIgnoreCase(repository.getClientprotocol()) ? new UDPTransport() : new TCPTransport(),
					repository, auditConfiguration.getAuditSourceIdentifier());
			sender.appendMessage(audit);
			sender.send();
		} catch (Exception e) {
			log.warn("Cannot audit " + transaction, e);
		}
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

}

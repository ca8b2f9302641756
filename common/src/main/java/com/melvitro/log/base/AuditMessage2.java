package com.melvitro.log.base;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.AuditMessage;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.client.configuration.ConfigurationInterface;
import com.lanbelor.audit.client.sender.SyslogSender;
import com.lanbelor.audit.client.sender.TCPTransport;
import com.lanbelor.audit.client.sender.UDPTransport;
import com.lanbelor.audit.transition.CodedValueType;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.util.LogFactory;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * An audit message that sends itself, at once, to the audit record repository, and records what
 * it sent in the audit trail log of the device.
 */
public abstract class AuditMessage2 extends AuditMessage {

	/**
	 * An event with its audit source and the participants most messages have: the source (a
	 * requestor), the destination and the human requestor, each where given.
	 */
	protected AuditMessage2(CodedValueType eventId, String eventActionCode, String outcome, CodedValueType eventType,
			String auditSourceId, String auditEnterpriseSiteId, CodedEntry auditSourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant humanRequestor) {
		super(eventId, eventActionCode, Integer.parseInt(outcome), eventType);
		setAuditSourceId(auditSourceId);
		setAuditEnterpriseSiteId(auditEnterpriseSiteId);
		setAuditSourceType(auditSourceType);
		add(source, true, SOURCE);
		add(destination, false, DESTINATION);
		add(humanRequestor, true, null);
	}

	protected void add(ActiveParticipant participant, boolean requestor, CodedValueType role) {
		if (participant != null) {
			addParticipant(participant.toNewActiveParticipant(), requestor, role);
		}
	}

	protected void add(ParticipantObject object, String typeCode, String role, CodedValueType idType) {
		if (object != null) {
			addObject(object.toNewParticipantObject(), typeCode, role, idType);
		}
	}

	/**
	 * Sends to the configured audit record repository.
	 */
	public void send(String device) throws AuditTrailException {
		send(device, device, AuditRepositoryClientConfiguration.getInstance());
	}

	/**
	 * Sends to the repository at host and port, as application app.
	 */
	public void send(String device, String app, String host, int port) throws AuditTrailException {
		send(device, app, new AuditRepositoryClientConfiguration(host, port));
	}

	private void send(String device, String app, ConfigurationInterface conf) throws AuditTrailException {
		Element xml = getXML();
		SyslogSender sender = new SyslogSender(conf.isTcpOverTls() ? new TCPTransport() : new UDPTransport(), conf, app);
		sender.appendMessage(xml);
		try {
			sender.send();
		} catch (IOException | com.lanbelor.audit.client.AuditTrailException e) {
			throw new AuditTrailException("Audit not sent to " + conf.getHost() + ":" + conf.getPort() + ": " + e.getMessage());
		}
		LogFactory.getAuditTrailer(device).info(AuditLib.toString(xml));
	}
}

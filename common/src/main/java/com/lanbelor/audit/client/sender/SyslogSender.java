package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.ConfigurationInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Sends audits as syslog messages (RFC 5424) to the audit record repository of a configuration:
 * facility 10 (security/authorization), severity 5 (notice), message id IHE+RFC-3881, the audit
 * XML as the message, the time stamp to the microsecond. Appended audits go together, over one
 * connection, on send().
 */
public class SyslogSender {

	private final SyslogTransportInterface transport;
	private final ConfigurationInterface conf;
	private final String appName;
	private final List<String> messages = new ArrayList<String>();

	public SyslogSender(SyslogTransportInterface transport, ConfigurationInterface conf) {
		this(transport, conf, "-");
	}

	/**
	 * @param appName the application name of the messages; characters that syslog does not allow
	 *            there become "_"
	 */
	public SyslogSender(SyslogTransportInterface transport, ConfigurationInterface conf, String appName) {
		this.transport = transport;
		this.conf = conf;
		String name = appName.replaceAll("[^!-~]", "_");
		this.appName = name.length() > 48 ? name.substring(0, 48) : name;
	}

	public void appendMessage(Element audit) {
		messages.add(AuditLib.toString(audit));
	}

	public void appendMessage(String audit) {
		messages.add(audit);
	}

	/**
	 * @throws AuditTrailException when the configuration names no repository
	 */
	public void send() throws IOException, AuditTrailException {
		if (conf.getHost() == null) {
			throw new AuditTrailException("No audit record repository configured");
		}
		String header = " " + localHostName() + " " + appName + " " + ProcessHandle.current().pid() + " IHE+RFC-3881 - ";
		transport.open(conf);
		try {
			for (String message : messages) {
				transport.send(("<85>1 " + Instant.now().truncatedTo(ChronoUnit.MICROS) + header + message).getBytes(StandardCharsets.UTF_8));
			}
			messages.clear();
		} finally {
			transport.close();
		}
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "-";
		}
	}
}

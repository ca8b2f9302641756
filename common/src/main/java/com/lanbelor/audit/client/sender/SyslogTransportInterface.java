package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.configuration.ConfigurationInterface;

import java.io.IOException;

/**
 * Carries syslog messages to the audit record repository that a configuration names.
 */
public interface SyslogTransportInterface {

	void open(ConfigurationInterface conf) throws IOException;

	void send(byte[] syslogMessage) throws IOException;

	void close() throws IOException;
}

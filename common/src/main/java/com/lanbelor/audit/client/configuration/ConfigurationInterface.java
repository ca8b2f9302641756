package com.lanbelor.audit.client.configuration;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Where and how audits are sent: the audit record repository's host and port, the protocol (UDP
 * or TLS, RFC 5426 and RFC 5425), whether sends are queued and whether send errors are thrown.
 */
public interface ConfigurationInterface {

	boolean isUseDisruptor();

	boolean isIsthrowexception();

	boolean isTcpOverTls();

	String getHost();

	int getPort();

	String getClientprotocol();

	/**
	 * The sockets of a TLS connection to the repository, with this client's key and trusted certificates.
	 */
	SSLSocketFactory getSocketFactory() throws IOException;
}

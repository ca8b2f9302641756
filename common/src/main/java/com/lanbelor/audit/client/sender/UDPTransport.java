/*
 * Sends each syslog message as one UDP datagram, with no connection and no acknowledgement; open()
 * must run before send(), and close() frees the socket.
 */
package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.configuration.ConfigurationInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Syslog over UDP (RFC 5426): one datagram a message.
 */
public class UDPTransport implements SyslogTransportInterface {

	private DatagramSocket socket;
	private InetSocketAddress repository;

	@Override
	public void open(ConfigurationInterface conf) throws IOException {
		// The host is resolved again on each open(), so a changed host or port is picked up on the
		// next open.
		repository = new InetSocketAddress(conf.getHost(), conf.getPort());
		socket = new DatagramSocket();
	}

	@Override
	public void send(byte[] syslogMessage) throws IOException {
		socket.send(new DatagramPacket(syslogMessage, syslogMessage.length, repository));
	}

	@Override
	public void close() {
		if (socket != null) {
			socket.close();
		}
	}
}

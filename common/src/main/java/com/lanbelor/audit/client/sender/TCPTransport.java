package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.configuration.ConfigurationInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * Syslog over TLS (RFC 5425) when the configuration says so, over plain TCP (RFC 6587) otherwise:
 * each message goes with its length in octets before it.
 */
public class TCPTransport implements SyslogTransportInterface {

	private Socket socket;
	private OutputStream out;

	@Override
	public void open(ConfigurationInterface conf) throws IOException {
		if (conf.isTcpOverTls()) {
			SSLSocket tls = (SSLSocket) conf.getSocketFactory().createSocket(conf.getHost(), conf.getPort());
			try {
				tls.startHandshake();
			} catch (IOException e) {
				tls.close();
				throw e;
			}
			socket = tls;
		} else {
			socket = new Socket(conf.getHost(), conf.getPort());
		}
		out = socket.getOutputStream();
	}

	@Override
	public void send(byte[] syslogMessage) throws IOException {
		out.write((syslogMessage.length + " ").getBytes(StandardCharsets.US_ASCII));
		out.write(syslogMessage);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}
}

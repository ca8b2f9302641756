/*
 * Logs one info line for each finished TLS handshake, giving the negotiated protocol, cipher
 * suite, peer principal and peer host; it holds no state but the static logger.
 */
package com.lanbelor.security.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.log4j.Logger;

/**
 * Logs each completed TLS handshake: protocol, cipher suite and peer.
 */
public class VerboseHandshakeListener implements HandshakeCompletedListener {

	private static final Logger LOG = Logger.getLogger(VerboseHandshakeListener.class);

	public VerboseHandshakeListener() {
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		String peer;
		// getPeerPrincipal throws SSLPeerUnverifiedException when the peer sent no certificate, so
		// a placeholder name keeps the log line whole.
		try {
			peer = event.getPeerPrincipal().getName();
		} catch (SSLPeerUnverifiedException e) {
			peer = "unauthenticated peer";
		}
		LOG.info("Handshake completed: " + event.getSession().getProtocol() + " " + event.getCipherSuite()
				+ " with " + peer + " (" + event.getSession().getPeerHost() + ")");
	}
}

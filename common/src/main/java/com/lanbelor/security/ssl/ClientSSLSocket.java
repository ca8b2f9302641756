package com.lanbelor.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A TLS client socket with the given key store and trust store, and a check that the server's
 * certificate was issued to the host connected to.
 */
public class ClientSSLSocket
{
	private SSLSocket socket = null;
	private String host = null;

	public ClientSSLSocket()
	{
	}

	/**
	 * Connects and completes the handshake.
	 * @param suites the cipher suites enabled, or null for the defaults
	 */
	public SSLSocket init(int port, String host, String[] suites, KeyStore keyStore, String keyStorePassword, KeyStore trustStore)
			throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException
	{
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			this.host = host;
			this.socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
			try {
				if (suites != null) socket.setEnabledCipherSuites(suites);
				socket.startHandshake();
			} catch (IOException | RuntimeException e) {
				socket.close();
				throw e;
			}
			return socket;
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * @throws SSLPeerUnverifiedException when the server's certificate was not issued to the host
	 */
	public void verifyPeer() throws SSLPeerUnverifiedException
	{
		if (socket == null || !new SpiritHostnameVerifier(null).verify(host, socket.getSession())) {
			throw new SSLPeerUnverifiedException("Unable to verify the remote host " + host);
		}
	}
}

package com.lanbelor.security.junit;

import com.lanbelor.security.ssl.ServerSSLSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The server side of ServerSSLSocketTest: listens on port 8443 with the given stores and the suite the test client uses, accepts
 * one client, checks it and prints the line it sends.
 */
public class ServerSSLSocketTestThread implements Runnable {

	private final KeyStore keyStore;
	private final KeyStore trustStore;
	private final String keyStorePassword;

	public ServerSSLSocketTestThread(KeyStore keyStore, KeyStore trustStore, String keyStorePassword, String trustStorePassword) {
		this.keyStore = keyStore;
		this.trustStore = trustStore;
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	public void run() {
		ServerSSLSocket server = new ServerSSLSocket();
		try (SSLServerSocket listener = server.init(8443, new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" }, keyStore, keyStorePassword, trustStore, true);
				SSLSocket socket = (SSLSocket) listener.accept()) {
			server.verifyPeer(socket.getSession());
			System.err.println("READ FROM THE SSL SOCKET: " + new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Starts a TLS 1.2 server socket from ServerSSLSocket on a free port, connects one client on an
 * executor thread, and checks the connection with verifyPeer. Server and clients hold keys issued
 * by a stub certificate authority, and both trust it through one in-memory store. serveOne runs a
 * whole exchange: the client sends hello, the server reads it and calls verifyPeer. The server
 * then either answers got hello or checks the refusal message. Other tests cover a client listed
 * in a CRL passed to init, and OCSP requests when the force-check property is set.
 */
package com.lanbelor.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.stubs.security.CertificateAuthorityPeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TLS server socket from ServerSSLSocket accepts a loopback client that presents a
 * certificate, and verifyPeer checks the client's name and, when forced, its OCSP status.
 */
public class ServerSSLSocketLoopbackTest {

	/**
	 * The only suite the server enables, so the client's context must support it.
	 */
	private static final String[] SUITES = { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };
	private static CertificateAuthorityPeer ca;
	private static KeyStore serverKeys;
	private static KeyStore trust;
	/**
	 * A single thread runs the client side of each exchange; stopClient interrupts it after each
	 * test so a waiting client doesn't outlive the test.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@BeforeClass
	public static void setUp() throws Exception {
		ca = new CertificateAuthorityPeer("CN=Loopback Test CA");
		serverKeys = keyStore("server", "CN=localhost", null);
		trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca.getCertificate());
	}

	@AfterClass
	public static void tearDown() {
		ca.stop();
		System.clearProperty("spirit.ocsp.forceCheck");
	}

	@After
	public void stopClient() {
		executor.shutdownNow();
	}

	/**
	 * Generates a new RSA key pair and has the authority issue a certificate with the given
	 * subject, an optional OCSP URL and no CRL point. The key is stored under the alias with the
	 * shared store password and the chain leaf, then CA certificate.
	 */
	private static KeyStore keyStore(String alias, String subject, String ocspUrl) throws Exception {
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
		X509Certificate cert = ca.issue(subject, kp.getPublic(), ocspUrl, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, kp.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert, ca.getCertificate() });
		return ks;
	}

	/** Starts a client on another thread that sends one line and returns the server's reply. */
	private Future<String> client(int port, KeyStore clientKeys) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(clientKeys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// The lambda runs on the executor thread: the handshake happens on the first write, and
		// readLine blocks until the server answers or closes.
		return executor.submit(() -> {
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
				OutputStream out = socket.getOutputStream();
				out.write("hello\n".getBytes("UTF-8"));
				out.flush();
				return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			}
		});
	}

	/**
	 * Accepts one client, checks it with verifyPeer, and answers its line when the check passes.
	 * @param refusal null when the client must be accepted, else a part of the refusal message
	 */
	private void serveOne(KeyStore clientKeys, String refusal) throws Exception {
		ServerSSLSocket server = new ServerSSLSocket();
		server.setProtocols(new String[] { "TLSv1.2" });
		// Port 0 lets the system choose a free port, read back through getLocalPort; no CRL is
		// passed here, unlike in the CRL test.
		try (SSLServerSocket listener = server.init(0, SUITES, serverKeys, "changeit", trust, null, true)) {
			Future<String> reply = client(listener.getLocalPort(), clientKeys);
			try (SSLSocket socket = (SSLSocket) listener.accept()) {
				// The ten-second read timeout keeps a stalled client from hanging the test.
				socket.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				// The line is read before verifyPeer; reading data completes the handshake, so the
				// session then holds the client's certificates.
				String line = in.readLine();
				try {
					server.verifyPeer(socket.getSession());
					if (refusal != null) fail("verifyPeer must refuse this client");
				} catch (RuntimeException e) {
					// A refusal when acceptance was expected is rethrown. Otherwise its text must
					// contain the expected part, and the server returns without answering.
					if (refusal == null) throw e;
					assertTrue(e.toString(), e.toString().contains(refusal));
					return;
				}
				socket.getOutputStream().write(("got " + line + "\n").getBytes("UTF-8"));
				socket.getOutputStream().flush();
				// reply.get waits for the client thread, which must have read the server's line.
				assertEquals("got hello", reply.get());
			}
		}
	}

	@Test
	public void acceptsLoopbackClientWhoseCertificateNamesIt() throws Exception {
		serveOne(keyStore("client", "CN=127.0.0.1", null), null);
	}

	@Test
	public void peerCheckRefusesAnotherHostName() throws Exception {
		// The certificate is issued by the trusted authority, but its CN names another host than
		// the loopback address, so verifyPeer must refuse it with this message.
		serveOne(keyStore("client", "CN=elsewhere.example", null), "Hostname Verification Failed");
	}

	@Test
	public void clientListedInTheCrlIsRefused() throws Exception {
		KeyStore revoked = keyStore("client", "CN=127.0.0.1", null);
		ca.revoke((X509Certificate) revoked.getCertificate("client"));
		ServerSSLSocket server = new ServerSSLSocket();
		server.setProtocols(new String[] { "TLSv1.2" });
		// The authority's current CRL, which lists this client, goes to init, so the handshake
		// itself must fail before any verifyPeer.
		try (SSLServerSocket listener = server.init(0, SUITES, serverKeys, "changeit", trust, ca.currentCrl(), true)) {
			client(listener.getLocalPort(), revoked);
			try (SSLSocket socket = (SSLSocket) listener.accept()) {
				socket.setSoTimeout(10000);
				// startHandshake runs the server side of the handshake on the accepted socket; an
				// SSLHandshakeException is the expected outcome.
				socket.startHandshake();
				fail("a client whose certificate the CRL lists must be refused");
			} catch (SSLHandshakeException expected) {
			}
		}
	}

	@Test
	public void peerCheckAsksOcspWhenForced() throws Exception {
		System.setProperty("spirit.ocsp.forceCheck", "true");
		try {
			int before = ca.getOcspRequests();
			// A good client whose certificate carries an OCSP URL costs exactly one request.
			serveOne(keyStore("client", "CN=127.0.0.1", ca.getOcspUrl()), null);
			assertEquals(before + 1, ca.getOcspRequests());

			// a client that sends its own certificate alone: the issuer comes from the trust store
			KeyStore leafOnly = keyStore("client", "CN=127.0.0.1", ca.getOcspUrl());
			// The same key is stored again with a one-element chain; a second request to the
			// responder is expected.
			leafOnly.setKeyEntry("client", leafOnly.getKey("client", "changeit".toCharArray()), "changeit".toCharArray(),
					new X509Certificate[] { (X509Certificate) leafOnly.getCertificate("client") });
			serveOne(leafOnly, null);
			assertEquals(before + 2, ca.getOcspRequests());

			KeyStore revoked = keyStore("client", "CN=127.0.0.1", ca.getOcspUrl());
			ca.revoke((X509Certificate) revoked.getCertificate("client"));
			// A revoked certificate makes verifyPeer fail with this message; the count only has to
			// exceed before + 1.
			serveOne(revoked, "Server certificate is invalid");
			assertTrue(ca.getOcspRequests() > before + 1);
		} finally {
			// The property is cleared in finally so a failed assertion doesn't leave OCSP checks
			// forced for later tests; tearDown clears it again.
			System.clearProperty("spirit.ocsp.forceCheck");
		}
	}
}

/*
 * Starts one loopback HttpsServer for the class, with a key issued by a test CA, and builds trust
 * managers from the CA certificate through HttpsSocketSetup. The test opens a named
 * ClientHTTPSSocket handler with that trust and reads the body. It then revokes the server
 * certificate and sets up a second handler that is given the CA's current CRL, where the read must
 * fail with IOException.
 */
package com.lanbelor.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.stubs.security.CertificateAuthorityPeer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A named https set-up of ClientHTTPSSocket, with trust read by HttpsSocketSetup, reaches a
 * loopback https server, and refuses it once its certificate is on the set-up's CRL.
 */
public class ClientHTTPSSocketTest {

	private static CertificateAuthorityPeer ca;
	private static HttpsServer server;
	private static X509Certificate serverCert;
	private static TrustManager[] trust;

	@BeforeClass
	public static void start() throws Exception {
		ca = new CertificateAuthorityPeer("CN=HTTPS Test CA");
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
		serverCert = ca.issue("CN=localhost", kp.getPublic(), null, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain holds the CA certificate after the server's, so the server sends both in the
		// handshake.
		ks.setKeyEntry("server", kp.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { serverCert, ca.getCertificate() });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		// Every path gets a 200 answer with a fixed body, whose length is sent in the headers
		// before the body is written.
		server.createContext("/", exchange -> {
			byte[] body = "hello over tls".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		trust = HttpsSocketSetup.getInstance().getTrustedKeyManager(ca.getCertificate().getEncoded(), "changeit".toCharArray());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		ca.stop();
	}

	private static String read(String handler) throws IOException {
		// The host is localhost, matching the CN of the server certificate, and the port is the
		// one the server got at start.
		URL url = ClientHTTPSSocket.getSSLHandler(handler).Connect("https://localhost:" + server.getAddress().getPort() + "/");
		try (InputStream in = url.openConnection().getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	@Test
	public void connectsWithItsOwnTrustAndRefusesARevokedServer() throws Exception {
		// This handler is set up before the revocation and with no CRL, so the handshake succeeds.
		ClientHTTPSSocket.initSSLHandler("TEST", null, trust, null, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLSv1.2");
		assertEquals("hello over tls", read("TEST"));

		ca.revoke(serverCert);
		// The CRL is taken after the revocation, so it lists the server certificate; a separate
		// handler name keeps this set-up apart from the first.
		ClientHTTPSSocket.initSSLHandler("TEST-CRL", null, trust, ca.currentCrl(), null, "TLSv1.2");
		try {
			read("TEST-CRL");
			fail("a revoked server certificate must be refused");
		} catch (IOException expected) {
		}
	}
}

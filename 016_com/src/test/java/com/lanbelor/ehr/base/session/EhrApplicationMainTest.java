/*
 * Runs EhrApplication's main in a child JVM against a configuration folder whose SUSI properties
 * name a service and endpoints, one of them on a local HTTPS server. The test makes a key pair
 * with keytool, serves HTTPS with it and gives the child the same keystore as its trust store, so
 * the child's HTTPS call to /kbs is accepted. It then checks lines in the child's combined output
 * and that the service's folder was created.
 */
package com.lanbelor.ehr.base.session;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EhrApplication's main: the SUSI configuration "SpiritEhrPortal" of the configuration folder,
 * its endpoints, and the HTTPS connection to KBS_WSE (a local HTTPS server).
 */
public class EhrApplicationMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheConfigurationAndConnects() throws Exception {
		File ks = new File(tmp.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias",
				"server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// exitValue is read only after waitFor returned true, since it throws while the process
		// still runs; the test fails on a timeout or a non-zero exit.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, which is read back for the URLs; a backlog of
		// 0 uses the system default.
		HttpsServer kbs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		kbs.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Answers every request under /kbs with status 200 and the body "kbs".
		kbs.createContext("/kbs", ex -> {
			byte[] b = "kbs".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		kbs.start();
		try {
			String base = "https://127.0.0.1:" + kbs.getAddress().getPort();
			// Names the service EhrBaseService with folder "ehrbase", checked at the end, and
			// points clientWse at the server's /client and KBS_WSE at its /kbs.
			BehindTheCheck.cfgFile(tmp.getRoot(), "susi/SpiritEhrPortal.properties", "service.EhrBaseService=ehrbase\n"
					+ "Endpoints.wsEndpoint.clientWse=" + base + "/client\n" + "Endpoints.wsEndpoint.clientWse.ssl.Client=client\n"
					+ "Endpoints.wsEndpoint.KBS_WSE=" + base + "/kbs\n");
			Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), "-DspiritCfgDir=" + tmp.getRoot(), "-Djavax.net.ssl.trustStore=" + ks,
					"-Djavax.net.ssl.trustStorePassword=secret", "-Djavax.net.ssl.trustStoreType=PKCS12", EhrApplication.class.getName())
					.redirectErrorStream(true).start();
			// readAllBytes returns when the child closes its output, normally at exit, and
			// draining the pipe keeps the child from blocking on a full buffer.
			String out = new String(main.getInputStream().readAllBytes(), "UTF-8");
			main.waitFor(30, TimeUnit.SECONDS);
			assertTrue(out, out.contains("SusiCfg SpiritEhrPortal"));
			assertTrue(out, out.contains("WSE clientWse " + base + "/client"));
			assertTrue(out, out.contains("WSE clientWse http://testWseUrl"));
			assertTrue(out, out.contains("service started: SpiritEhrPortal/EhrBaseService"));
			// The result line "200 / OK" of the KBS call must be followed directly by "done".
			assertTrue(out, out.contains("200 / OK\ndone"));
			assertTrue("the service's folder", new File(tmp.getRoot(), "ehrbase").isDirectory());
		} finally {
			// Stops the server even when an assertion fails.
			kbs.stop(0);
		}
	}
}

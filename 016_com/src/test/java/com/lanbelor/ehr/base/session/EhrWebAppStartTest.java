package com.lanbelor.ehr.base.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web application in Jetty: its listener starts the EHR application, the licence check
 * refuses, and the loader servlet's request gets getInstance()'s report of the failure.
 */
public class EhrWebAppStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void licenceRefusalIsLoggedAndReported() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File log = tmp.newFile("jetty.log");
		Process jetty = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DspiritCfgDir=" + tmp.getRoot(), "org.eclipse.jetty.runner.Runner",
				"--host", "127.0.0.1", "--port", "" + port, "--path", "/ehr", "src/main/webapp").redirectErrorStream(true)
				.redirectOutput(log).start();
		try {
			HttpURLConnection c = null;
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				try {
					c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ehr/loader?Act=SDSLoad").openConnection();
					c.getResponseCode();
					break;
				} catch (java.net.ConnectException notYet) {
					Thread.sleep(200);
				}
			}
			assertEquals(500, c.getResponseCode());
			String body;
			try (InputStream in = c.getErrorStream()) {
				body = new String(in.readAllBytes(), "ISO-8859-1");
			}
			assertTrue(body, body.contains("EhrApplication init has failed for this reason: Please order a license to use this product/profile: EHR_PORTAL"));
			String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(out, out.contains("contextInitialized: EhrApplication start failed"));
			assertTrue(out, out.contains("NO_LICENSE"));
		} finally {
			jetty.destroy();
			jetty.waitFor(10, TimeUnit.SECONDS);
		}
	}
}

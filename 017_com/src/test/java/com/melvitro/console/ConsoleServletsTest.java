/*
 * Starts one console on a temporary webapp folder, with a configuration folder holding a German
 * language file, and checks its HTTP endpoints: the version service, multipart upload of files and
 * of a CA keystore, and language file lookup. The server and the webapp folder are shared by all
 * tests, so each test reads back files the console wrote there.
 */
package com.melvitro.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's own version, file and certificate upload and the language files, over HTTP.
 */
public class ConsoleServletsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File webapp;
	private static Server console;

	@BeforeClass
	public static void start() throws Exception {
		webapp = folder.newFolder("webapp");
		File cfg = folder.newFolder("cfg");
		// The German login texts sit under thirdparty/language/de/Console, matching the
		// application Console/Login and language de that the language test asks for.
		File language = new File(cfg, "thirdparty/language/de/Console");
		language.mkdirs();
		Files.write(new File(language, "Login.de").toPath(), "login.name=Benutzername\n".getBytes("UTF-8"));
		// Points the console at cfg before it starts; teardown clears the property so later test
		// classes do not see it.
		System.setProperty("spiritCfgDir", cfg.getPath());
		console = Console.start(webapp);
	}

	@AfterClass
	public static void stop() throws Exception {
		console.stop();
		System.clearProperty("spiritCfgDir");
	}

	@Test
	public void versionIsTheConsolesOwn() throws Exception {
		String answer = new Console.Client().call(console, "com.melvitro.version.VersionService", "getVersion");
		dalvotec.AppReleaseInfo info = new dalvotec.AppReleaseInfo();
		// The reply must quote the version and build number in the form "<version> build
		// <number>", and the build time stamp, all as a fresh AppReleaseInfo reports them.
		assertTrue(answer, answer.contains("\"" + info.getVersion() + " build " + info.getBuildNumber() + "\""));
		assertTrue(answer, answer.contains("\"" + info.getBuildTimeStamp() + "\""));
	}

	/** Jetty's webapp start needs servlet API 3 (getJspConfigDescriptor): no older copy may come first */
	@Test
	public void classPathHoldsNoOlderServletApi() throws Exception {
		// getResources lists every copy of ServletContext on the class path; ISO-8859-1 maps each
		// byte to one char, so the method name in the class file can be found by a plain string
		// search.
		for (URL u : Collections.list(getClass().getClassLoader().getResources("javax/servlet/ServletContext.class")))
			try (InputStream in = u.openStream()) {
				assertTrue(u.toString(), new String(in.readAllBytes(), "ISO-8859-1").contains("getJspConfigDescriptor"));
			}
	}

	/**
	 * The boundary XyZ must match the boundary in the Content-Type the tests send; the body holds
	 * one file part and then the closing delimiter.
	 */
	private static byte[] multipart(String field, String filename, String content) {
		return ("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes();
	}

	@Test
	public void filesAndCertificatesAreUploaded() throws Exception {
		Console.Client client = new Console.Client();
		String type = "multipart/form-data; boundary=XyZ";
		// Appending a space to the trimmed reply and comparing with one space asserts that the
		// reply is empty or only whitespace; the file then lands under upload with its own name.
		assertEquals(" ", client.post(Console.url(console, "/upload"), type, multipart("file", "codes.txt", "A^B")).trim() + " ");
		assertEquals("A^B", new String(Files.readAllBytes(new File(webapp, "upload/codes.txt").toPath())));

		// A part with an empty file name still answers 200 but stores nothing, so upload keeps
		// only codes.txt.
		client.post(Console.url(console, "/upload"), type, multipart("file", "", ""));
		assertEquals(200, client.status);
		assertEquals(1, new File(webapp, "upload").list().length);

		client.post(Console.url(console, "/cacertupload"), type, multipart("cert", "ca.jks", "KEYSTORE"));
		assertEquals("KEYSTORE", new String(Files.readAllBytes(new File(webapp, "WEB-INF/ldap/127.0.0.1/cacerts").toPath())));
	}

	@Test
	public void aRequestWithoutUploadKeepsTheCertificate() throws Exception {
		Console.Client client = new Console.Client();
		client.post(Console.url(console, "/cacertupload"), "multipart/form-data; boundary=XyZ", multipart("cert", "ca.jks", "KEPT"));
		// A post with no content type and no body is refused with 400 and leaves the stored
		// keystore as it was.
		client.post(Console.url(console, "/cacertupload"), null, null);
		assertEquals("KEPT", new String(Files.readAllBytes(new File(webapp, "WEB-INF/ldap/127.0.0.1/cacerts").toPath())));
		assertEquals(400, client.status);
	}

	@Test
	public void languageFilesComeFromTheClassPathThenTheConfigurationFolder() throws Exception {
		Console.Client client = new Console.Client();
		String en = client.post(Console.url(console, "/language?application=TransactionBroker&language=en"), null, null);
		assertTrue(en, en.contains("login.name=Login name"));
		String de = client.post(Console.url(console, "/language?application=Console/Login&language=de"), null, null);
		assertEquals("login.name=Benutzername\n", de);
		// A name climbing out with .. must return no key=value line.
		String none = client.post(Console.url(console, "/language?application=Console/../../x&language=de"), null, null);
		assertFalse(none, none.contains("="));
	}
}

/*
 * Starts Jetty on a free local port with the loader servlet and a store servlet under /ehr, stores
 * one document in the session area and one in the application area, then downloads both through
 * their loader URIs. All calls share one HTTP session through its cookie; a download without the
 * cookie must be refused with 403, and an unknown ID must fail with 500 and an error message.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.loader.LoaderServlet;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSServletExecStoreObjBase;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.base.session.BehindTheCheck;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Download of stored objects through the loader servlet (?Act=SDSLoad) in Jetty: the session of
 * the request's HTTP session stores them (a servlet of the test) and gives their loader URIs.
 */
public class DataStoreLoaderServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Stores a document in the session's area (?area=session) or the application's, answers its loader URI. */
	public static class StoreServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * Gets or creates the HTTP session, and the EHR session is made from it with a new
		 * transaction for each request.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				Transaction t = new Transaction(new Action("test"), "store", DataStoreTest.APPL);
				EhrSessionBase s = EhrApplication.getInstance().createEhrMultiServletSession(req.getSession(true), t);
				DataStorePluginAccess sds = DataStorePluginCreator.getSDSPluginAccess(s);
				// Any area value but "session", a missing one included, selects the application
				// area.
				SDSArea area = "session".equals(req.getParameter("area")) ? sds.getSessionArea() : sds.getApplicationArea();
				// For ?area=session this gives the name "session.txt", the body "document of
				// session.txt" and the store ID "session-doc".
				String name = req.getParameter("area") + ".txt";
				SDSStoreRsp rsp = sds.storeData(new SDSStoreRq(area, new SDSServletExecStoreObjBase(("document of " + name).getBytes("UTF-8"),
						"text/plain", name), new SDSMemBehavior(new int[0]), req.getParameter("area") + "-doc"));
				// Writes only the relative loader URI, which the test appends to its base URL.
				resp.getWriter().print(rsp.createLoaderUri(area, "txt"));
			} catch (Exception e) {
				// Wraps any failure to fit the doGet signature.
				throw new IOException(e);
			}
		}
	}

	@Test
	public void storedObjectsAreDownloaded() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		InMemoryDirectoryServer directory = BehindTheCheck.directory();
		EhrApplication app = null;
		// Port 0 lets the system pick a free port, read back from the connector once Jetty has
		// started.
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		try {
			DataStoreTest.storeCfgs(tmp.newFolder("store"));
			app = BehindTheCheck.start(DataStoreTest.APPL, DataStoreTest.APPL);
			// SESSIONS turns on HTTP sessions, which the store servlet and the cookie need.
			ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
			ctx.setContextPath("/ehr");
			ctx.addServlet(new ServletHolder(new LoaderServlet()), "/LoaderServlet");
			ctx.addServlet(new ServletHolder(new StoreServlet()), "/store");
			jetty.setHandler(ctx);
			jetty.start();
			String base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/ehr/";

			HttpURLConnection c = (HttpURLConnection) new URL(base + "store?area=session").openConnection();
			String uri = new String(c.getInputStream().readAllBytes(), "UTF-8");
			// Keeps only the name=value part before the first ';', dropping attributes such as the
			// path.
			String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			assertTrue(uri, uri.startsWith("LoaderServlet?Act=SDSLoad&SDSId="));
			c = (HttpURLConnection) new URL(base + "store?area=application").openConnection();
			// Sends the cookie so the application document is stored from the same HTTP session.
			c.setRequestProperty("Cookie", cookie);
			String appUri = new String(c.getInputStream().readAllBytes(), "UTF-8");

			c = (HttpURLConnection) new URL(base + uri).openConnection();
			c.setRequestProperty("Cookie", cookie);
			assertEquals(200, c.getResponseCode());
			assertTrue(c.getContentType(), c.getContentType().startsWith("text/plain"));
			// The loader sends the stored content type and the stored file name as an attachment.
			assertEquals("attachment; filename=\"session.txt\"", c.getHeaderField("Content-Disposition"));
			assertEquals("document of session.txt", new String(c.getInputStream().readAllBytes(), "UTF-8"));

			c = (HttpURLConnection) new URL(base + appUri).openConnection();
			c.setRequestProperty("Cookie", cookie);
			assertEquals("document of application.txt", new String(c.getInputStream().readAllBytes(), "UTF-8"));

			c = (HttpURLConnection) new URL(base + uri).openConnection();
			// Without the cookie the same URI is refused.
			assertEquals("no session", 403, c.getResponseCode());
			// Builds an ID naming an area the store does not know.
			c = (HttpURLConnection) new URL(base + "LoaderServlet?Act=SDSLoad&SDSId=" + Base64Util.encodeB64("1,unknownArea,unknownArea,doc")).openConnection();
			c.setRequestProperty("Cookie", cookie);
			assertEquals(500, c.getResponseCode());
			try (InputStream err = c.getErrorStream()) {
				// ISO-8859-1 maps each byte to one character, so decoding the error body cannot
				// fail.
				String body = new String(err.readAllBytes(), "ISO-8859-1");
				assertTrue(body, body.contains("DataStoreServletExecuter executeServletRequest SDSObj not found"));
			}
		} finally {
			// Stops Jetty before destroying the application and the directory.
			jetty.stop();
			if (app != null)
				app.destroy();
			directory.shutDown(true);
		}
	}
}

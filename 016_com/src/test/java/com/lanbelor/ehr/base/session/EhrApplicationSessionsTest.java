/*
 * Drives an EhrApplication started through BehindTheCheck through session creation, indexing,
 * async child sessions, destruction, timeout, replacement, log level, configuration reload and
 * destruction across two cluster members. One in-memory directory holding the stored configuration
 * CFG serves the whole class. Each test starts its own application, and destroy() tears it down
 * after the test. Servlet and user objects are dynamic proxies that answer a few methods by name;
 * the rest return null.
 */
package com.lanbelor.ehr.base.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.session.servlet.EhrMultiServletSession;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.ehr.shared.exception.EhrApplicationException;
import com.lanbelor.susi.core.SusiCfg;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sessions of the EHR application, behind its licence check (see BehindTheCheck).
 */
public class EhrApplicationSessionsTest {

	public static final String APPL = "EhrTestAppl";
	/**
	 * Stored configuration with %s as its log level; the session timeout of 0.02 (1.2 seconds,
	 * taken as minutes as the timeout test's message says), maxAsyncSession 2 and a 1-second
	 * monitor period let the timeout and limit cases happen within a test.
	 */
	public static final String CFG = "<configurationNode name='EhrApplication'>"
			+ "<configurationNode name='General'><configEntry name='General'><string key='logLevel' value='%s'/></configEntry></configurationNode>"
			+ "<configurationNode name='Session'><configEntry name='Session'><string key='sessionTimeOut' value='0.02'/>"
			+ "<int key='maxSession' value='100'/><int key='maxAsyncSession' value='2'/></configEntry></configurationNode>"
			+ "<configurationNode name='Monitor'><configEntry name='Monitor'><string key='mainMonitorThreadSleepSec' value='1'/>"
			+ "<string key='dataStoreTimerCleanThreadSec' value='1'/><int key='monitorExecutionCounterSleepIn100Millis' value='5'/></configEntry></configurationNode>"
			+ "<configurationNode name='Plugins'><configEntry name='Plugins'/></configurationNode></configurationNode>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started once before the class and shut down after it.
	 */
	private static InMemoryDirectoryServer directory;
	private EhrApplication app;

	@BeforeClass
	public static void startDirectory() throws Exception {
		directory = BehindTheCheck.directory();
		// The FINE variant is stored here; the reload test stores WARNING for a moment and then
		// restores FINE.
		BehindTheCheck.storeCfg(APPL, String.format(CFG, "FINE"));
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	@After
	public void destroy() {
		if (app != null)
			app.destroy();
		System.clearProperty("lanbelor.groups.cfgDir");
	}

	/**
	 * getLastAccessedTime always answers the current time, so a session built on this proxy does
	 * not time out.
	 */
	static HttpSession httpSession(final String id) {
		final ServletContext ctx = (ServletContext) Proxy.newProxyInstance(EhrApplicationSessionsTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getContextPath") ? "/ehr" : null);
		return (HttpSession) Proxy.newProxyInstance(EhrApplicationSessionsTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? id : m.getName().equals("getServletContext") ? ctx
						: m.getName().equals("getLastAccessedTime") ? System.currentTimeMillis() : null);
	}

	/**
	 * A user proxy that answers getUserID and getWSTrustCancel only.
	 */
	static EhrBaseUser user(final String id, final Object wsTrustCancel) {
		return (EhrBaseUser) Proxy.newProxyInstance(EhrApplicationSessionsTest.class.getClassLoader(), new Class<?>[] { EhrBaseUser.class },
				(p, m, a) -> m.getName().equals("getUserID") ? id : m.getName().equals("getWSTrustCancel") ? wsTrustCancel : null);
	}

	@Test
	public void sessionsAreCreatedIndexedFoundAndDestroyed() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		app = BehindTheCheck.start(APPL, APPL);
		Transaction t = new Transaction(new Action("test"), "sessions", APPL);

		EhrSessionBase s = app.createEhrMultiServletSession(httpSession("http-1"), t);
		assertSame(s, app.getEhrSession("http-1"));
		assertSame("the same HTTP session gives the same session", s, app.createEhrMultiServletSession(httpSession("http-1"), t));
		app.updateEhrSessionIndex(s, "http-1", "idx-2");
		assertSame(s, app.getEhrSession("idx-2"));
		assertSame("the original id stays", s, app.getEhrSession("http-1"));

		// The async sessions take their parent's user; with maxAsyncSession 2 from CFG two are
		// created and the third throws EhrApplicationException naming the limit.
		s.setUsr(user("u1", null));
		EhrAsyncSession a1 = app.createEhrAsyncSession(s);
		app.createEhrAsyncSession(s);
		assertSame(s.getUsr(), a1.getUsr());
		try {
			app.createEhrAsyncSession(s);
			fail("maxAsyncSession is 2");
		} catch (EhrApplicationException e) {
			assertTrue(e.getMessage().contains("maxAsyncSession"));
		}

		// Destroying under one key removes the session under both keys, so a second destroy by
		// either key returns false.
		assertTrue(app.destroyEhrSession("http-1"));
		assertTrue(s.isDestroyed());
		assertNull(app.getEhrSession("http-1"));
		assertFalse("already gone", app.destroyEhrSession("http-1"));
		assertFalse("destroyed under its other index", app.destroyEhrSession("idx-2"));
		assertNull(app.getEhrSession("idx-2"));

		// A plain session that is never touched again times out after 1.2 s; the loop polls every
		// 200 ms for up to 8 s, which leaves room for the 1-second monitor period.
		EhrPlainSession plain = new EhrPlainSession("plain-1");
		app.addEhrSession(plain);
		long end = System.currentTimeMillis() + 8000;
		while (app.getEhrSessions().containsKey("plain-1") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue("timed out after 0.02 minutes", plain.isDestroyed());
	}

	@Test
	public void aSessionOfAnotherTypeIsDestroyedWhenItsHttpSessionGetsAMultiServletSession() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		app = BehindTheCheck.start(APPL, APPL);
		Transaction t = new Transaction(new Action("test"), "replace", APPL);
		// A plain session already under "http-3" is replaced when a multi-servlet session is
		// created for the HTTP session with that id.
		EhrPlainSession plain = new EhrPlainSession("http-3");
		app.addEhrSession(plain);
		EhrSessionBase s = app.createEhrMultiServletSession(httpSession("http-3"), t);
		assertTrue(s instanceof EhrMultiServletSession);
		assertSame(s, app.getEhrSession("http-3"));
		assertTrue("the replaced session is destroyed", plain.isDestroyed());
	}

	@Test
	public void configurationReloadAndLogLevel() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		app = BehindTheCheck.start(APPL, APPL);
		Transaction t = new Transaction(new Action("test"), "reload", APPL);
		app.setLogLevel("FINEST", t);
		assertEquals(Level.FINEST, LogFactory.getAuditLogger(APPL).getLevel());
		// The unknown name "NO_LEVEL" sets the audit logger back to INFO.
		app.setLogLevel("NO_LEVEL", t);
		assertEquals(Level.INFO, LogFactory.getAuditLogger(APPL).getLevel());

		final AtomicInteger reloads = new AtomicInteger();
		// Counts reload notifications; exactly one is expected for the single reloadApplCfgs call.
		app.addApplicationListener(new EhrApplicationListener() {
			public void beforeDestroy(Transaction t) {
			}

			public void afterDestroy(Transaction t) {
			}

			public void afterReloadApplCfgs(SusiCfg susiCfg, Transaction t) {
				reloads.incrementAndGet();
			}
		});
		// WARNING is stored before the reload and FINE restored in finally, so later tests read
		// the original even if the reload throws.
		BehindTheCheck.storeCfg(APPL, String.format(CFG, "WARNING"));
		try {
			app.reloadApplCfgs(t);
		} finally {
			BehindTheCheck.storeCfg(APPL, String.format(CFG, "FINE"));
		}
		assertEquals(Level.WARNING, LogFactory.getAuditLogger(APPL).getLevel());
		assertEquals(1, reloads.get());
	}

	/** A session destroyed on one member is destroyed on the other (a child JVM). */
	@Test
	public void sessionDestroyReachesTheOtherMember() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		// The child gets this JVM's configuration folder and its lanbelor.ldap.properties value,
		// and holds "shared-1".
		Process child = BehindTheCheck.otherMember(tmp.getRoot(), new String[] { "-DspiritCfgDir=" + tmp.getRoot(),
				"-Dlanbelor.ldap.properties=" + System.getProperty("lanbelor.ldap.properties") }, OtherMember.class.getName(), "shared-1");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
			// otherMember has already set this JVM's group system properties when start creates
			// the group member.
			app = BehindTheCheck.start(APPL, APPL);
			// Waits for the child's "ready", printed once it holds the session; null would mean
			// the child ended first.
			assertEquals("ready", BehindTheCheck.answer(r, "ready"));
			long end = System.currentTimeMillis() + 20000;
			// Waits up to 20 s for the cluster to be in use; the test goes on even if it never is.
			while (!app.getGroupMember().isClusterUsed() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// The local session carries the id the child holds, and destroying it here must make
			// the child print "destroyed shared-1".
			app.addEhrSession(new EhrPlainSession("shared-1"));
			assertTrue(app.destroyEhrSession("shared-1"));
			assertEquals("destroyed shared-1", BehindTheCheck.answer(r, "destroyed", "not destroyed"));
		} finally {
			// The child is killed and awaited even when the test fails; it normally exits by
			// itself after reporting.
			child.destroy();
			child.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** The other member: holds the session of the argument and tells when it is destroyed. */
	public static class OtherMember {
		/**
		 * Adds the session under the argument's id, prints "ready", polls up to 60 s for its
		 * destruction, prints the result and exits with 0 in every case; errors go to standard
		 * error.
		 */
		public static void main(String[] args) {
			try {
				EhrApplication app = BehindTheCheck.start(APPL, APPL);
				EhrPlainSession s = new EhrPlainSession(args[0]);
				app.addEhrSession(args[0], s);
				System.out.println("ready");
				long end = System.currentTimeMillis() + 60000;
				while (!s.isDestroyed() && System.currentTimeMillis() < end)
					Thread.sleep(100);
				System.out.println((s.isDestroyed() ? "destroyed " : "not destroyed ") + args[0]);
				app.destroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.exit(0);
		}
	}
}

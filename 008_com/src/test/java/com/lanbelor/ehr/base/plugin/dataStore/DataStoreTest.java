/*
 * Exercises the data store plugin of a session in a single application started once for the class.
 * Its configuration and store folder live in a temporary folder, and the in-memory directory comes
 * from BehindTheCheck. Each test adds its own plain session under a distinct id, takes the plugin
 * access for it and works on both the session area and the application area. The tests cover
 * storing, reading, listing and removing in memory and on file, the clean-up rules (after read, by
 * timer, on session destroy) and the byte-array web service access. Because the application is
 * shared, data kept in the application area by one test stays visible to the next.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSStoreTimerClean;
import com.lanbelor.ehr.base.session.BehindTheCheck;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data store plugin of a session, behind the licence check (see BehindTheCheck).
 */
public class DataStoreTest {

	/**
	 * Name under which the application configuration is stored; start passes it twice to
	 * BehindTheCheck.start.
	 */
	public static final String APPL = "EhrSdsAppl";

	/**
	 * As a class rule the folder exists before start runs and is deleted only after destroy.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started in start and shut down in destroy, which closes its open connections too.
	 */
	private static InMemoryDirectoryServer directory;
	/** One application for all tests, as in a running JVM: the data store handler hooks its timer to the first one only. */
	private static EhrApplication app;

	/** The application's configuration with the data store plugin, and the plugin's with the store folder. */
	public static void storeCfgs(File storeDir) throws Exception {
		// The monitor and the data store clean thread run every second, which lets the timer test
		// see t1 vanish well inside its 8 second wait; the Plugins entry switches the data store
		// plugin on.
		BehindTheCheck.storeCfg(APPL, "<configurationNode name='EhrApplication'>"
				+ "<configurationNode name='General'><configEntry name='General'><string key='logLevel' value='INFO'/></configEntry></configurationNode>"
				+ "<configurationNode name='Session'><configEntry name='Session'><string key='sessionTimeOut' value='30'/>"
				+ "<int key='maxSession' value='100'/><int key='maxAsyncSession' value='2'/></configEntry></configurationNode>"
				+ "<configurationNode name='Monitor'><configEntry name='Monitor'><string key='mainMonitorThreadSleepSec' value='1'/>"
				+ "<string key='dataStoreTimerCleanThreadSec' value='1'/></configEntry></configurationNode>"
				+ "<configurationNode name='Plugins'><configEntry name='DataStorePlugin'><boolean key='active' value='true'/></configEntry></configurationNode>"
				+ "</configurationNode>");
		// The File concatenates as its path, so the plugin stores under the temporary store folder
		// that the file checks below look into.
		BehindTheCheck.storeCfg("DataStorePlugin", "<configurationNode name='DataStorePlugin'><configurationNode name='General'>"
				+ "<configEntry name='General'><string key='storeDir' value='" + storeDir + "'/></configEntry></configurationNode></configurationNode>");
	}

	@BeforeClass
	public static void start() throws Exception {
		directory = BehindTheCheck.directory();
		// Points the configuration directory at the temporary root before any configuration is
		// written or the application is started.
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		storeCfgs(tmp.newFolder("store"));
		// app stays null if start fails, which destroy checks before destroying it.
		app = BehindTheCheck.start(APPL, APPL);
	}

	@AfterClass
	public static void destroy() {
		if (app != null)
			app.destroy();
		directory.shutDown(true);
	}

	/**
	 * With no arguments no clean-up rule is passed; each int given is one rule, such as
	 * SDSMemBehavior.cleanUpAfterRead.
	 */
	static SDSMemBehavior mem(int... cleanUp) {
		return new SDSMemBehavior(cleanUp);
	}

	/**
	 * Same varargs as mem, for objects written to the store folder.
	 */
	static SDSFsBehavior fs(int... cleanUp) {
		return new SDSFsBehavior(cleanUp);
	}

	@Test
	public void storeReadListRemoveInMemoryAndOnFile() throws Exception {
		EhrSessionBase s = new EhrPlainSession("sds-1");
		app.addEhrSession(s);
		DataStorePluginAccess sds = DataStorePluginCreator.getSDSPluginAccess(s);
		SDSArea session = sds.getSessionArea();
		SDSArea appArea = sds.getApplicationArea();

		// With an ID given, the store answers with that same ID.
		assertEquals("m1", sds.storeData(new SDSStoreRq(session, "in memory", mem(), "m1")).getStoreID());
		assertEquals("f1", sds.storeData(new SDSStoreRq(session, new StringBuilder("on file"), fs(), "f1", false)).getStoreID());
		sds.storeData(new SDSStoreRq(appArea, "bytes".getBytes(), fs(), "a1", false));
		// A null ID makes the store generate one; the test only asks for more than 10 characters.
		String made = sds.storeData(new SDSStoreRq(session, "no id", mem(), null)).getStoreID();
		assertTrue(made, made.length() > 10);

		assertEquals("in memory", sds.readData(new SDSReadRq(session, "m1")).getStoreObj());
		assertEquals("on file", sds.readData(new SDSReadRq(session, "f1")).getStoreObj().toString());
		assertArrayEquals("bytes".getBytes(), (byte[]) sds.readData(new SDSReadRq(appArea, "a1")).getStoreObj());
		// A file object lies at store/<area path>/<id>.sdso under the configured folder.
		File f1 = new File(tmp.getRoot(), "store/" + session.getAreaPath() + "/f1.sdso");
		assertTrue(f1.getPath(), f1.isFile());
		// An unknown ID gives a null object rather than an exception.
		assertNull(sds.readData(new SDSReadRq(session, "nope")).getStoreObj());
		final AtomicReference<String> streamed = new AtomicReference<String>();
		// The stream variant hands the stored bytes to the callback as an input stream.
		sds.readData(new SDSReadRq(appArea, "a1"), (in, obj) -> streamed.set(new String(in.readAllBytes())));
		assertEquals("bytes", streamed.get());

		// Counts m1, f1 and the generated ID; a1 sits in the application area and is not counted.
		assertEquals(3, sds.listArea(new SDSListRq(session, null), null).getItmes().size());
		// The pattern f\d* keeps only f1, which prints with its ID and kind.
		assertEquals("[f1 fs]", sds.listArea(new SDSListRq(session, "f\\d*"), null).getItmes().toString());

		try {
			// Storing under an existing ID must fail here.
			sds.storeData(new SDSStoreRq(session, "again", mem(), "m1"));
			fail("m1 exists");
		} catch (EhrException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}
		// With the last argument true the existing f1 is replaced, here by a String in place of
		// the StringBuilder.
		sds.storeData(new SDSStoreRq(session, "replaced", fs(), "f1", true));
		assertEquals("replaced", sds.readData(new SDSReadRq(session, "f1")).getStoreObj());
		try {
			// An ID that climbs out of the area directory is refused.
			sds.storeData(new SDSStoreRq(session, "x", fs(), "../../outside", false));
			fail("outside of the area");
		} catch (EhrException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("outside of the area directory"));
		}

		// The first removal reports true and deletes the file; the second finds nothing and
		// reports false.
		assertTrue(sds.removeData(new SDSRemoveRq(session, "f1")).isRemoved());
		assertFalse(f1.exists());
		assertFalse(sds.removeData(new SDSRemoveRq(session, "f1")).isRemoved());
		assertNull(sds.readData(new SDSReadRq(session, "f1")).getStoreObj());
	}

	@Test
	public void cleanUpRulesAndTimer() throws Exception {
		EhrSessionBase s = new EhrPlainSession("sds-2");
		app.addEhrSession(s);
		DataStorePluginAccess sds = DataStorePluginCreator.getSDSPluginAccess(s);
		SDSArea session = sds.getSessionArea();
		SDSArea appArea = sds.getApplicationArea();

		// cleanUpAfterRead lets the object be read once; the second read returns null.
		sds.storeData(new SDSStoreRq(session, "once", mem(SDSMemBehavior.cleanUpAfterRead), "r1"));
		assertEquals("once", sds.readData(new SDSReadRq(session, "r1")).getStoreObj());
		assertNull("removed after read", sds.readData(new SDSReadRq(session, "r1")).getStoreObj());

		SDSMemBehavior timed = mem();
		// Timer clean with an argument of 1; the loop below polls every 200 ms for at most 8
		// seconds until t1 is gone.
		timed.setStoreTimerClean(new SDSStoreTimerClean(1));
		sds.storeData(new SDSStoreRq(appArea, "timed", timed, "t1"));
		// Although it sits in the application area, s1 is tied to the destruction of session
		// sds-2, which stored it.
		sds.storeData(new SDSStoreRq(appArea, "session bound", fs(SDSMemBehavior.cleanUpSessionDestroy), "s1", false));
		sds.storeData(new SDSStoreRq(appArea, "kept", fs(), "k1", false));
		long end = System.currentTimeMillis() + 8000;
		while (sds.readData(new SDSReadRq(appArea, "t1")).getStoreObj() != null && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertNull("the timer removed it", sds.readData(new SDSReadRq(appArea, "t1")).getStoreObj());
		// k1 has no rule, so it outlives the timer.
		assertEquals("kept", sds.readData(new SDSReadRq(appArea, "k1")).getStoreObj());

		// A second session is added before sds-2 is destroyed, so the application area can still
		// be read afterwards.
		EhrSessionBase other = new EhrPlainSession("sds-3");
		app.addEhrSession(other);
		DataStorePluginAccess otherSds = DataStorePluginCreator.getSDSPluginAccess(other);
		app.destroyEhrSession("sds-2");
		assertNull("cleaned with its session", otherSds.readData(new SDSReadRq(appArea, "s1")).getStoreObj());
		assertEquals("kept", otherSds.readData(new SDSReadRq(appArea, "k1")).getStoreObj());
	}

	@Test
	public void byteArrayWebServiceAccess() throws Exception {
		EhrSessionBase s = new EhrPlainSession("sds-4");
		app.addEhrSession(s);
		// The same plugin, fetched by name and cast to its web service access.
		DataStorePluginWsAccess ws = (DataStorePluginWsAccess) s.getPluginAccess(DataStorePluginCreator.PLUGIN_NAME);
		// The session store takes the file behavior in the third argument and the application
		// store the memory behavior in the fourth, with the other position left null.
		ws.storeSessionData(new SDSStoreWsRq("session bytes".getBytes(), "w1", fs(), null, null, false));
		ws.storeAppData(new SDSStoreWsRq("app bytes".getBytes(), "w2", null, mem(), null, false));
		assertArrayEquals("session bytes".getBytes(), ws.readSessionData(new SDSReadWsRq("w1")).getStoreObj());
		assertArrayEquals("app bytes".getBytes(), ws.readAppData(new SDSReadWsRq("w2")).getStoreObj());
		assertTrue(ws.removeSessionData(new SDSRemoveWsRq("w1")).isRemoved());
		assertTrue(ws.removeAppData(new SDSRemoveWsRq("w2")).isRemoved());
		assertNull(ws.readSessionData(new SDSReadWsRq("w1")).getStoreObj());
	}
}

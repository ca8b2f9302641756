package com.lanbelor.ehr.base.plugin.dataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.base.session.BehindTheCheck;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data store's share of data and of index between two members of a cluster (this JVM and a
 * child JVM), each with its own directory and store folder, and the same session.
 */
public class DataStoreClusterTest {

	static final String SESSION = "sds-shared";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dataAndIndexAreSharedAndRemoved() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		InMemoryDirectoryServer directory = BehindTheCheck.directory();
		EhrApplication app = null;
		Process child = null;
		try {
			DataStoreTest.storeCfgs(tmp.newFolder("store"));
			child = BehindTheCheck.otherMember(tmp.getRoot(), OtherMember.class.getName(), "-DspiritCfgDir=" + tmp.newFolder("child"));
			BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()));
			PrintWriter w = new PrintWriter(child.getOutputStream(), true);
			app = BehindTheCheck.start(DataStoreTest.APPL, DataStoreTest.APPL);
			assertEquals("ready", BehindTheCheck.answer(r, "ready", "d1 ", "i1 ", "list "));
			long end = System.currentTimeMillis() + 20000;
			while (!app.getGroupMember().isClusterUsed() && System.currentTimeMillis() < end)
				Thread.sleep(100);

			EhrPlainSession s = new EhrPlainSession(SESSION);
			app.addEhrSession(s);
			DataStorePluginAccess sds = DataStorePluginCreator.getSDSPluginAccess(s);
			SDSArea area = sds.getSessionArea();
			SDSStoreRq data = new SDSStoreRq(area, "shared data", new SDSMemBehavior(new int[0]), "d1");
			data.setGroupBehavior(new GroupDistributionBehavior(GroupDistributionBehavior.groupBeaviorShareData));
			sds.storeData(data);
			SDSStoreRq index = new SDSStoreRq(area, "kept here", new SDSFsBehavior(new int[0]), "i1", false);
			index.setGroupBehavior(new GroupDistributionBehavior(GroupDistributionBehavior.groupBeaviorShareIndex));
			sds.storeData(index);

			w.println("read d1");
			assertEquals("d1 = shared data", BehindTheCheck.answer(r, "ready", "d1 ", "i1 ", "list "));
			w.println("read i1");
			assertEquals("read from this member", "i1 = kept here", BehindTheCheck.answer(r, "ready", "d1 ", "i1 ", "list "));
			w.println("list");
			String list = BehindTheCheck.answer(r, "ready", "d1 ", "i1 ", "list ");
			assertTrue(list, list.contains("d1 mem") && list.contains("i1 fs"));

			assertTrue(sds.removeData(new SDSRemoveRq(area, "i1")).isRemoved());
			w.println("read i1");
			assertEquals("removed on the other member too", "i1 = null", BehindTheCheck.answer(r, "ready", "d1 ", "i1 ", "list "));
			assertEquals("shared data", sds.readData(new SDSReadRq(area, "d1")).getStoreObj());
		} finally {
			if (child != null) {
				child.destroy();
				child.waitFor(10, TimeUnit.SECONDS);
			}
			if (app != null)
				app.destroy();
			directory.shutDown(true);
			System.clearProperty("lanbelor.groups.cfgDir");
		}
	}

	/** The other member: the same session; reads and lists its session area as told on standard input. */
	public static class OtherMember {
		public static void main(String[] args) throws Exception {
			BehindTheCheck.directory();
			DataStoreTest.storeCfgs(new File(System.getProperty("spiritCfgDir"), "store"));
			EhrApplication app = BehindTheCheck.start(DataStoreTest.APPL, DataStoreTest.APPL);
			EhrPlainSession s = new EhrPlainSession(SESSION);
			app.addEhrSession(s);
			DataStorePluginAccess sds = DataStorePluginCreator.getSDSPluginAccess(s);
			System.out.println("ready");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String l; (l = in.readLine()) != null;) {
				if (l.startsWith("read ")) {
					String id = l.substring(5);
					System.out.println(id + " = " + sds.readData(new SDSReadRq(sds.getSessionArea(), id)).getStoreObj());
				} else if (l.equals("list")) {
					System.out.println("list " + sds.listArea(new com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq(sds.getSessionArea(), null), null).getItmes());
				}
			}
			System.exit(0);
		}
	}
}

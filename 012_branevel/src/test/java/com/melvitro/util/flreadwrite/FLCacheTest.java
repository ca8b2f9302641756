/*
 * Runs FLCache against a real JGroups group. A second channel on a loopback port joins so that the
 * cache sees the cluster in use. Two series' file locations are then cached under keys k1 and k2,
 * and their waiting ".flush" instances are moved to the store by removeFileLocation. Finally the
 * holder directories and the lock file are checked. The process-wide system properties and the
 * copied group configuration are set up before FLCache is first touched.
 */
package com.melvitro.util.flreadwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.groups.util.GroupCfgUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.jgroups.JChannel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File locations of two series kept on disk while the cluster (the FQ group with a second member
 * on loopback) is used.
 */
public class FLCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addReadAndRemoveTwoSeriesUnderClusterLock() throws Exception {
		File cfgDir = tmp.newFolder("spiritCfg");
		File groupCfg = new File(cfgDir, "groups/" + GroupCfgUtil.DefaultGroupCfg_FQ + ".xml");
		groupCfg.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/groups/SpiritFQ.xml")) {
			Files.copy(in, groupCfg.toPath());
		}
		// Both ports are listed as loopback hosts. This node takes p1, and the port property reads
		// p2 only when the second channel is built from the same file.
		int p1 = freePort(), p2 = freePort();
		System.setProperty("spiritCfgDir", cfgDir.getPath());
		System.setProperty("lanbelor.groups.fq.hosts", "127.0.0.1[" + p1 + "],127.0.0.1[" + p2 + "]");
		System.setProperty("lanbelor.groups.fq.port", "" + p1);
		// With only this node, the cluster counts as not used; the same call turns true once the
		// other channel has connected.
		assertFalse(FLCache.getClusterService().isClusterUsed());
		System.setProperty("lanbelor.groups.fq.port", "" + p2);
		JChannel other = new JChannel(groupCfg);
		other.connect(GroupCfgUtil.DefaultGroupCfg_FQ);
		try {
			assertTrue(FLCache.getClusterService().isClusterUsed());
			File holder = FLCache.getFileLocationHolderDir();
			// The holder directory is FLCache inside the directory named by spiritCfgDir.
			assertEquals(new File(cfgDir, "FLCache"), holder);
			File store = tmp.newFolder("store");
			ArchiveLogMessage log = new ArchiveLogMessage(new Action("FLCacheTest"), "FLCache");

			SeriesDto s1 = series("1.2.3.1", store, "s1");
			SeriesDto s2 = series("1.2.3.2", store, "s2");
			// The location returned for k1 has no primary key, although the series' location had
			// 8.
			FileLocationDto fl1 = FLCache.addFileLocation("k1", s1.getFileLocations().get(0), log);
			FLCache.addFileLocation("k2", s2.getFileLocations().get(0), log);
			assertNull(fl1.getPk());
			// Each key gets its own subdirectory, holding the location as fileLocation.dto.
			assertTrue(new File(holder, "k1/fileLocation.dto").isFile());
			// the received instances wait in the holder
			Files.write(new File(holder, "k1/1.1.flush").toPath(), new byte[] { 1 });
			Files.write(new File(holder, "k2/2.1.flush").toPath(), new byte[] { 2 });
			Files.write(new File(holder, "k2/2.2.flush").toPath(), new byte[] { 3 });

			FileLocationDto read = FLCache.getFileLocation("k1", log);
			assertEquals("k1", read.getFileLocationTmpHolderID());
			assertEquals(store.getPath(), read.getMnt());
			assertEquals("s1", read.getPath());
			// An unknown key gives null rather than throwing.
			assertNull(FLCache.getFileLocation("none", log));

			// The instance files lose their ".flush" suffix as they land under mount and path,
			// e.g. holder/k2/2.1.flush becomes store/s2/2.1.
			FLCache.removeFileLocation(new ArrayList<SeriesDto>(Arrays.asList(s1, s2)), log, false);
			// series 2 was used once: its instances moved to the store, its holder is gone
			assertTrue(new File(store, "s2/2.1").isFile());
			assertTrue(new File(store, "s2/2.2").isFile());
			assertFalse(new File(holder, "k2").exists());
			// series 1 was added and read: one flush leaves its holder
			assertTrue(new File(store, "s1/1.1").isFile());
			assertTrue(new File(holder, "k1/fileLocation.dto").isFile());
			// A second removal of series 1 deletes the k1 directory, fileLocation.dto included.
			FLCache.removeFileLocation(new ArrayList<SeriesDto>(Arrays.asList(s1)), log, false);
			assertFalse(new File(holder, "k1").exists());
			assertTrue("cluster lock taken", new File(holder, "cluster.lock").isFile());

			try {
				// Listing one series twice makes the call throw. Since s1 and s2 share series key
				// 7 yet passed together above, the check does not rest on that key alone.
				FLCache.removeFileLocation(new ArrayList<SeriesDto>(Arrays.asList(s1, s1)), log, false);
				fail("same series twice");
			} catch (Exception e) {
				assertTrue(e.getMessage().contains("two times same series"));
			}
		} finally {
			// Closed in finally so the second member leaves the group even when an assertion
			// fails.
			other.close();
		}
	}

	/**
	 * Builds a series with one DICOM file location whose mount is the store folder and whose path
	 * is the given subfolder, so moved instances land in store/path.
	 */
	private static SeriesDto series(String uid, File store, String path) {
		SeriesDto s = new SeriesDto();
		s.setSeriesUID(uid);
		s.setPk(7L);
		FileLocationDto fl = new FileLocationDto();
		fl.setPk(8L);
		fl.setDtype("DICOM");
		fl.setMnt(store.getPath());
		fl.setPath(path);
		s.addFileLocation(fl);
		return s;
	}

	/**
	 * Binding port 0 lets the system pick a free port, which is read and then released when the
	 * socket closes on return.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}

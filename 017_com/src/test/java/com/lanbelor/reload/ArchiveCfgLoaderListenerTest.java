/*
 * Checks that starting the console web application, after archive configuration data has been
 * imported into the test directory, leaves the archive device's configuration loaded inside that
 * application and the device present in the directory.
 */
package com.lanbelor.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.console.Console;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldif.LDIFReader;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's web application loads the archive device's configuration when it starts.
 */
public class ArchiveCfgLoaderListenerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void consoleStartLoadsTheArchiveConfiguration() throws Exception {
		// The property is set before the directory and the web application start, so both use the
		// temporary configuration folder.
		System.setProperty("spiritCfgDir", folder.newFolder("cfg").getPath());
		InMemoryDirectoryServer directory = Console.startDirectory();
		Server console = null;
		try {
			// The data is imported before the console starts, because the loading happens at
			// start-up.
			directory.importFromLDIF(false, new LDIFReader(DcmSrvCfgLoader.class.getResourceAsStream("/ldap/archive-configuration.ldif")));
			console = Console.start(folder.newFolder("webapp"));
			// the web application's classes are its own: ask its class loader
			ClassLoader webapp = ((WebAppContext) console.getHandler()).getClassLoader();
			// Called by reflection because the test's own copy of these classes is a different
			// class, with its own static state.
			assertEquals(Boolean.TRUE, webapp.loadClass(DcmSrvCfgLoader.class.getName()).getMethod("isCfgLoaded").invoke(null));
			Object cfg = webapp.loadClass(DcmDeviceCfg.class.getName()).getMethod("getInstance").invoke(null);
			assertEquals(1, ((java.util.Map) cfg.getClass().getMethod("getListDcmSrv").invoke(cfg)).size());
			// 2000 is boxed to Integer, so this holds only if the getter's value is an Integer
			// equal to 2000.
			assertEquals(2000, cfg.getClass().getMethod("getDbFlushThreadSleepTime").invoke(cfg));
			assertTrue(new DicomDeviceManager().isDeviceExisting(DcmSrvCfgLoader.getDeviceName()));
		} finally {
			if (console != null)
				console.stop();
			// The settings properties are cleared so that later tests in the same JVM do not see
			// this directory.
			directory.shutDown(true);
			System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
			System.clearProperty("spiritCfgDir");
		}
	}
}

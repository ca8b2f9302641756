package com.lanbelor.ehr.base.session;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ehr.base.config.EhrApplicationCfg;
import com.lanbelor.ehr.base.config.EhrConfigManager;
import com.lanbelor.ehr.base.groups.EhrBaseGroupMember;
import com.lanbelor.ehr.base.groups.session.EhrBaseGroupHandler_Session;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * The state EhrApplication's start builds after its licence check (which the licence server's
 * stand-in always refuses): the application's configuration from the store, its SUSI
 * configuration, the instance, the monitor thread with the session invalidation, and the cluster
 * member with its session handler.
 */
public class BehindTheCheck {

	public static InMemoryDirectoryServer directory() throws Exception {
		InMemoryDirectoryServer server = LocalDirectory.start(0);
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(server).getPath());
		return server;
	}

	/** Writes the file of the configuration folder (-DspiritCfgDir). */
	public static void cfgFile(File cfgDir, String path, String text) throws Exception {
		File f = new File(cfgDir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Stores the configuration (XML of its nodes) under the name. */
	public static void storeCfg(String name, String nodes) throws Exception {
		ConfigurationManager m = new ConfigurationManager();
		Configuration cfg;
		try {
			cfg = m.reloadConfigurationFor(name);
			cfg = new Configuration(name, cfg.getDN(), null, ConfigurationManager.parse("<configuration>" + nodes + "</configuration>"));
		} catch (Exception notStored) {
			cfg = new Configuration(name, null, null, ConfigurationManager.parse("<configuration>" + nodes + "</configuration>"));
		}
		m.writeConfiguration(cfg, false);
	}

	public static EhrApplication start(String applName, String groupCfgPrefix) throws Exception {
		Transaction t = new Transaction(Action.EHR_APPL_START, "test start behind the licence check", applName);
		Constructor<EhrApplication> c = EhrApplication.class.getDeclaredConstructor();
		c.setAccessible(true);
		EhrApplication app = c.newInstance();
		Method initSusi = EhrApplication.class.getDeclaredMethod("initSusi", String.class, Transaction.class);
		initSusi.setAccessible(true);
		initSusi.invoke(app, applName, t);
		set(null, "_applicationName", applName);
		set(null, "_licenseProductName", "EHR_PORTAL");
		EhrConfigManager.initMASTERApplicationConfiguration(applName, t);
		set(app, "_ehrApplCfg", EhrConfigManager.loadEhrApplicationCfg(applName, t));
		set(null, "_instance", app);
		EhrBaseMonitorThread.getInstance(applName, (int) app.getEhrApplicationCfg().getDoubleValueFor(EhrApplicationCfg.DOUBLE_mainMonitorThreadSleepSec), false).start();
		EhrBaseMonitorThread.getNullAbleInstance().addListener(new EhrBaseSessionInvalidationThread(1));
		EhrBaseGroupMember member = new EhrBaseGroupMember(groupCfgPrefix);
		set(app, "_groupMember", member);
		if (HandlerRegistry.getInstance().getHandler(member.getHandlerType()) == null)
			HandlerRegistry.getInstance().registerHandler(new EhrBaseGroupHandler_Session(member.getHandlerType()));
		member.start();
		t.stop();
		return app;
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = EhrApplication.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}

/*
 * Reads every plugin descriptor the class loader can see and turns each into a PluginCfg, kept in
 * a map sorted by plugin name, logging each find in the caller's transaction.
 */
package com.lanbelor.ehr.base.config;

import com.melvitro.archive.log.transaction.Transaction;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Finds the plugins on the class path: each plugin's jar holds META-INF/ehrbase-plugin.properties
 * with name, creator (its EhrBasePluginCreator class) and notifyAppStarted.
 */
public class PluginScanner {

	public static final String DESCRIPTOR = "META-INF/ehrbase-plugin.properties";

	public Map<String, PluginCfg> scan(Transaction t) throws Exception {
		Map<String, PluginCfg> plugins = new TreeMap<String, PluginCfg>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = PluginScanner.class.getClassLoader();
		// getResources returns one URL for each jar that holds the descriptor. A missing
		// notifyAppStarted gives false, a missing name makes the TreeMap put throw
		// NullPointerException, and a later plugin with the same name replaces an earlier one.
		Enumeration<URL> urls = cl.getResources(DESCRIPTOR);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			Properties p = new Properties();
			InputStream in = url.openStream();
			try {
				p.load(in);
			} finally {
				in.close();
			}
			PluginCfg cfg = new PluginCfg(p.getProperty("name"), p.getProperty("creator"), Boolean.parseBoolean(p.getProperty("notifyAppStarted")));
			t.addFine("PluginScanner: " + cfg + " in " + url);
			plugins.put(cfg.getName(), cfg);
		}
		return plugins;
	}
}

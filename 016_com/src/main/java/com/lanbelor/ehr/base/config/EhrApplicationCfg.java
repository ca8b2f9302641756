/*
 * Keys of an EHR application's configuration, plus the map of active plugins that is rebuilt
 * whenever the configuration is set by matching the entries under EhrApplication/Plugins against
 * the plugins a class path scan finds. The prefixes BOOL_, DOUBLE_, INT_ and STR_ match the
 * EhrConfigBase getter for each value, and NODE_plugins is read as a node of entries.
 */
package com.lanbelor.ehr.base.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of an EHR application (stored under the application's name): its sessions,
 * monitor threads, log level, and its plugins (entries of EhrApplication/Plugins, each named by a
 * plugin and with the flag "active").
 */
public class EhrApplicationCfg extends EhrConfigBase {

	public static final CfgKeyDefine BOOL_startMonitorExecutionCounter = new CfgKeyDefine("EhrApplication", "Monitor", "startMonitorExecutionCounter");
	public static final CfgKeyDefine BOOL_writeDaemonLogs = new CfgKeyDefine("EhrApplication", "Monitor", "writeDaemonLogs");
	public static final CfgKeyDefine DOUBLE_dataStoreTimerCleanThreadSec = new CfgKeyDefine("EhrApplication", "Monitor", "dataStoreTimerCleanThreadSec");
	public static final CfgKeyDefine DOUBLE_mainMonitorThreadSleepSec = new CfgKeyDefine("EhrApplication", "Monitor", "mainMonitorThreadSleepSec");
	public static final CfgKeyDefine INT_monitorExecutionCounterSleepIn100Millis = new CfgKeyDefine("EhrApplication", "Monitor", "monitorExecutionCounterSleepIn100Millis");
	public static final CfgKeyDefine DOUBLE_sessionTimeOut = new CfgKeyDefine("EhrApplication", "Session", "sessionTimeOut");
	public static final CfgKeyDefine INT_maxAsyncSession = new CfgKeyDefine("EhrApplication", "Session", "maxAsyncSession");
	public static final CfgKeyDefine INT_maxSession = new CfgKeyDefine("EhrApplication", "Session", "maxSession");
	public static final CfgKeyDefine STR_logLevel = new CfgKeyDefine("EhrApplication", "General", "logLevel");
	/**
	 * Its path selects the Plugins node, whose entries are named by plugin; its entry "active" is
	 * the flag read on each of them.
	 */
	public static final CfgKeyDefine NODE_plugins = new CfgKeyDefine("EhrApplication", "Plugins", "active");

	/**
	 * Replaced as a whole at the end of afterSetLdapCfg, so a load that throws leaves the previous
	 * map in place.
	 */
	private HashMap<String, PluginCfg> plugins = new HashMap<String, PluginCfg>();

	public EhrApplicationCfg(String applName) {
		super(applName);
	}

	/**
	 * Scans once, then skips each plugin entry whose active flag is false and throws when an
	 * active entry names a plugin that the scan did not find. So an inactive plugin may be missing
	 * from the class path, while a single missing active one fails the whole load.
	 */
	protected void afterSetLdapCfg(Transaction t) throws Exception {
		HashMap<String, PluginCfg> active = new HashMap<String, PluginCfg>();
		Map<String, PluginCfg> found = new PluginScanner().scan(t);
		for (ConfigEntry e : getConfigEntries(NODE_plugins)) {
			PluginCfg p = found.get(e.getName());
			if (!e.getBooleanValue(NODE_plugins.getEntry()))
				continue;
			if (p == null)
				throw new Exception("plugin " + e.getName() + " of configuration " + getName() + " not found on the class path");
			active.put(e.getName(), p);
		}
		t.addInfo("EhrApplicationCfg: active plugins " + active.keySet() + " of " + found.keySet());
		plugins = active;
	}

	/**
	 * Returns the field's map itself, not a copy.
	 */
	public HashMap<String, PluginCfg> getAllPluginCfg() {
		return plugins;
	}
}

package com.lanbelor.ehr.base.config;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;

/**
 * A plugin found on the class path: its name, creator class and whether it is told of the
 * application's start.
 */
public class PluginCfg {

	private final String name;
	private final String pluginCreatorClass;
	private final boolean notifyAppStarted;

	public PluginCfg(String name, String pluginCreatorClass, boolean notifyAppStarted) {
		this.name = name;
		this.pluginCreatorClass = pluginCreatorClass;
		this.notifyAppStarted = notifyAppStarted;
	}

	public String getName() {
		return name;
	}

	public String getPluginCreatorClass() {
		return pluginCreatorClass;
	}

	public boolean isNotifyAppStarted() {
		return notifyAppStarted;
	}

	public EhrBasePluginCreator createCreator() throws Exception {
		return (EhrBasePluginCreator) Class.forName(pluginCreatorClass).getDeclaredConstructor().newInstance();
	}

	/** Lets the plugin register the classes of its code objects. */
	public void initCOB() {
		try {
			createCreator().initCOB();
		} catch (Exception e) {
			throw new IllegalStateException("plugin " + name + ": creator " + pluginCreatorClass, e);
		}
	}

	public String toString() {
		return name + " (" + pluginCreatorClass + ", notifyAppStarted=" + notifyAppStarted + ")";
	}
}

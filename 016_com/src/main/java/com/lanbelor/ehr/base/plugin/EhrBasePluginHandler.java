package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.session.EhrSessionBase;

/**
 * A handler of a plugin: it does the plugin's work for its session.
 */
public abstract class EhrBasePluginHandler<C extends EhrConfigBase> {

	private EhrBasePlugin<C> plugin = null;

	protected abstract String getHandlerName();

	void init(EhrBasePlugin<C> plugin) {
		this.plugin = plugin;
	}

	public EhrBasePlugin<C> getPlugin() {
		return plugin;
	}

	public C getCfg() {
		return plugin.getCfg();
	}

	public EhrSessionBase getSession() {
		return plugin.getSession();
	}
}

package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.HashMap;

/**
 * A plugin of one session: its configuration and its handlers. A handler NAME is the class
 * handler.NAME in the plugin's package, created on first use.
 */
public abstract class EhrBasePlugin<C extends EhrConfigBase> implements EhrBasePluginAccess {

	private final C cfg;
	private final EhrSessionBase session;
	private final HashMap<String, EhrBasePluginHandler<C>> handlers = new HashMap<String, EhrBasePluginHandler<C>>();

	protected EhrBasePlugin(C cfg, EhrSessionBase session) throws Exception {
		this.cfg = cfg;
		this.session = session;
	}

	/** Reads the plugin's configuration, then lets the plugin initialise itself. */
	public void initPlugin(Transaction t) throws Exception {
		cfg.loadLdapCfg(t);
		afterInitPlugin(t);
	}

	protected void afterInitPlugin(Transaction t) throws Exception {
	}

	public C getCfg() {
		return cfg;
	}

	public EhrSessionBase getSession() {
		return session;
	}

	@SuppressWarnings("unchecked")
	public synchronized EhrBasePluginHandler<C> getHandler(String name) throws EhrException {
		EhrBasePluginHandler<C> h = handlers.get(name);
		if (h == null) {
			String className = getClass().getPackage().getName() + ".handler." + name;
			try {
				h = (EhrBasePluginHandler<C>) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new EhrException(EhrExceptionCode.PLUGIN, "handler " + className + " of plugin " + getPluginName() + ": " + e, e);
			}
			h.init(this);
			handlers.put(name, h);
		}
		return h;
	}
}

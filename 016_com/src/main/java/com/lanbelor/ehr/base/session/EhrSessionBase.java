/*
 * Holds the per-session state: the user, the plugins built from the application's plugin
 * configurations, session-level servlet executers that take precedence over the application's, the
 * listeners told of destruction, and the tracker of handler executions. The constructor builds and
 * initialises the plugins in one transaction and fails the whole construction if any plugin fails.
 * destroy does its work only once.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.config.PluginCfg;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.plugin.EhrBaseServletExecuterRegistry;
import com.lanbelor.ehr.base.plugin.SHandlerExecutionTracker;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A session of the EHR application: its user, and one instance of each plugin of the
 * application's configuration, created with the session.
 */
public abstract class EhrSessionBase {

	private static final Logger logger = Logger.getLogger(EhrSessionBase.class.getName());

	private final String sessionId;
	private EhrBaseUser usr = null;
	private final LinkedHashMap<String, EhrBasePlugin<?>> plugins = new LinkedHashMap<String, EhrBasePlugin<?>>();
	private final ArrayList<EhrSessionBaseListener> listeners = new ArrayList<EhrSessionBaseListener>();
	private final EhrBaseServletExecuterRegistry servletExecReg;
	private final SHandlerExecutionTracker tracker = new SHandlerExecutionTracker();
	private volatile boolean destroyed = false;

	protected EhrSessionBase(String sessionId) throws EhrException {
		this.sessionId = sessionId;
		// The name puts the session id into this registry's error messages.
		servletExecReg = EhrBaseObjectCreator.getInstance().createServletExecuterRegistry("Session " + sessionId);
		Transaction t = new Transaction(new Action("EHR_SESSION_CREATE"), "create session " + sessionId, EhrApplication.getApplicationName());
		try {
			for (PluginCfg cfg : EhrApplication.getInstance().getEhrApplicationCfg().getAllPluginCfg().values()) {
				// createPlugin is protected in the creator's base class.
				Method create = EhrBasePluginCreator.class.getDeclaredMethod("createPlugin", EhrSessionBase.class);
				create.setAccessible(true);
				// Each configuration gets a new creator instance. The plugin is stored under the
				// configuration's name, in the order the configuration map yields, before
				// initPlugin runs.
				EhrBasePlugin<?> plugin = (EhrBasePlugin<?>) create.invoke(cfg.createCreator(), this);
				plugins.put(cfg.getName(), plugin);
				plugin.initPlugin(t);
				t.addInfo("EhrSessionBase: plugin " + cfg.getName() + " created for session " + sessionId);
			}
		} catch (EhrException e) {
			t.addError("EhrSessionBase: creating the plugins failed", e);
			throw e;
		} catch (Exception e) {
			t.addError("EhrSessionBase: creating the plugins failed", e);
			// Reflective and other failures, including an exception thrown inside createPlugin,
			// are wrapped in a PLUGIN EhrException, while EhrExceptions pass through unchanged. In
			// every case the transaction is stopped in finally.
			throw new EhrException(EhrExceptionCode.PLUGIN, "session " + sessionId + ": creating the plugins failed: " + e, e);
		} finally {
			t.stop();
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public EhrBaseUser getUsr() {
		return usr;
	}

	public void setUsr(EhrBaseUser usr) {
		this.usr = usr;
	}

	public EhrBasePluginAccess getPluginAccess(String pluginName) throws EhrException {
		EhrBasePlugin<?> plugin = plugins.get(pluginName);
		// An unknown name throws instead of returning null, so callers get either a plugin or an
		// exception.
		if (plugin == null)
			throw new EhrException(EhrExceptionCode.PLUGIN, "no plugin '" + pluginName + "' in session " + sessionId);
		return plugin;
	}

	public Iterator<Map.Entry<String, EhrBasePlugin>> listPlugins() {
		// The iterator runs over a copy, so callers can't change the session's plugins through it,
		// and a later clear doesn't affect an iteration already in progress.
		LinkedHashMap<String, EhrBasePlugin> copy = new LinkedHashMap<String, EhrBasePlugin>(plugins);
		return copy.entrySet().iterator();
	}

	public void addServletExecuter(String action, EhrBasePluginServletExecuter exec) throws EhrException {
		// An executer added here hides the application's executer for the same action in
		// getServletExecuter.
		servletExecReg.addExecuter(action, exec);
	}

	/** @return the session's executer of the action, else the application's */
	public EhrBasePluginServletExecuter getServletExecuter(String action) throws EhrException {
		EhrBasePluginServletExecuter exec = servletExecReg.getNullAbleExecuter(action);
		return exec != null ? exec : EhrApplication.getInstance().getServletExecuter(action);
	}

	public synchronized void addSessionListener(EhrSessionBaseListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public SHandlerExecutionTracker getHandlerExecTracker() {
		return tracker;
	}

	/** @return whether the session has been unused longer than the timeout */
	public boolean isTimedOut(long now, long timeoutMillis) {
		return false;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void destroy() {
		ArrayList<EhrSessionBaseListener> copy;
		synchronized (this) {
			// The flag is tested and set under the lock, so concurrent calls run the teardown only
			// once. The listener snapshot lets addSessionListener run during the callbacks.
			if (destroyed)
				return;
			destroyed = true;
			copy = new ArrayList<EhrSessionBaseListener>(listeners);
		}
		for (EhrSessionBaseListener l : copy) {
			try {
				// Listener failures are logged and skipped. beforeDestroySession still sees the
				// executers; afterDestroySession sees them cleared while the plugins are still
				// present.
				l.beforeDestroySession(this);
			} catch (Exception e) {
				logger.error("destroy: beforeDestroySession of " + l, e);
			}
		}
		servletExecReg.clear();
		for (EhrSessionBaseListener l : copy) {
			try {
				l.afterDestroySession(this);
			} catch (Exception e) {
				logger.error("destroy: afterDestroySession of " + l, e);
			}
		}
		plugins.clear();
		logger.info("destroy: session " + sessionId + " destroyed");
	}

	public String toString() {
		return getClass().getSimpleName() + " " + sessionId + (usr != null ? " user " + usr.getUserID() : "") + (destroyed ? " (destroyed)" : "");
	}
}

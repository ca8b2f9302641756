/*
 * Maps action names to servlet executers under this object's lock, so sessions and the application
 * can register and look up executers from different threads. The name only labels error messages.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;

import java.util.HashMap;

/**
 * The servlet executers by action.
 */
public class EhrBaseServletExecuterRegistry {

	private final String name;
	private final HashMap<String, EhrBasePluginServletExecuter> executers = new HashMap<String, EhrBasePluginServletExecuter>();

	public EhrBaseServletExecuterRegistry(String name) {
		this.name = name;
	}

	public synchronized void addExecuter(String action, EhrBasePluginServletExecuter exec) {
		// Adding an action a second time replaces the earlier executer.
		executers.put(action, exec);
	}

	public synchronized EhrBasePluginServletExecuter getNullAbleExecuter(String action) {
		return executers.get(action);
	}

	/**
	 * Where getNullAbleExecuter returns null, this throws an EhrException naming the registry,
	 * e.g. "Session 42: no servlet executer for action 'x'".
	 */
	public EhrBasePluginServletExecuter getExecuter(String action) throws EhrException {
		EhrBasePluginServletExecuter exec = getNullAbleExecuter(action);
		if (exec == null)
			throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, name + ": no servlet executer for action '" + action + "'");
		return exec;
	}

	public synchronized void clear() {
		executers.clear();
	}
}

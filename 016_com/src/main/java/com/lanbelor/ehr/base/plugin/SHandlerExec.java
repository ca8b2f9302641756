/*
 * Runs a handler's exec, which takes no input and returns no output, through the shared run
 * wrapper, always tracked as in progress in the session.
 */
package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * An execution of a handler without request or response.
 */
public abstract class SHandlerExec extends SHandlerExecBase {

	public SHandlerExec(EhrBasePluginHandler<?> handler, String name) {
		super(handler, name, true);
	}

	protected abstract void exec(Transaction t) throws Exception;

	public void execBase(Transaction t) throws EhrException {
		run(t, trans -> {
			// The body returns null only to fit the wrapper's result type.
			exec(trans);
			return null;
		});
	}
}

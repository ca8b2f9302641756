package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * An execution of a handler with a request.
 */
public abstract class SHandlerExecRq<RQ> extends SHandlerExecBase {

	/**
	 * @param trackExecution whether the session counts the execution as in progress (which keeps
	 *        it from being destroyed meanwhile)
	 */
	public SHandlerExecRq(EhrBasePluginHandler<?> handler, String name, boolean trackExecution) {
		super(handler, name, trackExecution);
	}

	protected abstract void exec(RQ rq, Transaction t) throws Exception;

	public void execBase(RQ rq, Transaction t) throws EhrException {
		run(t, trans -> {
			exec(rq, trans);
			return null;
		});
	}
}

package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * An execution of a handler with a request and a response.
 */
public abstract class SHandlerExecRspRq<RSP, RQ> extends SHandlerExecBase {

	public SHandlerExecRspRq(EhrBasePluginHandler<?> handler, String name) {
		super(handler, name, true);
	}

	protected abstract RSP exec(RQ rq, Transaction t) throws Exception;

	public RSP execBase(RQ rq, Transaction t) throws EhrException {
		return run(t, trans -> exec(rq, trans));
	}
}

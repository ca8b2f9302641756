package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * An execution of a handler with a request, an object of the caller and a response.
 */
public abstract class SHandlerExecRspRqUsrObj<RSP, RQ, U> extends SHandlerExecBase {

	public SHandlerExecRspRqUsrObj(EhrBasePluginHandler<?> handler, String name) {
		super(handler, name, true);
	}

	protected abstract RSP exec(RQ rq, U usrObj, Transaction t) throws Exception;

	public RSP execBase(RQ rq, U usrObj, Transaction t) throws EhrException {
		return run(t, trans -> exec(rq, usrObj, trans));
	}
}

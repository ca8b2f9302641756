package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

/**
 * An execution of a handler, named HANDLER_NAME: it runs in the given transaction (a new one,
 * logged at its end, when none is given), tracked as in progress in the handler's session, and
 * fails with an EhrException.
 */
abstract class SHandlerExecBase {

	interface Body<R> {
		R run(Transaction t) throws Exception;
	}

	private final EhrBasePluginHandler<?> handler;
	private final String name;
	private final boolean track;

	SHandlerExecBase(EhrBasePluginHandler<?> handler, String name, boolean track) {
		this.handler = handler;
		this.name = name;
		this.track = track;
	}

	public String getName() {
		return handler.getHandlerName() + "_" + name;
	}

	<R> R run(Transaction t, Body<R> body) throws EhrException {
		Transaction trans = t != null ? t : new Transaction(new Action("EHR_HANDLER"), getName(), null);
		SHandlerExecutionTracker tracker = handler.getSession().getHandlerExecTracker();
		if (track)
			tracker.start(getName());
		try {
			return body.run(trans);
		} catch (EhrException e) {
			trans.addError(getName() + " failed", e);
			throw e;
		} catch (Exception e) {
			trans.addError(getName() + " failed", e);
			throw new EhrException(EhrExceptionCode.PLUGIN, getName() + " failed: " + e, e);
		} finally {
			if (track)
				tracker.stop(getName());
			if (t == null)
				trans.stop();
		}
	}
}

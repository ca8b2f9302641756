package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.shared.exception.EhrException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A session for work done in the background for the user of another session.
 */
public class EhrAsyncSession extends EhrSessionBase {

	private static final AtomicInteger counter = new AtomicInteger();

	private final EhrSessionBase parent;

	public EhrAsyncSession(EhrSessionBase parent) throws EhrException {
		super(parent.getSessionId() + "_async_" + counter.incrementAndGet());
		this.parent = parent;
		setUsr(parent.getUsr());
	}

	public EhrSessionBase getParent() {
		return parent;
	}
}

/*
 * Abstract request whose toStringBaseRequest starts a subclass's text as "SimpleName
 * [stateID=...]" for it to append to.
 */
package com.lanbelor.ehr.shared.transfer.base;

/**
 * A request to a plugin.
 */
public abstract class EhrRequestBase extends TransferObjBase {

	private static final long serialVersionUID = 1L;

	protected StringBuffer toStringBaseRequest(Class<?> c) {
		return new StringBuffer(c.getSimpleName()).append(" [stateID=").append(getStateID()).append("]");
	}
}

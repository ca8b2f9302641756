/*
 * Abstract response whose toStringBaseResponse starts a subclass's text as "SimpleName
 * [stateID=...]" for it to append to.
 */
package com.lanbelor.ehr.shared.transfer.base;

/**
 * A response of a plugin.
 */
public abstract class EhrResponseBase extends TransferObjBase {

	private static final long serialVersionUID = 1L;

	protected StringBuffer toStringBaseResponse(Class<?> c) {
		return new StringBuffer(c.getSimpleName()).append(" [stateID=").append(getStateID()).append("]");
	}
}

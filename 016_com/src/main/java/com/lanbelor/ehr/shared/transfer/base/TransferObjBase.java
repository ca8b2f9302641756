package com.lanbelor.ehr.shared.transfer.base;

import java.io.Serializable;

/**
 * A request or response of a plugin; its state ID is the session it belongs to.
 */
public abstract class TransferObjBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stateID = null;

	public String getStateID() {
		return stateID;
	}

	public void setStateID(String stateID) {
		this.stateID = stateID;
	}
}

package com.lanbelor.susi.soap.base;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;

/**
 * Registers the code object classes of the SOAP configurations.
 */
public abstract class COBClassModelSoap {

	static {
		COBClassModel.instance().addClassDef("WSE", WSEImpl.class, "WSE");
	}

	private COBClassModelSoap() {
	}

	/** Loads the class, so that the registrations run once. */
	public static void init() {
	}
}

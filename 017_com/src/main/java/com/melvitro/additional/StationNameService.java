/*
 * Reads and writes the "StationName" additional-data table of the login organisation; each call
 * builds a new LDAPAdditionalDataClient on that organisation's connection.
 */
package com.melvitro.additional;

import com.carbonfive.flash.ASTranslator;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

public class StationNameService {
	private LDAPAdditionalDataClient getLDAPAdditionalDataClient(ASObject aso) throws Exception {
		return new LDAPAdditionalDataClient(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	public ASObject getStationNameList(ASObject aso) throws Exception {
		// An unknown table yields an empty array, so the client receives an empty table rather
		// than an error.
		String[] data = getLDAPAdditionalDataClient(aso).getAdditionalData("StationName");
		return (ASObject) new ASTranslator().toActionScript(new TableData(data));
	}

	/**
	 * Writes a single name; the table is created if missing and a value already stored is not
	 * added again.
	 */
	public void setStationName(ASObject aso) throws Exception {
		String data = (String)aso.get("data");
		getLDAPAdditionalDataClient(aso).writeAdditionalData("StationName", new String[] {data});
	}
}

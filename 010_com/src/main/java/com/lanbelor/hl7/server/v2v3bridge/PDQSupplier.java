package com.lanbelor.hl7.server.v2v3bridge;

import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7.applications.v2v3bridge.PDCancelQuery;
import com.lanbelor.hl7.applications.v2v3bridge.PDQuery;
import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;

import java.util.Hashtable;

/**
 * The HL7 v2 front of an HL7 v3 PDQ supplier: the patient demographics query with its continuation and cancel (ITI-21 to ITI-47).
 */
public class PDQSupplier extends BridgeServer {

	public PDQSupplier(DeviceConfiguration newDevice, MapperConfiguration newMapperConfiguration) {
		super(newDevice, newMapperConfiguration);
	}

	@Override
	protected Hashtable<String, Class<? extends BridgeApplication>> getMapping() {
		Hashtable<String, Class<? extends BridgeApplication>> mapping = new Hashtable<String, Class<? extends BridgeApplication>>();
		mapping.put("QBP_Q22", PDQuery.class);
		mapping.put("QCN_J01", PDCancelQuery.class);
		return mapping;
	}
}

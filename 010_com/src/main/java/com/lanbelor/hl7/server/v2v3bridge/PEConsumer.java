package com.lanbelor.hl7.server.v2v3bridge;

import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7.applications.v2v3bridge.pam.*;
import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;

import java.util.Hashtable;

/**
 * The HL7 v2 front of an HL7 v3 patient encounter consumer: admit, discharge, their cancels and the patient class changes (ITI-31).
 */
public class PEConsumer extends BridgeServer {

	public PEConsumer(DeviceConfiguration newDevice, MapperConfiguration newMapperConfiguration) {
		super(newDevice, newMapperConfiguration);
	}

	@Override
	protected Hashtable<String, Class<? extends BridgeApplication>> getMapping() {
		Hashtable<String, Class<? extends BridgeApplication>> mapping = new Hashtable<String, Class<? extends BridgeApplication>>();
		mapping.put("ADT_A01", PatientAdmitRegister.class);
		mapping.put("ADT_A04", PatientAdmitRegister.class);
		mapping.put("ADT_A11", PatientAdmitRegisterCanceled.class);
		mapping.put("ADT_A03", PatientDischarge.class);
		mapping.put("ADT_A13", PatientDischargeCanceled.class);
		mapping.put("ADT_A07", InpatientToOutpatientChange.class);
		mapping.put("ADT_A06", OutpatientToInpatientChange.class);
		return mapping;
	}
}

package com.lanbelor.hl7.server.v2v3bridge;

import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7.applications.v2v3bridge.*;

import java.util.Hashtable;

/**
 * The HL7 v2 front of an HL7 v3 PIX manager: the patient identity feed (ITI-8 to ITI-44) and the PIX query (ITI-9 to ITI-45).
 */
public class PIXManager extends BridgeServer {

	public PIXManager(DeviceConfiguration newDevice, MapperConfiguration newMapperConfiguration) {
		super(newDevice, newMapperConfiguration);
	}

	@Override
	protected Hashtable<String, Class<? extends BridgeApplication>> getMapping() {
		Hashtable<String, Class<? extends BridgeApplication>> mapping = new Hashtable<String, Class<? extends BridgeApplication>>();
		mapping.put("ADT_A01", PatientAdmitRegister.class);
		mapping.put("ADT_A04", PatientAdmitRegister.class);
		mapping.put("ADT_A05", PatientAdmitRegister.class);
		mapping.put("ADT_A28", PatientAdmitRegister.class);
		mapping.put("ADT_A08", PixPatientUpdateT.class);
		mapping.put("ADT_A31", PixPatientUpdateT.class);
		mapping.put("ADT_A23", PixPatientDeleteT.class);
		mapping.put("ADT_A29", PixPatientDeleteT.class);
		mapping.put("ADT_A40", PixPatientMergeT.class);
		mapping.put("ADT_A24", PixPatientLinkT.class);
		mapping.put("ADT_A37", PixPatientUnlinkT.class);
		mapping.put("ADT_A30", PixPatientUpdateIdentifierT.class);
		mapping.put("ADT_A43", PixPatientUpdateIdentifierT.class);
		mapping.put("ADT_A47", PixPatientUpdateIdentifierT.class);
		mapping.put("QBP_Q23", PixQuery.class);
		return mapping;
	}
}

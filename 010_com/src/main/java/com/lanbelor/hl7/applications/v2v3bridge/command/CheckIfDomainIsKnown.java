package com.lanbelor.hl7.applications.v2v3bridge.command;

import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;

/**
 * Whether the domain of an identifier is one of the device's source domains: same universal ID
 * (root) and universal ID type.
 */
public class CheckIfDomainIsKnown {

	private PatientID _id;
	private DeviceConfiguration _deviceConfig;

	public CheckIfDomainIsKnown(PatientID id, DeviceConfiguration deviceConfig) {
		_id = id;
		_deviceConfig = deviceConfig;
	}

	public Boolean execute() {
		if (_deviceConfig.getSourceDomains() != null) {
			for (String source : _deviceConfig.getSourceDomains()) {
				PatientID domain = new PatientID();
				domain.fromHL7String(source);
				if (_id.getRoot().equals(domain.getRoot()) && _id.getDomainUniversalIdType().equalsIgnoreCase(domain.getDomainUniversalIdType())) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
}

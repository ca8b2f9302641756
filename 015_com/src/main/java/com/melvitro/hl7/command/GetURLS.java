package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * The HL7 v3 endpoints of a device: its network connections whose host is a URL, each named after
 * the actor it reaches (a name that contains PIXManager, PDQSupplier, PEConsumer or PIXConsumer).
 */
public class GetURLS {

	private HL7Device _device;
	private ArchiveLogMessage _logMessage;

	public GetURLS(HL7Device device, ArchiveLogMessage logMessage) {
		_device = device;
		_logMessage = logMessage;
	}

	public HL7NetworkConnection getPixManagerConnection() throws ApplicationException {
		return get("PIXManager");
	}

	public HL7NetworkConnection getPdqSupplierConnection() throws ApplicationException {
		return get("PDQSupplier");
	}

	public HL7NetworkConnection getPeConsumerConnection() throws ApplicationException {
		return get("PEConsumer");
	}

	public HL7NetworkConnection getPixConsumerConnection() throws ApplicationException {
		return get("PIXConsumer");
	}

	/**
	 * @return the endpoint of the actor, null when the device has none
	 */
	private HL7NetworkConnection get(String actor) throws ApplicationException {
		if (_device == null) {
			throw new ApplicationException("No HL7 device");
		}
		for (HL7NetworkConnection connection : _device.getNetworkConnectionList()) {
			if (connection.isURL() && connection.getCN().toUpperCase().contains(actor.toUpperCase())) {
				return connection;
			}
		}
		if (_logMessage != null) {
			_logMessage.addWarn("HL7 device " + _device.getHL7DeviceName() + " has no " + actor + " endpoint");
		}
		return null;
	}
}

package com.melvitro.hl7.server;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;

/**
 * An HL7 listener service of one HL7 device: it keeps the device's configuration in the directory,
 * runs an HL7 server on each of its network connections and names the application that answers
 * each message type.
 */
public interface HL7Service {

	String getDeviceName();

	void startService();

	void stopService();

	boolean isRunning();

	/**
	 * @return the device's configuration as it is stored when the directory has none
	 */
	HL7Device getDefaults();

	void reloadConfiguration() throws Exception;

	/**
	 * @param hl7MessageType MSH-9-1_MSH-9-2, e.g. ADT_A01
	 * @param nwCon the connection the message came in on
	 */
	Application mappedApplication(String hl7MessageType, HL7NetworkConnection nwCon) throws ApplicationException;

	HL7Device getDeviceConfiguration();
}

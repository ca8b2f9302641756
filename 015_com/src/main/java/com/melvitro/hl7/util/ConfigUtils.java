package com.melvitro.hl7.util;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.hl7.server.HL7Server;
import com.melvitro.hl7.server.HL7Service;
import com.melvitro.log.base.CodedEntry;

import java.util.ArrayList;
import java.util.List;

public class ConfigUtils {

	/**
	 * @return an HL7 server for each network connection of the device that it listens on (those
	 *         whose host is not the URL of an HL7 v3 endpoint)
	 */
	public static HL7Server[] createHL7Server(HL7Service service, HL7Device device, CodedEntry auditSourceType) throws Exception {
		List<HL7Server> servers = new ArrayList<HL7Server>();
		for (HL7NetworkConnection connection : device.getNetworkConnectionList()) {
			if (!connection.isURL()) {
				servers.add(new HL7Server(service, connection, auditSourceType));
			}
		}
		return servers.toArray(new HL7Server[0]);
	}
}

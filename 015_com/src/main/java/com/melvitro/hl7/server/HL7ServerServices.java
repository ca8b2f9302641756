package com.melvitro.hl7.server;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;

/**
 * Starts the four HL7 listener services of the HL7 v2/v3 bridge (the startup singletons of an
 * application server) and stops them at shutdown: the PIX manager and PDQ supplier bridge, the
 * patient encounter bridge and the two PIX update listeners. Each keeps its device in the
 * directory and writes it there from its defaults when it is absent.
 * <p>
 * Arguments: [v3-url [port...]]. With an HL7 v3 URL, a device that is absent is written with
 * endpoints below it ({v3-url}/pixmanager, /pdqsupplier, /peconsumer, /pixconsumer, as its
 * service sends to them); ports, where given, replace the default listener ports in the order
 * of the services.
 */
public class HL7ServerServices {

	public static HL7Service[] createServices() {
		return new HL7Service[] {new PixV2V3BridgeHL7ServerService(), new PamV2V3BridgeHL7ServerService(),
				new PixV2V3BridgeUpdateHL7ServerService(), new PixUpdateV3HL7ServerService()};
	}

	/**
	 * Writes the service's device from its defaults, with the HL7 v3 endpoints it sends to below
	 * v3Url and its listener on port (when above 0), unless the directory holds it.
	 */
	public static void writeDevice(HL7Service service, String v3Url, int port) throws Exception {
		HL7DeviceManager manager = new HL7DeviceManager();
		if (manager.isDeviceExisting(service.getDeviceName())) {
			return;
		}
		HL7Device device = service.getDefaults();
		if (port > 0) {
			for (HL7NetworkConnection connection : device.getNetworkConnectionList()) {
				connection.setHL7Port(port);
			}
		}
		String[] actors = service instanceof PixV2V3BridgeHL7ServerService ? new String[] {"PIXManager", "PDQSupplier"}
				: service instanceof PamV2V3BridgeHL7ServerService ? new String[] {"PEConsumer", "PIXManager"} : new String[] {"PIXConsumer"};
		for (String actor : actors) {
			device.addNetworkConnection(new HL7NetworkConnection("V3" + actor, v3Url + "/" + actor.toLowerCase(), 0));
		}
		manager.addDevice(device, false);
	}

	public static void main(String[] args) throws Exception {
		final HL7Service[] services = createServices();
		for (int i = 0; i < services.length; i++) {
			if (args.length > 0) {
				writeDevice(services[i], args[0], args.length > i + 1 ? Integer.parseInt(args[i + 1]) : 0);
			}
			services[i].startService();
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (HL7Service service : services) {
				service.stopService();
			}
		}));
		for (HL7Service service : services) {
			System.out.println(service.getDeviceName() + (service.isRunning() ? " running" : " not running"));
		}
		Thread.currentThread().join();
	}
}

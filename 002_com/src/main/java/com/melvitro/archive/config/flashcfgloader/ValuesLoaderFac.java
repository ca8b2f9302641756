/*
 * Caches the HL7, XDS source and XDS consumer connection tables from the general configuration in
 * three static maps keyed by connection name. Each getter reads its node on the first call or when
 * reload is true, and otherwise returns the cached map itself. clear drops all three, and every
 * method locks on the class, so two loads never run at once.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerXcaInitGatewayConnectionCfg;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.HashMap;

/**
 * The connections the adapters choose from, by name, from the general configuration
 * Spirit-EHR-Adapter (nodes HL7-Connection, XDS-Source-Connection, XDS-Consumer-Connection; a
 * consumer of Type XCA queries through an initiating gateway). Read when first asked for, or
 * again when reload is set, and kept until clear.
 */
public class ValuesLoaderFac {

	private static HashMap mapHl7Connections, mapXdsSourceConnections, mapXdsConsumerConnections;

	public static synchronized void clear() {
		// Setting the fields to null rather than emptying the maps makes each getter read its node
		// again on its next call.
		mapHl7Connections = mapXdsSourceConnections = mapXdsConsumerConnections = null;
	}

	public static synchronized HashMap getMapHl7Connections(boolean reload) throws Exception {
		if (mapHl7Connections == null || reload) {
			// The map is filled completely before it is stored, so a failing read leaves the
			// previous cache, or null, in place and passes the exception to the caller.
			HashMap map = new HashMap();
			ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "HL7-Connection");
			for (int i = 0; i < entries.length; i++) {
				SpiritHL7ConnectionCfg cfg = new SpiritHL7ConnectionCfg(entries[i]);
				map.put(cfg.getName(), cfg);
			}
			mapHl7Connections = map;
		}
		return mapHl7Connections;
	}

	public static synchronized HashMap getMapXdsSourceConnections(boolean reload) throws Exception {
		if (mapXdsSourceConnections == null || reload) {
			HashMap map = new HashMap();
			ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "XDS-Source-Connection");
			for (int i = 0; i < entries.length; i++) {
				BrineZaConnectionCfg cfg = new BrineZaConnectionCfg(entries[i]);
				map.put(cfg.getName(), cfg);
			}
			mapXdsSourceConnections = map;
		}
		return mapXdsSourceConnections;
	}

	public static synchronized HashMap getMapXdsConsumerConnections(boolean reload) throws Exception {
		if (mapXdsConsumerConnections == null || reload) {
			HashMap map = new HashMap();
			ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "XDS-Consumer-Connection");
			for (int i = 0; i < entries.length; i++) {
				// Any other Type, including a missing one, gets a registry connection. The key
				// here is the entry's Name value, where the other two tables key by the built
				// object's getName.
				if ("XCA".equals(entries[i].getStringValue("Type")))
					map.put(entries[i].getStringValue("Name"), new SpiritXdsConsumerXcaInitGatewayConnectionCfg(entries[i]));
				else
					map.put(entries[i].getStringValue("Name"), new SpiritXdsConsumerRegistryConnectionCfg(entries[i]));
			}
			mapXdsConsumerConnections = map;
		}
		return mapXdsConsumerConnections;
	}
}

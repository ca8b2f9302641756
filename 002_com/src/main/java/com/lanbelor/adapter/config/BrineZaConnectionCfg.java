/*
 * Holds the names of one XDS connection, read from a configuration entry. The three device getters
 * turn the source, repository and registry names into device objects, loading the full device list
 * of that kind from the directory through the shared LDAP connection on every call. The source is
 * matched by getName, while the repository and registry go through the generic helper by
 * getXdsDeviceName. Each lookup returns the first match, or null.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDevice;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.configuration.xds.manager.XdsSourceManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;

/**
 * An XDS source connection: the affinity domain and the source, repository and registry device
 * names of the XDS configuration; the devices are read from the directory.
 */
public class BrineZaConnectionCfg {

	/**
	 * Fixed at construction; nothing here reads the entry again.
	 */
	private final String name, xdsDomainID, xdsSource, xdsRepository, xdsRegistry;

	public BrineZaConnectionCfg(ConfigEntry entry) {
		name = entry.getStringValue("Name");
		xdsDomainID = entry.getStringValue("XdsDomainID");
		xdsSource = entry.getStringValue("XdsSource");
		xdsRepository = entry.getStringValue("XdsRepository");
		xdsRegistry = entry.getStringValue("XdsRegistry");
	}

	public String getName() { return name; }
	public String getXdsDomainID() { return xdsDomainID; }
	public String getXdsSourceName() { return xdsSource; }
	public String getXdsRepositoryName() { return xdsRepository; }
	public String getXdsRegistryName() { return xdsRegistry; }

	public XdsSource getXdsSourceDevice() throws Exception {
		// Compares getName, not getXdsDeviceName as the other two lookups do, so the configured
		// source name must equal the source's own name.
		for (XdsSource d : new XdsSourceManager(LdapConnectionClient.getInstance().getLdapConnection()).getDevicesList())
			if (d.getName().equals(xdsSource))
				return d;
		return null;
	}

	public XdsRepository getXdsRepositoryDevice() throws Exception {
		return device(new XdsRepositoryManager(LdapConnectionClient.getInstance().getLdapConnection()).getDevicesList(), xdsRepository);
	}

	public XdsRegistry getXdsRegistryDevice() throws Exception {
		return device(new XdsRegistryManager(LdapConnectionClient.getInstance().getLdapConnection()).getDevicesList(), xdsRegistry);
	}

	/** @return the device of the name, null when there is none */
	static <T extends XdsDevice> T device(T[] devices, String name) {
		// Linear scan in array order, so with duplicate names the first wins. A null name finds
		// nothing, but a device whose device name is null throws NullPointerException.
		for (T d : devices)
			if (d.getXdsDeviceName().equals(name))
				return d;
		return null;
	}
}

/*
 * Keeps the container groups from the configuration in a static table keyed by group name, each
 * naming the container it uses; loadCfg replaces the table and getGroup reads it, both under the
 * class lock.
 */
package com.melvitro.archive.config.container;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;

import java.util.LinkedHashMap;

/**
 * Groups of store containers (node StoreContainer/ContainerGroup), by name, with the container
 * in use.
 */
public class StoreContainerGroup {

	private static LinkedHashMap<String, StoreContainerGroup> groups = new LinkedHashMap<String, StoreContainerGroup>();

	private final String name, usedContainer;

	StoreContainerGroup(String name, String usedContainer) {
		this.name = name;
		this.usedContainer = usedContainer;
	}

	/**
	 * The new table is built aside and assigned only at the end, so if reading the node throws,
	 * the previous groups stay in effect.
	 */
	public static synchronized void loadCfg(Configuration cfg) throws Exception {
		LinkedHashMap<String, StoreContainerGroup> map = new LinkedHashMap<String, StoreContainerGroup>();
		ConfigEntry[] entries = cfg.getConfigNode(new String[] { "StoreContainer", "ContainerGroup" }).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			StoreContainerGroup g = new StoreContainerGroup(entries[i].getStringValue("ContainerGroupName"),
					entries[i].getStringValue("UsedContainer"));
			// With a duplicate group name, the last entry wins.
			map.put(g.name, g);
		}
		groups = map;
	}

	public static synchronized StoreContainerGroup getGroup(String name) { return groups.get(name); }

	public String getName() { return name; }
	public String getUsedContainer() { return usedContainer; }
}

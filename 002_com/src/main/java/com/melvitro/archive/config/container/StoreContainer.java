/*
 * Keeps the store containers from the configuration in a static table keyed by container name.
 * loadCfg rebuilds the whole table, getContainer reads it, and both lock on the class; until the
 * first load, every lookup returns null.
 */
package com.melvitro.archive.config.container;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;

import java.util.LinkedHashMap;

/**
 * The folders (containers) stored instances are written to (node StoreContainer/Container), by
 * name.
 */
public class StoreContainer {

	/**
	 * Only ever replaced as a whole by loadCfg, never changed in place, so a lookup sees either
	 * the old set or the new one.
	 */
	private static LinkedHashMap<String, StoreContainer> containers = new LinkedHashMap<String, StoreContainer>();

	private final String name, path, group;

	StoreContainer(String name, String path, String group) {
		this.name = name;
		this.path = path;
		this.group = group;
	}

	public static synchronized void loadCfg(Configuration cfg) throws Exception {
		LinkedHashMap<String, StoreContainer> map = new LinkedHashMap<String, StoreContainer>();
		ConfigEntry[] entries = cfg.getConfigNode(new String[] { "StoreContainer", "Container" }).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			StoreContainer c = new StoreContainer(entries[i].getStringValue("ContainerName"),
					entries[i].getStringValue("Path"), entries[i].getStringValue("ContainerGroup"));
			// A repeated ContainerName keeps the later entry's path and group.
			map.put(c.name, c);
		}
		containers = map;
	}

	public static synchronized StoreContainer getContainer(String name) { return containers.get(name); }

	public String getName() { return name; }
	public String getPath() { return path; }
	public String getGroup() { return group; }
}

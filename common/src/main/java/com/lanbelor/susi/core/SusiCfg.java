package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;

import java.util.ArrayList;
import java.util.Properties;

/**
 * The configuration of a service of the product, as read by {@link SUSICfgAccess}. A group of it
 * (see {@link SusiCfgFilter#endpoints(String)}) is the part of its keys under GROUP.
 */
public class SusiCfg implements SpiritCodeSystem {

	private final String name;
	private final Properties properties;
	private final String prefix;
	private final ArrayList<CSListener> listeners = new ArrayList<CSListener>();

	public SusiCfg(String name, Properties properties) {
		this(name, properties, "");
	}

	SusiCfg(String name, Properties properties, String prefix) {
		this.name = name;
		this.properties = properties;
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public SusiCfgFilter filter() {
		return new SusiCfgFilter(this, properties, prefix);
	}

	/** The listener is told when the configuration is read anew. */
	public synchronized void addListener(CSListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/** Tells the listeners that the configuration was read anew, as the given one. */
	public void reloaded(SusiCfg cfg) {
		ArrayList<CSListener> copy;
		synchronized (this) {
			copy = new ArrayList<CSListener>(listeners);
		}
		for (CSListener l : copy) {
			l.reloadStart(this);
			l.reloadFinihsed(cfg);
		}
	}

	public String buildCfgHierarchyInfo() {
		return name + (prefix.length() > 0 ? "/" + prefix.substring(0, prefix.length() - 1) : "") + " ("
				+ properties.size() + " entries)";
	}

	public String toString() {
		return "SusiCfg " + buildCfgHierarchyInfo() + " " + new java.util.TreeMap<Object, Object>(properties);
	}
}

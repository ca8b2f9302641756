/*
 * Mutable holder built in two steps: the constructor sets only name and active flag, and
 * setForwardGroupSettings or the setters add the connect and TLS settings.
 */
package com.melvitro.archive.config.forward;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.network.JallaTroSettings;

/**
 * A forward group whose orders send stored instances on (node Forward/StoreForwardGroups), with
 * the connect and TLS settings of its associations.
 */
public class StoreForwardGroupCfg {

	private String groupName;
	private boolean active;
	private JallaTroSettings connectSettings;
	/**
	 * Both settings stay null until setForwardGroupSettings or their setter runs.
	 */
	private DcmSSLSettings sslSettings;

	public StoreForwardGroupCfg(String groupName, boolean active) {
		this.groupName = groupName;
		this.active = active;
	}

	/**
	 * Overwrites the name and active flag given to the constructor with the entry's
	 * ForwardGroupName and isActive, so the entry wins.
	 */
	public void setForwardGroupSettings(ConfigEntry entry, JallaTroSettings connectSettings, DcmSSLSettings sslSettings) {
		groupName = entry.getStringValue("ForwardGroupName");
		active = entry.getBooleanValue("isActive");
		this.connectSettings = connectSettings;
		this.sslSettings = sslSettings;
	}

	public String getGroupName() { return groupName; }
	public boolean isActive() { return active; }
	public JallaTroSettings getConnectSettings() { return connectSettings; }
	public void setConnectSettings(JallaTroSettings connectSettings) { this.connectSettings = connectSettings; }
	public DcmSSLSettings getSslSettings() { return sslSettings; }
	public void setSslSettings(DcmSSLSettings sslSettings) { this.sslSettings = sslSettings; }
}

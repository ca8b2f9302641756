package com.melvitro.archive.config.forward;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.network.JallaTroSettings;

import java.util.Arrays;

/**
 * A group of remote AEs that queries to a called AE are forwarded to (node
 * Forward/RetrieveForwardGroups): for queries from the calling AE titles it names (all when it
 * names none) to its called AE, the query goes to its destination AE titles.
 */
public class RetrieveForwardGroupCfg {

	private String groupName;
	private String calledAet;
	private String[] callingAets;
	private String[] destinationAets;
	private JallaTroSettings connectSettings;
	private DcmSSLSettings sslSettings;

	public void setRetrieveForwardGroupSettings(ConfigEntry entry, JallaTroSettings connectSettings, DcmSSLSettings sslSettings) {
		groupName = entry.getStringValue("RetrieveForwardGroupName");
		calledAet = entry.getStringValue("CalledAet");
		callingAets = entry.getMultiValue("CallingAets");
		destinationAets = entry.getMultiValue("DestinationAets");
		this.connectSettings = connectSettings;
		this.sslSettings = sslSettings;
	}

	public boolean isUsedFor(String called, String calling) {
		return called != null && called.equals(calledAet)
				&& (callingAets == null || callingAets.length == 0 || Arrays.asList(callingAets).contains(calling));
	}

	public String getGroupName() { return groupName; }
	public String[] getDestinationAets() { return destinationAets; }
	public JallaTroSettings getConnectSettings() { return connectSettings; }
	public DcmSSLSettings getSslSettings() { return sslSettings; }
}

/*
 * Configures a resend adapter. The HL7 thread group, the PIX feed connection and the XDS
 * connections go to SpiritAdapter. The second thread group, the PIX update notification connection
 * and the resend filters stay in this class and are read back through getters. All its fields are
 * final and set once in the constructor.
 */
package com.lanbelor.adapter.config;

import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An adapter that sends patients and documents again: HL7 feeds in one thread group, XDS
 * submissions in another.
 */
public class SpiritResendAdapter extends SpiritAdapter {

	private final String threadGroupXds, filterDomains, institutionRplcStr, remoteRepUrl, dummyTokenUsrOrgRole, lastUpdDateFilter;
	/**
	 * Kept only here; SpiritAdapter does not receive it.
	 */
	private final SpiritHL7ConnectionCfg pixUpdNotCfg;
	private final boolean setNewHl7LastUpdTime;
	private final int usedRetryMarker;
	private final Object pixQueryDataSource;

	public SpiritResendAdapter(String adapterName, String sndAppName, String sndFacility, String threadGroupHl7,
			String threadGroupXds, SpiritHL7ConnectionCfg pixFeedCfg, SpiritHL7ConnectionCfg pixUpdNotCfg,
			BrineZaConnectionCfg xdsSourceCfg, SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
			String filterDomains, String institutionRplcStr, boolean setNewHl7LastUpdTime, int usedRetryMarker,
			Object pixQueryDataSource, String remoteRepUrl, String dummyTokenUsrOrgRole, String lastUpdDateFilter) {
		// Compared with the call in SpiritCdaAdapter, this passes false where notifyFwQueue goes,
		// null for the PIX query connection and the child forward names, false for
		// addChildBeforeOrgMsg, useAdapterSndInfo and syncAdapter, true for useNameSpaceMapping,
		// and 0 where that class passes 1.
		super(adapterName, sndAppName, sndFacility, threadGroupHl7, false, null, pixFeedCfg, null, xdsSourceCfg,
				xdsConsumerCfg, 0, null, null, false, false, false, true, false);
		// threadGroupHl7 went to the super constructor; this is the separate group for the XDS
		// work.
		this.threadGroupXds = threadGroupXds;
		this.pixUpdNotCfg = pixUpdNotCfg;
		this.filterDomains = filterDomains;
		this.institutionRplcStr = institutionRplcStr;
		this.setNewHl7LastUpdTime = setNewHl7LastUpdTime;
		this.usedRetryMarker = usedRetryMarker;
		this.pixQueryDataSource = pixQueryDataSource;
		this.remoteRepUrl = remoteRepUrl;
		this.dummyTokenUsrOrgRole = dummyTokenUsrOrgRole;
		this.lastUpdDateFilter = lastUpdDateFilter;
	}

	public String getThreadGroupXds() { return threadGroupXds; }
	public SpiritHL7ConnectionCfg getPixUpdNotCfg() { return pixUpdNotCfg; }
	public String getFilterDomains() { return filterDomains; }
	public String getInstitutionRplcStr() { return institutionRplcStr; }
	public boolean isSetNewHl7LastUpdTime() { return setNewHl7LastUpdTime; }
	public int getUsedRetryMarker() { return usedRetryMarker; }
	public Object getPixQueryDataSource() { return pixQueryDataSource; }
	public String getRemoteRepUrl() { return remoteRepUrl; }
	public String getDummyTokenUsrOrgRole() { return dummyTokenUsrOrgRole; }
	public String getLastUpdDateFilter() { return lastUpdDateFilter; }
}

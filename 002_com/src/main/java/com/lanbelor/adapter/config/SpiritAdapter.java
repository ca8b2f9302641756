/*
 * Plain configuration holder for one adapter. The constructor takes eighteen values in a fixed
 * order and most of them are final; the name, thread group, resolved child forwards, XDS ID feed
 * flag and dummy token config can be changed afterwards. Subclasses pass their fixed choices up
 * through this constructor, so any change to its parameter order touches each of them. Child
 * forwards arrive in two steps: names at construction, and SpiritHl7Forward objects through
 * setChildHl7fFw once they are loaded.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An EHR adapter of the archive: what it sends as (application and facility), the forward queue
 * thread group its orders run in, its PIX, XDS feed and XDS connections, and the HL7 forwards it
 * hands messages on to (kept by name until the forwards are loaded). Type 0 is a forward, 1 an
 * MDM and 2 an ADT adapter.
 */
public class SpiritAdapter {

	private String adapterName;
	private final String sndAppName, sndFacility;
	private String threadGroup;
	private final boolean notifyFwQueue;
	private final SpiritHL7ConnectionCfg pixQueryCfg, pixFeedCfg, xdsFeedCfg;
	private final BrineZaConnectionCfg xdsSourceCfg;
	private final SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg;
	/**
	 * A numeric kind, mapped by the class comment above. Each subclass in this package passes 0.
	 */
	private final int adapterType;
	private final String additionalID;
	private final String[] childHl7FwNames;
	/**
	 * Null until setChildHl7fFw is called, while getChildHl7FwNames still returns the configured
	 * names.
	 */
	private SpiritHl7Forward[] childHl7Fw;
	/**
	 * These flags sit next to each other as positional booleans in the constructor, and swapping
	 * two still compiles, so every caller must keep their order.
	 */
	private final boolean useChildsForA28OnA40, addChildBeforeOrgMsg, useAdapterSndInfo, useNameSpaceMapping, syncAdapter;
	/**
	 * Not a constructor parameter, so it starts false and only its setter changes it.
	 */
	private boolean feedXdsID;
	private MXUADummyTokenCfg dummyTokenCfg;

	public SpiritAdapter(String adapterName, String sndAppName, String sndFacility, String threadGroup,
			boolean notifyFwQueue, SpiritHL7ConnectionCfg pixQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritHL7ConnectionCfg xdsFeedCfg, BrineZaConnectionCfg xdsSourceCfg,
			SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg, int adapterType, String additionalID,
			String[] childHl7FwNames, boolean useChildsForA28OnA40, boolean addChildBeforeOrgMsg,
			boolean useAdapterSndInfo, boolean useNameSpaceMapping, boolean syncAdapter) {
		this.adapterName = adapterName;
		this.sndAppName = sndAppName;
		this.sndFacility = sndFacility;
		this.threadGroup = threadGroup;
		this.notifyFwQueue = notifyFwQueue;
		this.pixQueryCfg = pixQueryCfg;
		this.pixFeedCfg = pixFeedCfg;
		this.xdsFeedCfg = xdsFeedCfg;
		this.xdsSourceCfg = xdsSourceCfg;
		this.xdsConsumerCfg = xdsConsumerCfg;
		this.adapterType = adapterType;
		this.additionalID = additionalID;
		// The array is stored as given, so changes the caller makes to it later show through the
		// getter.
		this.childHl7FwNames = childHl7FwNames;
		this.useChildsForA28OnA40 = useChildsForA28OnA40;
		this.addChildBeforeOrgMsg = addChildBeforeOrgMsg;
		this.useAdapterSndInfo = useAdapterSndInfo;
		this.useNameSpaceMapping = useNameSpaceMapping;
		this.syncAdapter = syncAdapter;
	}

	public String getAdapterName() { return adapterName; }
	public void setAdapterName(String adapterName) { this.adapterName = adapterName; }
	public String getSndAppName() { return sndAppName; }
	public String getSndFacility() { return sndFacility; }
	public String getThreadGroup() { return threadGroup; }
	public void setThreadGroup(String threadGroup) { this.threadGroup = threadGroup; }
	public boolean isNotifyFwQueue() { return notifyFwQueue; }
	public SpiritHL7ConnectionCfg getPixQueryCfg() { return pixQueryCfg; }
	public SpiritHL7ConnectionCfg getPixFeedCfg() { return pixFeedCfg; }
	public SpiritHL7ConnectionCfg getXdsFeedCfg() { return xdsFeedCfg; }
	public BrineZaConnectionCfg getXdsSourceCfg() { return xdsSourceCfg; }
	public SpiritXdsConsumerRegistryConnectionCfg getXdsConsumerCfg() { return xdsConsumerCfg; }
	public int getAdapterType() { return adapterType; }
	public String getAdditionalID() { return additionalID; }
	public String[] getChildHl7FwNames() { return childHl7FwNames; }
	public SpiritHl7Forward[] getChildHl7Fw() { return childHl7Fw; }
	public void setChildHl7fFw(SpiritHl7Forward[] childHl7Fw) { this.childHl7Fw = childHl7Fw; }
	public boolean isUseChildsForA28OnA40() { return useChildsForA28OnA40; }
	public boolean isAddChildBeforeOrgMsg() { return addChildBeforeOrgMsg; }
	public boolean isUseAdapterSndInfo() { return useAdapterSndInfo; }
	public boolean isUseNameSpaceMapping() { return useNameSpaceMapping; }
	public boolean isSyncAdapter() { return syncAdapter; }
	public boolean isFeedXdsID() { return feedXdsID; }
	public void setFeedXdsID(boolean feedXdsID) { this.feedXdsID = feedXdsID; }
	public MXUADummyTokenCfg getDummyTokenCfg() { return dummyTokenCfg; }
	public void setDummyTokenCfg(MXUADummyTokenCfg dummyTokenCfg) { this.dummyTokenCfg = dummyTokenCfg; }

	/**
	 * Shows only the class, name and thread group, so two adapters of one class that match on
	 * those print the same.
	 */
	public String toString() { return getClass().getSimpleName() + " " + adapterName + " threadGroup:" + threadGroup; }
}

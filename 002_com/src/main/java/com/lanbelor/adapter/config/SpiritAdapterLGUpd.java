/*
 * Configures an update adapter. To the base adapter it adds a feed connection for the original
 * message, a flag for taking group ids from PDQ, and a child-use setting. Its PDQ query connection
 * goes into the parent's PIX query slot, so getPixQueryCfg returns it.
 */
package com.lanbelor.adapter.config;

import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An adapter that completes patient updates from a PDQ query before feeding them on, together
 * with the original message.
 */
public class SpiritAdapterLGUpd extends SpiritAdapter {

	private final SpiritHL7ConnectionCfg orgMsgFeedCfg;
	private final boolean groupIdsFromPDQ;
	private final String useChildsImp;

	public SpiritAdapterLGUpd(String adapterName, String sndAppName, String sndFacility, boolean useAdapterSndInfo,
			boolean notifyFwQueue, String threadGroup, SpiritHL7ConnectionCfg pdqQueryCfg, SpiritHL7ConnectionCfg pixFeedCfg,
			SpiritHL7ConnectionCfg orgMsgFeedCfg, boolean addChildBeforeOrgMsg, String[] childHl7FwNames,
			boolean groupIdsFromPDQ, String useChildsImp, boolean syncAdapter) {
		// Fixed here: no XDS feed, source or consumer connection, type 0, no additional ID,
		// A28-on-A40 children off, name-space mapping on. The other values come from the caller.
		super(adapterName, sndAppName, sndFacility, threadGroup, notifyFwQueue, pdqQueryCfg, pixFeedCfg, null, null,
				null, 0, null, childHl7FwNames, false, addChildBeforeOrgMsg, useAdapterSndInfo, true, syncAdapter);
		this.orgMsgFeedCfg = orgMsgFeedCfg;
		this.groupIdsFromPDQ = groupIdsFromPDQ;
		this.useChildsImp = useChildsImp;
	}

	public SpiritHL7ConnectionCfg getOrgMsgFeedCfg() { return orgMsgFeedCfg; }
	public boolean isGroupIdsFromPDQ() { return groupIdsFromPDQ; }
	public String getUseChildsImp() { return useChildsImp; }
}

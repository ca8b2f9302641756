/*
 * Configures an adapter for CDA documents of one type: it passes the caller's connection settings
 * and flags on to SpiritAdapter, fixes the others, and keeps the CDA type itself for getCdaType.
 */
package com.lanbelor.adapter.config;

import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An adapter that registers CDA documents of the configured type in XDS.
 */
public class SpiritCdaAdapter extends SpiritAdapter {

	private final CdaAdapterTypes cdaType;

	public SpiritCdaAdapter(String adapterName, CdaAdapterTypes cdaType, String sndAppName, String sndFacility,
			String threadGroup, boolean notifyFwQueue, SpiritHL7ConnectionCfg pixQueryCfg,
			SpiritHL7ConnectionCfg pixFeedCfg, BrineZaConnectionCfg xdsSourceCfg,
			SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg, boolean addChildBeforeOrgMsg,
			boolean useAdapterSndInfo, boolean useNameSpaceMapping, boolean syncAdapter, String[] childHl7FwNames) {
		// The null arguments, the literal 1 and the false before addChildBeforeOrgMsg are the same
		// for every CDA adapter and are not taken from the caller.
		super(adapterName, sndAppName, sndFacility, threadGroup, notifyFwQueue, pixQueryCfg, pixFeedCfg, null,
				xdsSourceCfg, xdsConsumerCfg, 1, null, childHl7FwNames, false, addChildBeforeOrgMsg, useAdapterSndInfo,
				useNameSpaceMapping, syncAdapter);
		this.cdaType = cdaType;
	}

	public CdaAdapterTypes getCdaType() { return cdaType; }
}

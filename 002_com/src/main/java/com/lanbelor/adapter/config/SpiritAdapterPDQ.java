/*
 * Configures a query adapter with a parent PIX query connection and separate timeouts for its own
 * and the parent's connection. Flags say when the parent is used and how the timeouts apply;
 * everything else is fixed in the parent call.
 */
package com.lanbelor.adapter.config;

import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An adapter that answers patient queries from its PIX query connection, falling back to the
 * parent connection.
 */
public class SpiritAdapterPDQ extends SpiritAdapter {

	private final SpiritHL7ConnectionCfg parentPixQueryCfg;
	private final boolean parentOnError, useTimeoutsOnlyForConnect, forwardIfCountryExists;
	/**
	 * Stored as given, with no unit or range check.
	 */
	private final int pixQueryTimeout, parentPixQueryTimeout;

	public SpiritAdapterPDQ(String adapterName, String sndAppName, String sndFacility, SpiritHL7ConnectionCfg pixQueryCfg,
			SpiritHL7ConnectionCfg parentPixQueryCfg, boolean useAdapterSndInfo, boolean parentOnError,
			int pixQueryTimeout, int parentPixQueryTimeout, boolean useTimeoutsOnlyForConnect, boolean forwardIfCountryExists) {
		// Fixed: no thread group or queue notification, no feeds, XDS connections or child
		// forwards, type 0, name-space mapping and sync both on. Only the sender info flag comes
		// from the caller.
		super(adapterName, sndAppName, sndFacility, null, false, pixQueryCfg, null, null, null, null, 0, null, null,
				false, false, useAdapterSndInfo, true, true);
		this.parentPixQueryCfg = parentPixQueryCfg;
		this.parentOnError = parentOnError;
		this.pixQueryTimeout = pixQueryTimeout;
		this.parentPixQueryTimeout = parentPixQueryTimeout;
		this.useTimeoutsOnlyForConnect = useTimeoutsOnlyForConnect;
		this.forwardIfCountryExists = forwardIfCountryExists;
	}

	public SpiritHL7ConnectionCfg getParentPixQueryCfg() { return parentPixQueryCfg; }
	public boolean isParentOnError() { return parentOnError; }
	public int getPixQueryTimeout() { return pixQueryTimeout; }
	public int getParentPixQueryTimeout() { return parentPixQueryTimeout; }
	public boolean isUseTimeoutsOnlyForConnect() { return useTimeoutsOnlyForConnect; }
	public boolean isForwardIfCountryExists() { return forwardIfCountryExists; }
}

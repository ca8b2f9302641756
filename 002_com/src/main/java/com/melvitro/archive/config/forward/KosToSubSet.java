/*
 * Immutable holder of one XDS submission set forward, set once in the constructor.
 * DcmImgToKosToSubSetRunning.getRunning pairs it with a DcmImgToKos by looking it up with that
 * forward's name.
 */
package com.melvitro.archive.config.forward;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.melvitro.archive.config.device.DcmDeviceCfg;

/**
 * A forward of key objects to an XDS submission set through an adapter (node
 * Forward/kos_to-XdsSubmissenSet). The adapter, validator and mapper are kept by name.
 */
public class KosToSubSet {

	private final String name, adapterName, validatorName, mdmXdsMapperName, threadGroup;
	private final OnlyIfNotForward onlyIfNotForward;
	private final boolean addKosToSubSetOrderToFlusher, notifyFwManagForKosSubSetOrder;

	public KosToSubSet(String name, String adapterName, String validatorName, String mdmXdsMapperName,
			String threadGroup, OnlyIfNotForward onlyIfNotForward, boolean addToFlusher, boolean notifyFwManag) {
		this.name = name;
		this.adapterName = adapterName;
		this.validatorName = validatorName;
		this.mdmXdsMapperName = mdmXdsMapperName;
		this.threadGroup = threadGroup;
		this.onlyIfNotForward = onlyIfNotForward;
		this.addKosToSubSetOrderToFlusher = addToFlusher;
		this.notifyFwManagForKosSubSetOrder = notifyFwManag;
	}

	public String getName() { return name; }
	/**
	 * Looks the adapter up by name in the device configuration on every call, so it follows the
	 * current adapter list; the cast throws ClassCastException if the entry there is not a
	 * SpiritAdapter.
	 */
	public SpiritAdapter getAdpater() { return (SpiritAdapter) DcmDeviceCfg.getInstance().getListAdapterCfgs().get(adapterName); }
	public String getValidatorName() { return validatorName; }
	public String getMdmXdsMapperName() { return mdmXdsMapperName; }
	public String getThreadGroup() { return threadGroup; }
	public OnlyIfNotForward getOnlyIfNotForward() { return onlyIfNotForward; }
	/**
	 * Despite the Ko in these getter names, they return this forward's own flags, given to the
	 * constructor as addToFlusher and notifyFwManag.
	 */
	public boolean isAddDcmImgToKoOrderToFlusher() { return addKosToSubSetOrderToFlusher; }
	public boolean isNotifyFwManagForKoOrder() { return notifyFwManagForKosSubSetOrder; }
}

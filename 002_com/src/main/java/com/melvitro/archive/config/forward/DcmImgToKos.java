/*
 * Immutable holder of one key object forward's settings, set once in the constructor. The store AE
 * titles are kept as one string and only split on demand by getDstAets.
 */
package com.melvitro.archive.config.forward;

/**
 * A forward that makes a key object of stored images and sends it to the store AE titles (node
 * Forward/DcmImg-to-KOS).
 */
public class DcmImgToKos {

	private final String name, storeAets, threadGroup, alternativeRetrieveAet;
	private final boolean addDcmImgToKoOrderToFlusher, notifyFwManagForKoOrder;
	/**
	 * DcmImgToKosToSubSetRunning.getRunning reads ifCalling from this; null or blank lets the
	 * forward run for any calling AE.
	 */
	private final OnlyIfNotForward onlyIfNotForward;

	public DcmImgToKos(String name, boolean addToFlusher, boolean notifyFwManag, String storeAets, String threadGroup,
			OnlyIfNotForward onlyIfNotForward, String alternativeRetrieveAet) {
		this.name = name;
		this.addDcmImgToKoOrderToFlusher = addToFlusher;
		this.notifyFwManagForKoOrder = notifyFwManag;
		this.storeAets = storeAets;
		this.threadGroup = threadGroup;
		this.onlyIfNotForward = onlyIfNotForward;
		this.alternativeRetrieveAet = alternativeRetrieveAet;
	}

	public String getName() { return name; }
	public String getThreadGroup() { return threadGroup; }
	public String getAlternativeRetrieveAet() { return alternativeRetrieveAet; }
	/**
	 * Null, empty or blank gives an empty array; otherwise split on commas without trimming, so
	 * "A, B" gives "A" and " B", and String.split drops a trailing comma, so "A,B," gives two
	 * elements.
	 */
	public String[] getDstAets() { return storeAets == null || storeAets.trim().length() == 0 ? new String[0] : storeAets.split(","); }
	public boolean isAddDcmImgToKoOrderToFlusher() { return addDcmImgToKoOrderToFlusher; }
	public boolean isNotifyFwManagForKoOrder() { return notifyFwManagForKoOrder; }
	public OnlyIfNotForward getOnlyIfNotForward() { return onlyIfNotForward; }
}

/*
 * Immutable holder of one IAN forward's settings, filled once by the constructor and read through
 * getters; every field is final, so a changed configuration needs a new instance.
 */
package com.melvitro.archive.config.forward;

/**
 * A forward that sends an instance availability notification of stored images to the store AE
 * titles (node Forward/DcmImg-to-IAN).
 */
public class DcmImgToIan {

	private final String name, storeAets, threadGroup;
	private final boolean addToFlusher, notifyFwManag;
	private final OnlyIfNotForward onlyIfNotForward;

	public DcmImgToIan(String name, boolean addToFlusher, boolean notifyFwManag, String storeAets, String threadGroup,
			OnlyIfNotForward onlyIfNotForward) {
		this.name = name;
		this.addToFlusher = addToFlusher;
		this.notifyFwManag = notifyFwManag;
		this.storeAets = storeAets;
		this.threadGroup = threadGroup;
		this.onlyIfNotForward = onlyIfNotForward;
	}

	public String getName() { return name; }
	public String getThreadGroup() { return threadGroup; }
	/**
	 * Returns the store AE titles as one unsplit string, as passed in; unlike
	 * DcmImgToKos.getDstAets it does no splitting.
	 */
	public String getStoreAets() { return storeAets; }
	public boolean isAddDcmImgToIanOrderToFlusher() { return addToFlusher; }
	public boolean isNotifyFwManagForIanOrder() { return notifyFwManag; }
	public OnlyIfNotForward getOnlyIfNotForward() { return onlyIfNotForward; }
}

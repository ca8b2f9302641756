package com.melvitro.archive.dicom.service.storescp.holders;

import java.util.Hashtable;

/**
 * The SOP instance UIDs of the flush session in progress.
 */
public class FlusherInstances {

	private static final Hashtable<String, String> actUsedFlusherInstances = new Hashtable<String, String>();

	public static Hashtable<String, String> getActUsedFlusherInstances() {
		return actUsedFlusherInstances;
	}
}

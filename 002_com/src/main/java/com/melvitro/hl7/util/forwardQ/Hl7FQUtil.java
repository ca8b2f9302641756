package com.melvitro.hl7.util.forwardQ;

import com.melvitro.helper.AdapterHelperListener;

/**
 * Gives the HL7 forward queue the archive device that answers its look-ups of forwards and
 * connections.
 */
public class Hl7FQUtil {

	private static AdapterHelperListener globalHelperListener;

	public static void setGlobalHelperListener(AdapterHelperListener listener) {
		globalHelperListener = listener;
	}

	public static AdapterHelperListener getGlobalHelperListener() {
		return globalHelperListener;
	}
}

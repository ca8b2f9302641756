package com.melvitro.forward.main;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the image orders of a package are sent from: the file locations of each series, by study
 * UID + series UID.
 */
public class ForwardOrderInfo {

	private final HashMap mapFileLocs = new HashMap();

	/** @return the lists of FileLocationDtos by study UID + series UID */
	public HashMap getMapFileLocs() {
		return mapFileLocs;
	}

	public void addFileLocations(String styUid, String serUid, ArrayList fileLocations) {
		mapFileLocs.put(styUid + serUid, fileLocations);
	}
}

package com.lanbelor.system;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Forward groups per patient domain: a thread group named with the placeholder {DomID} stands for
 * one forward group per domain, the placeholder replaced by the domain ID.
 */
public class SpiritSysHl7FwHelper {

	public static final String DOM_ID = "{DomID}";

	public static boolean isForwardThreadGrForDomID(String threadGroup, ArchiveLogMessage log) {
		return threadGroup != null && threadGroup.contains(DOM_ID);
	}

	public String getForwardThreadGrForDomID(String threadGroup, String domainID, ArchiveLogMessage log) {
		String group = threadGroup.replace(DOM_ID, domainID);
		log.addInfo("SpiritSysHl7FwHelper forward group of domain " + domainID + ": " + group);
		return group;
	}
}

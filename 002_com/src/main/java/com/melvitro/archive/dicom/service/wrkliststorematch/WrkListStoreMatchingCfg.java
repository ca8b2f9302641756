package com.melvitro.archive.dicom.service.wrkliststorematch;

/**
 * The settings of matching stored studies with the work list (node General/WrkListStoreImport):
 * the work list is queried at one called AE, the matching studies at another, and moved to the
 * destination.
 */
public class WrkListStoreMatchingCfg {

	private String calledAetWrkList, calledFindMove, callingAet, moveDestinationAet, mainCfgCodeMap;
	private int daemonSleepTimeSec;
	private boolean logMapper, active;

	public synchronized void setSettings(String calledAetWrkList, String calledFindMove, String callingAet,
			String moveDestinationAet, String mainCfgCodeMap, int daemonSleepTimeSec, boolean logMapper, boolean active) {
		this.calledAetWrkList = calledAetWrkList;
		this.calledFindMove = calledFindMove;
		this.callingAet = callingAet;
		this.moveDestinationAet = moveDestinationAet;
		this.mainCfgCodeMap = mainCfgCodeMap;
		this.daemonSleepTimeSec = daemonSleepTimeSec;
		this.logMapper = logMapper;
		this.active = active;
	}

	public String getCalledAetWrkList() { return calledAetWrkList; }
	public String getCalledFindMove() { return calledFindMove; }
	public String getCallingAet() { return callingAet; }
	public String getMoveDestinationAet() { return moveDestinationAet; }
	public String getMainCfgCodeMap() { return mainCfgCodeMap; }
	public int getDaemonSleepTimeSec() { return daemonSleepTimeSec; }
	public boolean isLogMapper() { return logMapper; }
	public boolean isActive() { return active; }
}

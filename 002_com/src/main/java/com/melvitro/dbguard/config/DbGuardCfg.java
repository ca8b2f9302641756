/*
 * Holds one guard's settings as values fixed in the constructor. DbGuard reads only runHost and
 * ordNr to pick and order the guards of this host, and name and dayCnt to count and report. The
 * water marks and day count are kept as strings, so the reader must parse them.
 */
package com.melvitro.dbguard.config;

/**
 * One guard of the database (general configuration DbGuard, node DbGuard(s)): on its host, in
 * its order, it exports and/or deletes what lies beyond its water marks or day count.
 */
public class DbGuardCfg {

	private final String name, exportDir, runHost, highWater, lowWater, dayCnt, device, action, hostname, level;
	/**
	 * Lower ordNr runs earlier in a DbGuard pass.
	 */
	private final int ordNr;
	private final boolean delete, export, simulate;

	/**
	 * Stores the arguments as given, unchecked; DbGuard skips a guard whose dayCnt is null or
	 * empty.
	 */
	public DbGuardCfg(String name, String exportDir, String runHost, int ordNr, boolean delete, boolean export,
			boolean simulate, String highWater, String lowWater, String dayCnt, String device, String action,
			String hostname, String level) {
		this.name = name;
		this.exportDir = exportDir;
		this.runHost = runHost;
		this.ordNr = ordNr;
		this.delete = delete;
		this.export = export;
		this.simulate = simulate;
		this.highWater = highWater;
		this.lowWater = lowWater;
		this.dayCnt = dayCnt;
		this.device = device;
		this.action = action;
		this.hostname = hostname;
		this.level = level;
	}

	public String getName() { return name; }
	public String getExportDir() { return exportDir; }
	public String getRunHost() { return runHost; }
	public int getOrdNr() { return ordNr; }
	public boolean isDelete() { return delete; }
	public boolean isExport() { return export; }
	public boolean isSimulate() { return simulate; }
	public String getHighWater() { return highWater; }
	public String getLowWater() { return lowWater; }
	public String getDayCnt() { return dayCnt; }
	public String getDevice() { return device; }
	public String getAction() { return action; }
	public String getHostname() { return hostname; }
	public String getLevel() { return level; }

	/**
	 * With name A, host h, ordNr 2 and dayCnt 30 this gives "A host:h ordNr:2 dayCnt:30".
	 */
	public String toString() { return name + " host:" + runHost + " ordNr:" + ordNr + " dayCnt:" + dayCnt; }
}

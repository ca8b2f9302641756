/*
 * Mutable holder that starts with the field defaults and is overwritten by setConnectSettings.
 * DcmSrvCfg falls back to a new instance with these defaults when neither the connection's nor the
 * "default" settings exist.
 */
package com.melvitro.archive.config.network;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * Connect settings of a DICOM connection (node NetworkSettings/ConnectionConfig): timeouts in
 * milliseconds, PDU length and number of clients. A value the entry lacks keeps its default.
 */
public class JallaTroSettings {

	private String connectionConfigName = "default";
	private int rqTimeout = 10000;
	private int dimseTimeout = 60000;
	private int soCloseDelay = 500;
	private int acTimout = 10000;
	private boolean packPDVs = false;
	private int maxPDULength = 16352;
	private int maxClients = 10;

	/**
	 * Each integer passes its current field as the fallback, so a second call keeps earlier values
	 * for keys the new entry lacks. The name and PackPDVs are read without that fallback.
	 */
	public void setConnectSettings(ConfigEntry entry) throws Exception {
		connectionConfigName = entry.getStringValue("ConnectionConfigName");
		rqTimeout = intValue(entry, "RqTimeout", rqTimeout);
		dimseTimeout = intValue(entry, "DimseTimeout", dimseTimeout);
		soCloseDelay = intValue(entry, "SoCloseDelay", soCloseDelay);
		acTimout = intValue(entry, "AcTimeout", acTimout);
		packPDVs = entry.getBooleanValue("PackPDVs");
		maxPDULength = intValue(entry, "MaxPDULength", maxPDULength);
		maxClients = intValue(entry, "MaxClients", maxClients);
	}

	/**
	 * Returns def when the key has no string value, otherwise getIntValue, which can throw; e.g. a
	 * missing RqTimeout keeps 10000.
	 */
	static int intValue(ConfigEntry entry, String key, int def) throws Exception {
		return entry.getStringValue(key) == null ? def : entry.getIntValue(key);
	}

	public String getConnectionConfigName() { return connectionConfigName; }
	public int getRqTimeout() { return rqTimeout; }
	public int getDimseTimeout() { return dimseTimeout; }
	public int getSoCloseDelay() { return soCloseDelay; }
	public int getAcTimout() { return acTimout; }
	public boolean isPackPDVs() { return packPDVs; }
	public int getMaxPDULength() { return maxPDULength; }
	public int getMaxClients() { return maxClients; }

	/**
	 * Leaves out soCloseDelay, packPDVs and maxClients; with defaults it prints "default rq:10000
	 * dimse:60000 ac:10000 maxPDU:16352".
	 */
	public String toString() {
		return connectionConfigName + " rq:" + rqTimeout + " dimse:" + dimseTimeout + " ac:" + acTimout + " maxPDU:" + maxPDULength;
	}
}

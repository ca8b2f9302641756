package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * Storage commitment settings (node AeSettings/StgCmtConfig): whether the result is sent on the
 * association of the request or on a new one.
 */
public class StgCmtSettings {

	private String stgCmtConfigName = "default";
	private boolean sendOnNewAssoc;

	public void setStgCmtSettings(ConfigEntry entry) {
		stgCmtConfigName = entry.getStringValue("StgCmtConfigName");
		sendOnNewAssoc = entry.getBooleanValue("SendOnNewAssoc");
	}

	public String getStgCmtConfigName() { return stgCmtConfigName; }
	public boolean isSendOnNewAssoc() { return sendOnNewAssoc; }
}

package com.lanbelor.ehr.base.plugin;

/**
 * What every plugin offers a session; each plugin's access interfaces extend it.
 */
public interface EhrBasePluginAccess {

	String getPluginName();

	String getPluginVendor();

	String getPluginVersion();
}

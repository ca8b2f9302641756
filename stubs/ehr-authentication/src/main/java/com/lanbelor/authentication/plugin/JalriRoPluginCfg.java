package com.lanbelor.authentication.plugin;

import com.lanbelor.ehr.base.config.EhrConfigBase;

/**
 * The authentication plugin's configuration "JalriRoPlugin" (nothing to set).
 */
public class JalriRoPluginCfg extends EhrConfigBase {

	JalriRoPluginCfg() {
		super(JalriRoPluginCreator.PLUGIN_NAME);
	}
}

package com.lanbelor.authentication.plugin;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;

/**
 * Creates the authentication plugin of a session.
 */
public class JalriRoPluginCreator extends EhrBasePluginCreator {

	public static final String PLUGIN_NAME = "JalriRoPlugin";

	@Override
	protected EhrBasePlugin<?> createPlugin(EhrSessionBase session) throws Exception {
		return new JalriRoEhrBasePlugin(session);
	}

	public void initCOB() {
	}
}

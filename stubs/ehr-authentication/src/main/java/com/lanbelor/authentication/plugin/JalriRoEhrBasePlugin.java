package com.lanbelor.authentication.plugin;

import com.lanbelor.authentication.plugin.access.JalriRoPluginAccess;
import com.lanbelor.authentication.plugin.access.LoggedInUser;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * The authentication plugin of a session: the logged-in user is the user DTO (serialized
 * SpiritUserClientDto) of the session's user.
 */
final class JalriRoEhrBasePlugin extends EhrBasePlugin<JalriRoPluginCfg> implements JalriRoPluginAccess {

	JalriRoEhrBasePlugin(EhrSessionBase session) throws Exception {
		super(new JalriRoPluginCfg(), session);
	}

	public String getPluginName() {
		return JalriRoPluginCreator.PLUGIN_NAME;
	}

	public String getPluginVendor() {
		return "Sample Vendor";
	}

	public String getPluginVersion() {
		return "1.0";
	}

	public LoggedInUser getLoggedInUser() throws EhrException {
		if (getSession().getUsr() == null || getSession().getUsr().getUserDto() == null)
			throw new EhrException(EhrExceptionCode.USER_SETTER, "no user logged in to session " + getSession().getSessionId());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(getSession().getUsr().getUserDto()))) {
			return new LoggedInUser((SpiritUserClientDto) in.readObject());
		} catch (Exception e) {
			throw new EhrException(EhrExceptionCode.USER_SETTER, "user of session " + getSession().getSessionId() + ": " + e, e);
		}
	}
}

/*
 * Returns the name of the logged-in user's organisation as a one-row table for a Flash client.
 */
package com.melvitro.additional;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.user.dataobject.SpiritUser;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

public class InstitutionNameService extends LdapActionHandler {
	private static final long serialVersionUID = -466592972992061086L;

	public ASObject getInstitutionNameList(ASObject aso) throws Exception {
		SpiritUser user = UserLoginMap.getInstance().getLoginUser(aso);
		// Only the first o value is used, so an organisation with several names shows just that
		// one.
		return (ASObject) new ASTranslator().toActionScript(new TableData(new String[] {user.getLoginOrganisation().getO()[0]}));
	}
}

package com.melvitro.additional;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.user.dataobject.SpiritUser;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

/**
 * <code>InstitutionAddressService</code> queries the address of the organization of the logged-in user.
 *
 */
public class InstitutionAddressService extends LdapActionHandler {
	private static final long serialVersionUID = -7480184314616805586L;

	/**
	 * This method query the address information for the organization of the logged-in user.
	 * 
	 * @param aso the request identifying the logged-in user
	 * @return the address for the organization of the logged-in user.
	 * @throws Exception
	 */
	public ASObject getInstitutionAddressList(ASObject aso) throws Exception {
		// The logged-in user is resolved from the request.
		SpiritUser user = UserLoginMap.getInstance().getLoginUser(aso);

		// The result is wrapped as a one-element table, so the client reads the same TableData
		// shape as the other lists.
		return (ASObject) new ASTranslator().toActionScript(new TableData(new String[] {user.getLoginOrganisation().getWrittenAddress()}));
	}
}

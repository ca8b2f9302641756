package com.lanbelor.authorization.client;

import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Read access to the authorization roles of the organisation the connection works in.
 */
public class PolicyClient extends PolicyBase {
	private static final long serialVersionUID = 1L;

	public PolicyClient(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @return the names of the roles of the module
	 */
	public String[] getModuleRoleList(String module) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			List<String> roles = new ArrayList<String>();
			String moduleRoot = getAuthorizationModuleRootDN(dctx, module);
			for (Attributes role : getLdapEntries(dctx, moduleRoot, "(objectClass=tianiAuthorization)",
					SearchControls.ONELEVEL_SCOPE, new String[] {"cn"}).values()) {
				roles.add((String) role.get("cn").get());
			}
			return roles.toArray(new String[0]);
		} finally {
			dctx.close();
		}
	}
}

package com.lanbelor.user.manager;

import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Directory look-ups around the users: the IHE-ITI-PWP roots and the organisations.
 */
public class UserBase extends PolicyBase {
	private static final long serialVersionUID = 1L;

	public UserBase(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @return the IHE-ITI-PWP roots below each naming context of the directory
	 */
	public String[] getPWPRoots(LdapContext dctx) throws NamingException {
		List<String> roots = new ArrayList<String>();
		for (String base : getBaseDNs(dctx)) {
			roots.addAll(getLdapEntries(dctx, base, "(cn=IHE-ITI-PWP)", SearchControls.SUBTREE_SCOPE, new String[] {"1.1"}).keySet());
		}
		return roots.toArray(new String[0]);
	}

	/**
	 * @param dn the DN of an organisation
	 * @return its name, the value of its first RDN
	 */
	public String getOrganisationNameFromRDN(String dn) {
		return getNameFromNode(getNodeFromRDN(dn));
	}

	/**
	 * @param dn the DN of an organisation or of an entry in it
	 * @return the DN of the organisation: from its nearest "o=" RDN, else the DN itself
	 */
	public String getOrganisationDNFromRDN(String dn) {
		int i = ("," + dn.toLowerCase()).indexOf(",o=");
		return i < 0 ? dn : dn.substring(i);
	}
}

package com.lanbelor.configuration.client;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Locates the default data root (tianiDefaultDataRoot) below the base DN, under which the
 * configurations and the additional data are kept.
 */
public class ConfigurationBase extends LdapActionHandler {
	private static final long serialVersionUID = 6950316380925829213L;

	/**
	 * Works on the default connection.
	 */
	public ConfigurationBase() {
		super();
	}

	public ConfigurationBase(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @return the DN of the default data root, which is created when it doesn't exist yet
	 */
	public String getTianiDefaultDataRootDN(LdapContext dctx) throws NamingException {
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, getBaseDN(), "(objectClass=tianiDefaultDataRoot)",
				SearchControls.ONELEVEL_SCOPE, new String[] {"1.1"});
		if (entry.size() != 0)
			return entry.keys().nextElement();
		BasicAttribute objectclass = new BasicAttribute("objectClass");
		objectclass.add("top");
		objectclass.add("tianiDefaultDataRoot");
		BasicAttributes attrs = new BasicAttributes(true);
		attrs.put(objectclass);
		attrs.put("cn", "Default Data");
		String dn = "cn=Default Data," + getBaseDN();
		addLdapEntry(dctx, dn, attrs);
		return dn;
	}
}

package com.lanbelor.configuration.client;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.core.LdapObject;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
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
		String root = findDN(dctx, getBaseDN(), SearchControls.ONELEVEL_SCOPE, "(objectClass=tianiDefaultDataRoot)");
		if (root != null)
			return root;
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

	/**
	 * @param filter a search filter in which {0}, {1}... stand for the args (escaped by JNDI)
	 * @return the DN of the first entry found, null when there is none
	 */
	protected String findDN(LdapContext dctx, String base, int scope, String filter, Object... args) throws NamingException {
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(scope);
		ctls.setReturningAttributes(new String[] {"1.1"});
		NamingEnumeration<SearchResult> results = dctx.search(base, filter, args, ctls);
		try {
			return results.hasMore() ? results.next().getNameInNamespace() : null;
		} finally {
			results.close();
		}
	}

	/**
	 * @return the DN of the stored entry the object stands for: its own DN when that is stored, else
	 *         the DN the filter finds below the base DN; null when there is none
	 */
	protected String findStoredDN(LdapContext dctx, LdapObject entry, String filter, Object... args) throws NamingException {
		if (entry.getDN() != null) {
			try {
				getLdapEntry(dctx, entry.getDN());
				return entry.getDN();
			} catch (NamingException e) {
				// not stored (any more): looked up by the filter
			}
		}
		return findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, filter, args);
	}

	/**
	 * @throws ConcurrentModificationException if the object was read before the stored entry at dn
	 *         was last changed
	 */
	protected void checkConcurrency(LdapContext dctx, LdapObject entry, String dn) throws NamingException, ConcurrentModificationException {
		Attribute stored = getLdapEntry(dctx, dn).get("modifyTimestamp");
		if (entry.getModifyTimestamp() != null && stored != null && !entry.getModifyTimestamp().equals(stored.get()))
			throw new ConcurrentModificationException(dn + " was changed at " + stored.get());
	}
}

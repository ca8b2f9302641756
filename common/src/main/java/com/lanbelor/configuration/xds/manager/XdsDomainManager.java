package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.xds.dataobjects.XdsDomain;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Reads and stores the XDS affinity domains in the directory.
 */
public class XdsDomainManager extends XdsBaseManager {
	private static final long serialVersionUID = 5139871146251250338L;

	public XdsDomainManager(LdapConnection connection) {
		super(connection);
	}

	public XdsDomain[] getDomainList() throws Exception {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(), "(objectClass=xdsAffinityDomain)",
					SearchControls.SUBTREE_SCOPE, new String[] {"*", "modifyTimestamp"});
			List<XdsDomain> domains = new ArrayList<XdsDomain>();
			for (String dn : entries.keySet())
				domains.add(new XdsDomain(dn, entries.get(dn)));
			return domains.toArray(new XdsDomain[0]);
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the domain, null when there is none with the name
	 */
	public XdsDomain getDomainForName(String name) throws Exception {
		LdapContext dctx = openConnection();
		try {
			return findDomain(dctx, name);
		} finally {
			dctx.close();
		}
	}

	public boolean isDomainExisting(String name) throws Exception {
		return getDomainForName(name) != null;
	}

	/**
	 * Stores the domain in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a domain read before the stored one was last changed is refused
	 * @return the domain as stored
	 */
	public XdsDomain addDomain(XdsDomain domain, boolean checkConcurrency) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = findStoredDN(dctx, domain, "(&(objectClass=xdsAffinityDomain)(xdsDomainName={0}))", domain.getXdsDomainName());
			domain.createDN(getXdsRootDN(dctx));
			store(dctx, domain, dn, checkConcurrency);
			return findDomain(dctx, domain.getXdsDomainName());
		} finally {
			dctx.close();
		}
	}

	public boolean removeDomain(String dn) throws Exception {
		LdapContext dctx = openConnection();
		try {
			return removeLdapEntry(dctx, dn);
		} finally {
			dctx.close();
		}
	}
}

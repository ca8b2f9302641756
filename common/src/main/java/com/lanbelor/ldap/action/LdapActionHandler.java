package com.lanbelor.ldap.action;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * The basic directory operations the managers and services build on: open a context, search,
 * read, add and remove entries, and names of entries.
 */
public class LdapActionHandler implements Serializable {
	private static final long serialVersionUID = -2349125634016203561L;

	/** The NAME part of a schema definition: one quoted name or a list of them in parentheses. */
	private static final Pattern NAMES = Pattern.compile("NAME\\s+(\\([^)]*\\)|'[^']*')", Pattern.CASE_INSENSITIVE);

	protected LdapConnection connection;

	/**
	 * Works on the default connection.
	 */
	public LdapActionHandler() {
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public LdapActionHandler(LdapConnection connection) {
		this.connection = connection;
	}

	public LdapContext openConnection() throws NamingException, IOException {
		return connection.connect(null);
	}

	/**
	 * The DN the connection works below.
	 */
	public String getBaseDN() {
		return connection.getActualBaseDN();
	}

	/**
	 * The DN of the organisation the connection works in.
	 */
	public String getOrganizationRoot() throws NamingException {
		return connection.getActualBaseDN();
	}

	public Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter) throws NamingException {
		return getLdapEntries(dctx, base, filter, SearchControls.SUBTREE_SCOPE);
	}

	public Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter, int scope) throws NamingException {
		return getLdapEntries(dctx, base, filter, scope, null);
	}

	/**
	 * Searches below base.
	 * @param attributes the attributes to return, null for all user attributes
	 * @return the entries found, by full DN
	 */
	public Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter, int scope,
			String[] attributes) throws NamingException {
		return getLdapEntries(dctx, base, filter, new Object[0], scope, attributes);
	}

	/**
	 * Searches below base.
	 * @param filter a search filter in which {0}, {1}... stand for the args (escaped by JNDI)
	 * @param attributes the attributes to return, null for all user attributes
	 * @return the entries found, by full DN
	 */
	public Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter, Object[] args, int scope,
			String[] attributes) throws NamingException {
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(scope);
		ctls.setReturningAttributes(attributes);
		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		NamingEnumeration<SearchResult> results = dctx.search(base, filter, args, ctls);
		try {
			while (results.hasMore()) {
				SearchResult result = results.next();
				entries.put(result.getNameInNamespace(), result.getAttributes());
			}
		} finally {
			results.close();
		}
		return entries;
	}

	/**
	 * @return the user and operational attributes of the entry
	 */
	public Attributes getLdapEntry(LdapContext dctx, String dn) throws NamingException {
		return dctx.getAttributes(dn, new String[] {"*", "+"});
	}

	public void addLdapEntry(LdapContext dctx, String dn, Attributes attributes) throws NamingException {
		dctx.createSubcontext(dn, attributes).close();
	}

	/**
	 * Whether an entry matching filter exists at or below dn.
	 */
	public boolean isAttributeEntryExisting(LdapContext dctx, String dn, String filter) throws NamingException {
		return getLdapEntries(dctx, dn, filter, SearchControls.SUBTREE_SCOPE, new String[] {"1.1"}).size() != 0;
	}

	/**
	 * Writes the attributes of a stored entry: each replaces the stored values, one without values
	 * removes them; the entry's operational attributes (and modifyTimestamp) are left out.
	 */
	public void modifyLdapEntry(LdapContext dctx, String dn, Attributes attributes) throws NamingException {
		Attributes operational = dctx.getAttributes(dn, new String[] {"+"});
		List<ModificationItem> changes = new ArrayList<ModificationItem>();
		NamingEnumeration<? extends Attribute> all = attributes.getAll();
		while (all.hasMore()) {
			Attribute a = all.next();
			if (operational.get(a.getID()) == null && !a.getID().equalsIgnoreCase("modifyTimestamp"))
				changes.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a));
		}
		dctx.modifyAttributes(dn, changes.toArray(new ModificationItem[0]));
	}

	public boolean removeLdapEntry(LdapContext dctx, String dn) throws NamingException {
		dctx.destroySubcontext(dn);
		return true;
	}

	public void removeLdapEntry(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			removeLdapEntry(dctx, dn);
		} finally {
			dctx.close();
		}
	}

	/**
	 * Removes the entry and everything below it.
	 */
	public void removeLdapEntryAndSubtree(LdapContext dctx, String dn) throws NamingException {
		Hashtable<String, Attributes> childs = getLdapEntries(dctx, dn, "(objectClass=*)", SearchControls.ONELEVEL_SCOPE,
				new String[] {"1.1"});
		for (String child : childs.keySet())
			removeLdapEntryAndSubtree(dctx, child);
		dctx.destroySubcontext(dn);
	}

	/**
	 * @param node an RDN such as "cn=name"
	 * @return its value, "name"
	 */
	public String getNameFromNode(String node) {
		return node.substring(node.indexOf('=') + 1);
	}

	/**
	 * @param dn a DN such as "cn=name,o=org"
	 * @return its first RDN, "cn=name"
	 */
	public String getNodeFromRDN(String dn) {
		int i = 0;
		while ((i = dn.indexOf(',', i)) > 0 && dn.charAt(i - 1) == '\\')
			i++;
		return i < 0 ? dn : dn.substring(0, i);
	}

	/**
	 * @return the naming contexts of the directory, from its root DSE
	 */
	public String[] getBaseDNs(LdapContext dctx) throws NamingException {
		Attribute contexts = dctx.getAttributes("", new String[] {"namingContexts"}).get("namingContexts");
		if (contexts == null)
			return new String[0];
		String[] dns = new String[contexts.size()];
		for (int i = 0; i < dns.length; i++)
			dns[i] = (String) contexts.get(i);
		return dns;
	}

	/**
	 * Whether the schema of the directory holds the object class.
	 */
	public boolean fetchObjectClass(LdapContext dctx, String objectClass) throws NamingException {
		Attribute subschema = dctx.getAttributes("", new String[] {"subschemaSubentry"}).get("subschemaSubentry");
		String schemaDN = subschema == null ? "cn=Subschema" : (String) subschema.get();
		Attribute classes = dctx.getAttributes(schemaDN, new String[] {"objectClasses"}).get("objectClasses");
		if (classes == null)
			return false;
		for (int i = 0; i < classes.size(); i++) {
			Matcher names = NAMES.matcher((String) classes.get(i));
			if (names.find() && names.group(1).toLowerCase().contains("'" + objectClass.toLowerCase() + "'"))
				return true;
		}
		return false;
	}

	public boolean fetchObjectClass(String objectClass) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return fetchObjectClass(dctx, objectClass);
		} finally {
			dctx.close();
		}
	}
}

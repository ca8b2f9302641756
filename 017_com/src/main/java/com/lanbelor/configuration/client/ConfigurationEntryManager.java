package com.lanbelor.configuration.client;

import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Reads, writes and removes the entries of one configuration object class (DICOM PS3.15 Annex H,
 * HL7), each named by its naming attribute below its parent entry.
 */
public abstract class ConfigurationEntryManager<T extends LdapObject> extends ConfigurationBase {
	private static final long serialVersionUID = 1L;

	private final String objectClass;
	private final String naming;

	protected ConfigurationEntryManager(String objectClass, String naming) {
		super();
		this.objectClass = objectClass;
		this.naming = naming;
	}

	protected ConfigurationEntryManager(LdapConnection connection, String objectClass, String naming) {
		super(connection);
		this.objectClass = objectClass;
		this.naming = naming;
	}

	/**
	 * @return the object of the stored entry
	 */
	protected abstract T read(LdapContext dctx, String dn, Attributes attributes) throws NamingException;

	protected T get(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return read(dctx, dn, dctx.getAttributes(dn, new String[] {"*", "modifyTimestamp"}));
		} finally {
			dctx.close();
		}
	}

	/**
	 * @throws NameNotFoundException if there is no entry with the name below the base DN
	 */
	protected T getForName(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(&(objectClass=" + objectClass + ")(" + naming + "={0}))", name);
			if (dn == null)
				throw new NameNotFoundException("No " + objectClass + " " + name + " in the directory");
			return read(dctx, dn, dctx.getAttributes(dn, new String[] {"*", "modifyTimestamp"}));
		} finally {
			dctx.close();
		}
	}

	/**
	 * @param parent the entry below which to look, null for the base DN
	 */
	protected List<T> list(String parent) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, parent == null ? getBaseDN() : parent,
					"(objectClass=" + objectClass + ")", SearchControls.SUBTREE_SCOPE, new String[] {"*", "modifyTimestamp"});
			List<T> list = new ArrayList<T>();
			for (String dn : entries.keySet())
				list.add(read(dctx, dn, entries.get(dn)));
			return list;
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return whether the parent holds an entry with the name
	 */
	protected boolean exists(String parent, String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return findDN(dctx, parent, SearchControls.ONELEVEL_SCOPE, "(&(objectClass=" + objectClass + ")(" + naming + "={0}))", name) != null;
		} finally {
			dctx.close();
		}
	}

	/**
	 * Writes the object at its DN: a new entry, or the changed and cleared attributes of the
	 * stored one.
	 * @param checkConcurrency when true, a stored entry changed since the object's modifyTimestamp
	 *        is not overwritten
	 * @return the object as stored
	 * @throws ConcurrentModificationException if the stored entry was changed since
	 */
	protected T write(T object, boolean checkConcurrency) throws NamingException, IOException, ConcurrentModificationException {
		LdapContext dctx = openConnection();
		try {
			if (findDN(dctx, object.getDN(), SearchControls.OBJECT_SCOPE, "(objectClass=*)") == null) {
				addLdapEntry(dctx, object.getDN(), object.getValuedLdapAttributes());
			} else {
				Attribute stored = dctx.getAttributes(object.getDN(), new String[] {"modifyTimestamp"}).get("modifyTimestamp");
				if (checkConcurrency && object.getModifyTimestamp() != null && stored != null && !object.getModifyTimestamp().equals(stored.get()))
					throw new ConcurrentModificationException(object.getDN() + " was changed at " + stored.get());
				modifyLdapEntry(dctx, object.getDN(), object.getLdapAttributes());
			}
		} catch (NameNotFoundException e) {
			addLdapEntry(dctx, object.getDN(), object.getValuedLdapAttributes());
		} finally {
			dctx.close();
		}
		return get(object.getDN());
	}

	/**
	 * Removes the entry and what lies below it.
	 */
	protected void remove(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			removeLdapEntryAndSubtree(dctx, dn);
		} finally {
			dctx.close();
		}
	}
}

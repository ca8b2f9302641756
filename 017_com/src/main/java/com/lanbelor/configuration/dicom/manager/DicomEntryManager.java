package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Reads, writes and removes the entries of one DICOM configuration object class (DICOM PS3.15
 * Annex H), each named by its naming attribute below its parent entry.
 */
abstract class DicomEntryManager<T extends LdapObject> extends ConfigurationBase {
	private static final long serialVersionUID = 1L;

	private final String objectClass;
	private final String naming;

	DicomEntryManager(String objectClass, String naming) {
		super();
		this.objectClass = objectClass;
		this.naming = naming;
	}

	DicomEntryManager(LdapConnection connection, String objectClass, String naming) {
		super(connection);
		this.objectClass = objectClass;
		this.naming = naming;
	}

	/**
	 * @return the object of the stored entry
	 */
	abstract T read(LdapContext dctx, String dn, Attributes attributes) throws NamingException;

	T get(String dn) throws NamingException, IOException {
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
	T getForName(String name) throws NamingException, IOException {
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
	List<T> list(String parent) throws NamingException, IOException {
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
	boolean exists(String parent, String name) throws NamingException, IOException {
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
	 * @return the object as stored
	 */
	T write(T object) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			if (findDN(dctx, object.getDN(), SearchControls.OBJECT_SCOPE, "(objectClass=*)") == null)
				addLdapEntry(dctx, object.getDN(), object.getValuedLdapAttributes());
			else
				modifyLdapEntry(dctx, object.getDN(), object.getLdapAttributes());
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
	void remove(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			removeLdapEntryAndSubtree(dctx, dn);
		} finally {
			dctx.close();
		}
	}
}

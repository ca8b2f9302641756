package com.lanbelor.ldap.objectclass.core;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * A directory entry as a data object: its DN and attributes. A cleared attribute stays in the set
 * without values, so writing the entry removes it.
 */
public abstract class LdapObject implements Serializable {
	private static final long serialVersionUID = 1632745312807719834L;

	private String dn;
	private final Attributes attributes;

	protected LdapObject(String objectClass, String namingAttribute, String name) {
		this.dn = null;
		this.attributes = new BasicAttributes(true);
		BasicAttribute objectclass = new BasicAttribute("objectClass");
		objectclass.add("top");
		objectclass.add(objectClass);
		attributes.put(objectclass);
		attributes.put(namingAttribute, name);
	}

	protected LdapObject(String dn, Attributes attributes) {
		this.dn = dn;
		this.attributes = attributes;
	}

	public String getDN() {
		return dn;
	}

	protected void setDN(String dn) {
		this.dn = dn;
	}

	public Attributes getLdapAttributes() {
		return attributes;
	}

	/**
	 * @return the values of the attribute, null when it has none
	 */
	protected String[] get(String id) {
		Attribute a = attributes.get(id);
		if (a == null || a.size() == 0)
			return null;
		String[] values = new String[a.size()];
		try {
			for (int i = 0; i < values.length; i++)
				values[i] = a.get(i).toString();
		} catch (NamingException e) {
			return null;
		}
		return values;
	}

	/**
	 * @return the values of the attribute, an empty array when it has none
	 */
	protected String[] getValues(String id) {
		String[] values = get(id);
		return values == null ? new String[0] : values;
	}

	/**
	 * @return the first value of the attribute, null when it has none
	 */
	protected String getValue(String id) {
		String[] values = get(id);
		return values == null ? null : values[0];
	}

	protected void set(String id, String[] values) {
		BasicAttribute a = new BasicAttribute(id);
		for (String v : values)
			a.add(v);
		attributes.put(a);
	}

	protected void clear(String id) {
		attributes.put(new BasicAttribute(id));
	}

	/**
	 * @return the attributes that hold values, without the modifyTimestamp: what is written
	 */
	public Attributes getValuedLdapAttributes() throws NamingException {
		BasicAttributes attrs = new BasicAttributes(true);
		javax.naming.NamingEnumeration<? extends Attribute> all = attributes.getAll();
		while (all.hasMore()) {
			Attribute a = all.next();
			if (a.size() != 0 && !a.getID().equalsIgnoreCase("modifyTimestamp"))
				attrs.put(a);
		}
		return attrs;
	}

	public String getModifyTimestamp() {
		return getValue("modifyTimestamp");
	}

	public void setModifyTimestamp(String modifyTimestamp) {
		attributes.put("modifyTimestamp", modifyTimestamp);
	}

	/**
	 * @return the DN and the attributes, as they are written into audit records
	 */
	public String toString() {
		return dn + " " + attributes;
	}
}

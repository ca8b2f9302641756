package com.lanbelor.ldap.objectclass.core;

import java.io.Serializable;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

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
	private final Map<String, String> binaryNames = new HashMap<String, String>();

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

	protected boolean getFlag(String id) {
		return "TRUE".equalsIgnoreCase(getValue(id));
	}

	protected void setFlag(String id, boolean value) {
		attributes.put(id, value ? "TRUE" : "FALSE");
	}

	/**
	 * @return the binary value kept in Base64, an empty array when there is none
	 */
	protected byte[] getBase64(String id) {
		String value = getValue(id);
		return value == null ? new byte[0] : Base64.getMimeDecoder().decode(value);
	}

	protected void setBase64(String id, byte[] data) {
		if (data == null || data.length == 0)
			clear(id);
		else
			attributes.put(id, Base64.getEncoder().encodeToString(data));
	}

	/**
	 * @return the name a binary value is shown under (e.g. the file it was written to), null when none was set
	 */
	protected String getBase64Name(String id) {
		return binaryNames.get(id);
	}

	/**
	 * Names a binary value for display; the stored value stays.
	 */
	protected void setBase64Name(String id, String name) {
		binaryNames.put(id, name);
	}

	/**
	 * Drops a binary value and its name from this object; writing the entry removes it.
	 */
	protected void clearBase64(String id) {
		clear(id);
		binaryNames.remove(id);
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

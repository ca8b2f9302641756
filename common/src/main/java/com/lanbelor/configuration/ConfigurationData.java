/*
 * Holds one module configuration entry of the directory, together with its configuration document.
 * The directory constructor sorts attributes by their lowercased names. The three operational ones
 * keep only their first value, and the listed descriptive ones keep all their values under the
 * name as read. Setters and clear methods then edit the descriptive map that getValues hands out.
 */
package com.lanbelor.configuration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * A module configuration: a renmeTra entry cn=&lt;instance&gt; with the module's description
 * (configuration object, id, actor, reload and status classes) and its configuration document
 * (renmeTraData).
 */
public class ConfigurationData implements Serializable {
	private static final long serialVersionUID = -5286306286214919208L;

	/**
	 * These names are lowercase because each attribute ID is lowercased before it is looked up
	 * here, and the getters read the map by these keys.
	 */
	private static final List<String> OPERATIONAL = Arrays.asList("entrycsn", "modifiersname", "modifytimestamp");
	/**
	 * Attributes outside both lists, such as cn or objectClass, are kept in neither map; cn is
	 * read only into instance.
	 */
	private static final List<String> DESCRIPTIVE = Arrays.asList("renmetraobject", "renmetraid", "spiritactordomainid",
			"spiritserverprocesse", "spiritreloadimplementation", "spiritstatusimplementation", "spiritiheactorid",
			"spiritiheactortype", "description");

	private String dn;
	private final String instance;
	/** The descriptive attributes by name; a null value clears the attribute when written. */
	private final Map<String, String[]> values = new LinkedHashMap<String, String[]>();
	private final Map<String, String> operational = new LinkedHashMap<String, String>();
	private Configuration renmeTraData;

	/**
	 * A configuration read from the directory.
	 */
	public ConfigurationData(String dn, Attributes attributes) throws NamingException {
		this.dn = dn;
		// The entry must carry cn. Without it, attributes.get returns null and this line throws
		// NullPointerException.
		this.instance = (String) attributes.get("cn").get();
		NamingEnumeration<? extends Attribute> all = attributes.getAll();
		while (all.hasMore()) {
			Attribute a = all.next();
			String[] v = new String[a.size()];
			for (int i = 0; i < v.length; i++)
				v[i] = a.get(i).toString();
			// Lowercasing makes the match ignore case, so modifyTimestamp and MODIFYTIMESTAMP both
			// land under modifytimestamp. Descriptive attributes keep the spelling they were read
			// with.
			if (OPERATIONAL.contains(a.getID().toLowerCase()))
				operational.put(a.getID().toLowerCase(), v[0]);
			else if (DESCRIPTIVE.contains(a.getID().toLowerCase()))
				values.put(a.getID(), v);
		}
	}

	/**
	 * A new configuration, or the key of one to read.
	 * @param configObject the module it belongs to
	 * @param instance its name
	 * @param id its id
	 */
	public ConfigurationData(String configObject, String instance, String id) {
		this.instance = instance;
		// A null module or id leaves the key out entirely, whereas the clear methods keep the key
		// with a null value.
		if (configObject != null)
			values.put("renmeTraObject", new String[] {configObject});
		if (id != null)
			values.put("renmeTraID", new String[] {id});
	}

	public String getDN() {
		return dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public String getInstance() {
		return instance;
	}

	/**
	 * @return the descriptive attributes, a null value for each one cleared
	 */
	public Map<String, String[]> getValues() {
		// Returns the live map rather than a copy, so changes made by the caller change this
		// object.
		return values;
	}

	/**
	 * Scans keys case-insensitively because attributes read from the directory keep their
	 * spelling. For example, a key spiritiheactortype holding {"X", "Y"} gives "X" for
	 * spiritIHEActorType, and a cleared key gives null.
	 */
	private String getValue(String id) {
		for (Map.Entry<String, String[]> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(id))
				return e.getValue() == null ? null : e.getValue()[0];
		}
		return null;
	}

	public Configuration getRenmeTraData() {
		return renmeTraData;
	}

	public void setRenmeTraData(Configuration renmeTraData) {
		this.renmeTraData = renmeTraData;
	}

	public String getSpiritIHEActorType() {
		return getValue("spiritIHEActorType");
	}

	public void setSpiritIHEActorType(String type) {
		values.put("spiritIHEActorType", new String[] {type});
	}

	/**
	 * Keeps the key with a null value instead of removing it, so getValues still lists the
	 * attribute while getValue returns null for it.
	 */
	public void clearSpiritIHEActorType() {
		values.put("spiritIHEActorType", null);
	}

	public void setSpiritIHEActorID(String id) {
		values.put("spiritIHEActorID", new String[] {id});
	}

	public void clearSpiritIHEActorID() {
		values.put("spiritIHEActorID", null);
	}

	public void setSpiritActorDomainID(String id) {
		values.put("spiritActorDomainID", new String[] {id});
	}

	public void clearSpiritActorDomainID() {
		values.put("spiritActorDomainID", null);
	}

	/**
	 * The flag is stored as the LDAP Boolean string TRUE or FALSE.
	 */
	public void setSpiritServerProcesse(boolean server) {
		values.put("spiritServerProcesse", new String[] {server ? "TRUE" : "FALSE"});
	}

	public void setSpiritReloadImplementation(String clazz) {
		values.put("spiritReloadImplementation", new String[] {clazz});
	}

	public void clearSpiritReloadImplementation() {
		values.put("spiritReloadImplementation", null);
	}

	public void setSpiritStatusImplementation(String clazz) {
		values.put("spiritStatusImplementation", new String[] {clazz});
	}

	public void clearSpiritStatusImplementation() {
		values.put("spiritStatusImplementation", null);
	}

	public void setDescription(String[] description) {
		values.put("description", description);
	}

	public void clearDescription() {
		values.put("description", null);
	}

	/**
	 * Reads the lowercase key. This is always null for a configuration built by the second
	 * constructor, which fills no operational values.
	 */
	public String getEntryCSN() {
		return operational.get("entrycsn");
	}

	public String getModifiersName() {
		return operational.get("modifiersname");
	}

	public String getModifyTimestamp() {
		return operational.get("modifytimestamp");
	}
}

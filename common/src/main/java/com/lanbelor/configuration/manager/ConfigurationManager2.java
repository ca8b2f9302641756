package com.lanbelor.configuration.manager;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.ConfigurationData;
import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads and writes module configurations (renmeTra entries cn=&lt;instance&gt; below the
 * default data root, see {@link ConfigurationData}).
 */
public class ConfigurationManager2 extends ConfigurationBase {
	private static final long serialVersionUID = 2896418737050470143L;

	/**
	 * Works on the default connection.
	 */
	public ConfigurationManager2() {
		super();
	}

	public ConfigurationManager2(LdapConnection connection) {
		super(connection);
	}

	/**
	 * Reads the module configuration with the DN or instance of data; one that doesn't exist
	 * yet is created from data first.
	 * @return the stored configuration with its document (an empty configuration when it has none)
	 */
	public ConfigurationData getModuleConfiguration(ConfigurationData data) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = findDN(dctx, data);
			if (dn == null)
				dn = create(dctx, data);
			return read(dctx, dn);
		} finally {
			dctx.close();
		}
	}

	/**
	 * Stores the module configuration: its description and, when set, its document.
	 * @param checkConcurrency when TRUE, refuse to overwrite an entry changed since data was read
	 */
	public ConfigurationData writeConfiguration(ConfigurationData data, Boolean checkConcurrency) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = findDN(dctx, data);
			if (dn == null)
				return read(dctx, create(dctx, data));
			Attribute stored = getLdapEntry(dctx, dn).get("modifyTimestamp");
			if (Boolean.TRUE.equals(checkConcurrency) && data.getModifyTimestamp() != null && stored != null
					&& !data.getModifyTimestamp().equals(stored.get()))
				throw new ConcurrentModificationException("Configuration " + data.getInstance() + " was changed at " + stored.get());
			List<ModificationItem> mods = new ArrayList<ModificationItem>();
			for (Attribute a : toAttributes(data))
				mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a));
			dctx.modifyAttributes(dn, mods.toArray(new ModificationItem[mods.size()]));
			return read(dctx, dn);
		} finally {
			dctx.close();
		}
	}

	private String findDN(LdapContext dctx, ConfigurationData data) throws NamingException {
		return data.getDN() != null ? data.getDN() : findDN(dctx, getTianiDefaultDataRootDN(dctx),
				SearchControls.ONELEVEL_SCOPE, "(&(objectClass=renmeTra)(cn={0}))", data.getInstance());
	}

	private String create(LdapContext dctx, ConfigurationData data) throws Exception {
		BasicAttributes attrs = new BasicAttributes(true);
		BasicAttribute objectclass = new BasicAttribute("objectClass");
		objectclass.add("top");
		objectclass.add("renmeTra");
		attrs.put(objectclass);
		attrs.put("cn", data.getInstance());
		for (Attribute a : toAttributes(data)) {
			if (a.size() != 0)
				attrs.put(a);
		}
		String dn = new LdapName(getTianiDefaultDataRootDN(dctx))
				.add(new Rdn("cn", data.getInstance())).toString();
		addLdapEntry(dctx, dn, attrs);
		return dn;
	}

	/**
	 * The attributes of data to write; a cleared one has no value.
	 */
	private List<Attribute> toAttributes(ConfigurationData data) throws Exception {
		List<Attribute> attrs = new ArrayList<Attribute>();
		for (Map.Entry<String, String[]> e : data.getValues().entrySet()) {
			BasicAttribute a = new BasicAttribute(e.getKey());
			if (e.getValue() != null) {
				for (String v : e.getValue())
					a.add(v);
			}
			attrs.add(a);
		}
		if (data.getRenmeTraData() != null)
			attrs.add(new BasicAttribute("renmeTraData", ConfigurationManager.serialize(data.getRenmeTraData().getDocument())));
		return attrs;
	}

	private ConfigurationData read(LdapContext dctx, String dn) throws Exception {
		Attributes attrs = getLdapEntry(dctx, dn);
		ConfigurationData data = new ConfigurationData(dn, attrs);
		Attribute xml = attrs.get("renmeTraData");
		data.setRenmeTraData(new Configuration(data.getInstance(), dn, attrs,
				ConfigurationManager.parse(xml == null ? "<configuration/>" : (String) xml.get())));
		return data;
	}
}

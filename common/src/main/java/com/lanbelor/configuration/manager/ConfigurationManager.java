package com.lanbelor.configuration.manager;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes configurations. Each is a tianiConfigurationData entry cn=&lt;name&gt; whose
 * tianiConfigurationXML attribute holds the document; plain configurations lie below the default
 * data root, the additional configurations of a DICOM device, network AE or network connection
 * below its entry. A configuration read once is kept by this manager until it is reloaded.
 */
public class ConfigurationManager extends ConfigurationBase {
	private static final long serialVersionUID = -3940637213306981284L;

	public static final String XML_ATTRIBUTE = "tianiConfigurationXML";

	private final Map<String, Configuration> configurations = new HashMap<String, Configuration>();

	/**
	 * Works on the default connection.
	 */
	public ConfigurationManager() {
		super();
	}

	public ConfigurationManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @return the configuration, read from the directory the first time it is asked for
	 * @throws ConfigurationException if there is none with the name
	 */
	public synchronized Configuration getConfigurationFor(String name) throws Exception {
		Configuration cfg = configurations.get(name);
		return cfg != null ? cfg : reloadConfigurationFor(name);
	}

	public Configuration reloadConfigurationFor(String name) throws Exception {
		return reloadConfigurationFor(name, null);
	}

	/**
	 * Reads the configuration from the directory.
	 * @param parentDN the entry it lies below, null for the default data root
	 * @throws ConfigurationException if there is none with the name
	 */
	public synchronized Configuration reloadConfigurationFor(String name, String parentDN) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = findConfigurationDN(dctx, name, parentDN);
			if (dn == null)
				throw new ConfigurationException("No configuration " + name + " in the directory");
			Configuration cfg = read(dctx, name, dn);
			if (parentDN == null)
				configurations.put(name, cfg);
			return cfg;
		} finally {
			dctx.close();
		}
	}

	/**
	 * The additional configuration of the network AE with the title.
	 */
	public Configuration reloadAdditionalAEConfigurationFor(String aeTitle) throws Exception {
		return reloadConfigurationFor(aeTitle, findDicomDN(null, "dicomNetworkAE", "dicomAETitle", aeTitle));
	}

	/**
	 * The additional configuration of the DICOM device with the name.
	 * @param baseDN where the device is looked for, null for the base DN
	 */
	public Configuration reloadAdditionalDeviceConfigurationFor(String device, String baseDN) throws Exception {
		return reloadConfigurationFor(device, findDicomDN(baseDN, "dicomDevice", "dicomDeviceName", device));
	}

	public Configuration reloadAdditionalNetworkAEConfigurationFor(String device, String aeTitle) throws Exception {
		String deviceDN = findDicomDN(null, "dicomDevice", "dicomDeviceName", device);
		return reloadConfigurationFor(aeTitle, findDicomDN(deviceDN, "dicomNetworkAE", "dicomAETitle", aeTitle));
	}

	public Configuration reloadAdditionalConnectionConfigurationFor(String device, String connection) throws Exception {
		String deviceDN = findDicomDN(null, "dicomDevice", "dicomDeviceName", device);
		return reloadConfigurationFor(connection, findDicomDN(deviceDN, "dicomNetworkConnection", "cn", connection));
	}

	/**
	 * Stores the configuration, under its DN when it has one, else as cn=&lt;name&gt; below the
	 * default data root.
	 * @param checkConcurrency when true, refuse to overwrite an entry changed since the
	 *        configuration's modifyTimestamp
	 * @return the configuration as stored
	 */
	public synchronized Configuration writeConfiguration(Configuration cfg, boolean checkConcurrency) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = cfg.getDN() != null ? cfg.getDN() : findConfigurationDN(dctx, cfg.getName(), null);
			String xml = serialize(cfg.getDocument());
			if (dn == null) {
				BasicAttribute objectclass = new BasicAttribute("objectClass");
				objectclass.add("top");
				objectclass.add("tianiConfigurationData");
				BasicAttributes attrs = new BasicAttributes(true);
				attrs.put(objectclass);
				attrs.put("cn", cfg.getName());
				attrs.put(XML_ATTRIBUTE, xml);
				dn = "cn=" + Rdn.escapeValue(cfg.getName()) + "," + getTianiDefaultDataRootDN(dctx);
				addLdapEntry(dctx, dn, attrs);
			} else {
				Attribute stored = getLdapEntry(dctx, dn).get("modifyTimestamp");
				if (checkConcurrency && cfg.getModifyTimestamp() != null && stored != null
						&& !cfg.getModifyTimestamp().equals(stored.get()))
					throw new ConcurrentModificationException("Configuration " + cfg.getName() + " was changed at " + stored.get());
				dctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(XML_ATTRIBUTE, xml, true));
			}
			Configuration written = read(dctx, cfg.getName(), dn);
			String plainDN = cfg.getDN() == null ? dn : findConfigurationDN(dctx, cfg.getName(), null);
			if (plainDN != null && new LdapName(plainDN).equals(new LdapName(dn)))
				configurations.put(cfg.getName(), written);
			return written;
		} finally {
			dctx.close();
		}
	}

	private String findConfigurationDN(LdapContext dctx, String name, String parentDN) throws NamingException {
		return findDN(dctx, parentDN != null ? parentDN : getTianiDefaultDataRootDN(dctx), SearchControls.ONELEVEL_SCOPE,
				"(&(objectClass=tianiConfigurationData)(cn={0}))", name);
	}

	private String findDicomDN(String baseDN, String objectClass, String attribute, String value) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = findDN(dctx, baseDN != null ? baseDN : getBaseDN(), SearchControls.SUBTREE_SCOPE,
					"(&(objectClass=" + objectClass + ")(" + attribute + "={0}))", value);
			if (dn == null)
				throw new ConfigurationException("No " + objectClass + " " + value + " in the directory");
			return dn;
		} finally {
			dctx.close();
		}
	}

	private Configuration read(LdapContext dctx, String name, String dn) throws Exception {
		Attributes attrs = getLdapEntry(dctx, dn);
		Attribute xml = attrs.get(XML_ATTRIBUTE);
		if (xml == null)
			throw new ConfigurationException("Configuration " + name + " holds no document");
		return new Configuration(name, dn, attrs, parse((String) xml.get()));
	}

	/**
	 * Parses a stored document; DTDs and external entities are refused.
	 */
	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static String serialize(Document document) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}

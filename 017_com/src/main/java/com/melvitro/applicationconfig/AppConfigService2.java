/*
 * Serves configuration entries stored in an LDAP directory to a Flash client. Each public method
 * that talks to LDAP takes an ASObject from the client and reaches the directory through the
 * login-organisation connection that LDAPConnectionMap returns for that object. Results go back
 * through ASTranslator as ActionScript objects. Files travel inside the configuration XML: on
 * load, base64 children of file elements are decoded into the upload directory under home_url, and
 * on save, files named there are read back and embedded again as base64. Other methods load helper
 * classes by name to supply value lists, text values and entry verification.
 */
package com.melvitro.applicationconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.ConfigurationData;
import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.configuration.abstrac.TextValueClass;
import com.lanbelor.configuration.abstrac.VerifyEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.manager.ConfigurationManager2;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfigService2 {

	/**
	 * Root directory read from homeURL.properties; the constructor and resolveUploadFile both
	 * derive the upload directory as home_url plus "upload".
	 */
	private String home_url = null;
	
	/**
	 * Reads the home URL from homeURL.properties and makes sure the upload
	 * directory below it exists.
	 */
	@SuppressWarnings("resource")
	public AppConfigService2() {
		// Any read failure aborts construction with an IllegalStateException, so no instance
		// exists without home_url having been read.
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("homeURL.properties")) {
			props.load(in);
			home_url = (String) props.get("homeURL");
		} catch (FileNotFoundException e1) {
			throw new IllegalStateException("Cannot read homeURL.properties", e1);
		} catch (IOException e1) {
			throw new IllegalStateException("Cannot read homeURL.properties", e1);
		}
		File f = new File(home_url + File.separator + "upload");
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * Builds a new manager on every call, bound to the connection chosen for this client object,
	 * so no manager state carries over between requests.
	 */
	private ConfigurationManager2 getConfigurationManager(ASObject aso) throws Exception {
		return new ConfigurationManager2(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	/**
	 * Returns the sorted, de-duplicated labels "actorType/name" of the configuration entries below
	 * the default data root, or null when no root entry is found.
	 */
	public String[] getConfigurationList(ASObject aso) throws Exception {
		String[] configurations = null;
		LdapContext dctx = null;
		try {
			LdapConnection connection = LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
			LdapActionHandler handler = new LdapActionHandler(connection);
			// The context opened here is closed in the finally block on every exit, including the
			// early null return.
			dctx = handler.openConnection();
			Hashtable<String, Attributes> h = handler.getLdapEntries(dctx, connection.getActualBaseDN(), "(objectclass=tianiDefaultDataRoot)",
					1);
			if (h.size() == 0) {
				return null;
			}
			// Only the first root entry that the Hashtable enumeration returns is used; any
			// further root entries are ignored.
			String dn = h.keys().nextElement();
			h = handler.getLdapEntries(dctx, dn, "(objectclass=renmeTra)");
			Hashtable<String, String> sorter = new Hashtable<String, String>();
			Enumeration<String> e = h.keys();
			while (e.hasMoreElements()) {
				dn = (String) e.nextElement();
				ConfigurationData cd = new ConfigurationData(dn, (Attributes)h.get(dn));
				String name = handler.getNameFromNode(handler.getNodeFromRDN(dn));
				// Example: actor type "ABC" and entry name "main" give "ABC/main"; a null or empty
				// actor type gives "other/main".
				String actor = null;
				if ((cd.getSpiritIHEActorType() == null) || (cd.getSpiritIHEActorType().length() == 0)) {
					actor = "other/" + name;
				} else {
					actor = cd.getSpiritIHEActorType() + "/" + name;
				}
				// Keying the Hashtable on the label itself drops duplicate labels before sorting.
				sorter.put(actor, actor);
			}
			// The TreeMap orders the labels by natural String order, and its keys are then copied
			// into an array of exactly its size.
			TreeMap<String, String> sort = new TreeMap<String, String>(sorter);
			Iterator<Map.Entry<String, String>> it = sort.entrySet().iterator();
			configurations = new String[sort.size()];
			int counter = 0;
			while (it.hasNext()) {
				dn = (String) ((Map.Entry) it.next()).getKey();
				configurations[(counter++)] = dn;
			}
			
		} finally {
			if (dctx != null) {
				dctx.close();
			}
		}
		return configurations;
	}

	/**
	 * Any failure in loading or file extraction is only printed; if config is still null, the
	 * client gets a DTO holding an empty configuration string.
	 */
	public ASObject getConfiguration(ASObject aso) {
		String instance = (String) aso.get("instance");
		ConfigurationData config = null;
		try {
			config = getConfigurationManager(aso).getModuleConfiguration(new ConfigurationData(null, instance, "0"));
			// Writes embedded files to disk before the XML is serialized; if this step throws
			// after config is set, the method still goes on to return the loaded configuration.
			extractFileData(config.getRenmeTraData());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (config == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(""));
		String xml = serializeXML((Element) config.getRenmeTraData().getNode());
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		// Cleared after serializing, so the translated DTO carries the configuration XML only as
		// the string and not also as the DOM inside ConfigurationData.
		config.setRenmeTraData(null);
		dto.setConfigurationData(config);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	/**
	 * For each file element, decodes every base64 child element and writes it to the
	 * upload-directory file named by the file element's value attribute, overwriting any existing
	 * file.
	 */
	private void extractFileData(Configuration config) throws DOMException, IOException {
		NodeList files = config.getDocument().getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element file = (Element) files.item(i);
			String filename = file.getAttribute("value");
			NodeList childs = file.getChildNodes();
			for (int x = 0; x < childs.getLength(); x++) {
				Node child = childs.item(x);
				if ((child.getNodeType() == Node.ELEMENT_NODE) && (child.getNodeName().equals("base64"))) {
					String base64 = ((Element) child).getAttribute("value");
					byte[] data = Base64.decode(base64);
					File target = resolveUploadFile(filename);
					// Names that resolve outside the upload directory are skipped silently, so
					// nothing is written for them.
					if (target == null) {
						continue;
					}
					// Parent directories are created only when the name has a directory part; for
					// example "certs/a.pem" creates upload/certs first.
					String path = new File(filename).getParent();
					if (path != null) {
						File dir = target.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}
					}
					try (FileOutputStream fos = new FileOutputStream(target)) {
						fos.write(data);
					}
				}
			}
		}
	}

	/**
	 * Writes the configuration described by the client object and returns a DTO with an empty
	 * configuration string that carries only the entryCSN, modifiersName and modifyTimestamp of
	 * the written entry.
	 */
	public ASObject saveConfiguration(ASObject aso) throws Exception {
		ConfigurationManager2 manager = getConfigurationManager(aso);
		String dn = (String) aso.get("dn");
		String config_object = (String) aso.get("config_object");
		String instance = (String) aso.get("instance");
		String id = (String) aso.get("id");
		Document xml = (Document) aso.get("xml");
		ConfigurationData cfg_data = new ConfigurationData(config_object, instance, id);
		// The DN is set only when non-empty, otherwise the ConfigurationData keeps whatever DN it
		// derives itself.
		if ((dn != null) && (dn.length() != 0)) {
			cfg_data.setDN(dn);
		}
		cfg_data.setRenmeTraData(new Configuration(instance, null, null, xml));
		// Each optional string field follows the same rule: a missing or empty value clears the
		// attribute instead of storing an empty string.
		if ((aso.get("actor_domain_id") != null) && (((String) aso.get("actor_domain_id")).length() != 0)) {
			cfg_data.setSpiritActorDomainID((String) aso.get("actor_domain_id"));
		} else {
			cfg_data.clearSpiritActorDomainID();
		}
		cfg_data.setSpiritServerProcesse((Boolean) aso.get("is_server"));
		if ((aso.get("reload_class") != null) && (((String) aso.get("reload_class")).length() != 0)) {
			cfg_data.setSpiritReloadImplementation((String) aso.get("reload_class"));
		} else {
			cfg_data.clearSpiritReloadImplementation();
		}
		if ((aso.get("status_class") != null) && (((String) aso.get("status_class")).length() != 0)) {
			cfg_data.setSpiritStatusImplementation((String) aso.get("status_class"));
		} else {
			cfg_data.clearSpiritStatusImplementation();
		}
		if ((aso.get("ihe_actor_id") != null) && (((String) aso.get("ihe_actor_id")).length() != 0)) {
			cfg_data.setSpiritIHEActorID((String) aso.get("ihe_actor_id"));
		} else {
			cfg_data.clearSpiritIHEActorID();
		}
		if ((aso.get("ihe_actor_name") != null) && (((String) aso.get("ihe_actor_name")).length() != 0)) {
			cfg_data.setSpiritIHEActorType((String) aso.get("ihe_actor_name"));
		} else {
			cfg_data.clearSpiritIHEActorType();
		}
		// The description may arrive as a single String or as an ArrayList of strings; an empty
		// string or empty list clears it.
		if ((aso.get("description") instanceof String)) {
			if ((aso.get("description") != null) && (((String) aso.get("description")).length() != 0)) {
				cfg_data.setDescription(new String[] { (String) aso.get("description") });
			} else {
				cfg_data.clearDescription();
			}
		} else if ((aso.get("description") != null) && (((ArrayList<?>) aso.get("description")).size() != 0)) {
			cfg_data.setDescription((String[]) (String[]) ((ArrayList<?>) aso.get("description")).toArray(new String[0]));
		} else {
			cfg_data.clearDescription();
		}
		// File embedding works on the same Document that was passed to the Configuration above,
		// and it must finish before writeConfiguration runs so the stored XML contains the base64
		// data.
		NodeList files = xml.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Node file = files.item(i);
			Node n = file.getAttributes().getNamedItem("value");
			if (n != null) {
				String filename = n.getNodeValue();
				// An empty file name removes any old embedded data; a named file that cannot be
				// read returns null data and leaves the old base64 child in place.
				if (filename.length() == 0) {
					removeOldBase64(file);
				} else {
					byte[] data = getByteData(filename);
					if (data != null) {
						removeOldBase64(file);
						Element base64 = file.getOwnerDocument().createElement("base64");
						base64.setAttribute("value", Base64.encode(data));
						file.appendChild(base64);
					}
				}
			}
		}
		ConfigurationData c = manager.writeConfiguration(cfg_data, null);
		ConfigurationDTO dto = new ConfigurationDTO("");
		dto.setEntryCSN(c.getEntryCSN());
		dto.setModifiersName(c.getModifiersName());
		dto.setModifyTimestamp(c.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	/**
	 * Uses the cfg_-prefixed keys and accepts only a single String description; exceptions
	 * propagate to the caller instead of producing an empty DTO.
	 */
	public ASObject createConfiguration(ASObject aso) throws Exception {
		ConfigurationManager2 manager = getConfigurationManager(aso);
		String config_object = (String) aso.get("cfg_object");
		String instance = (String) aso.get("cfg_instance");
		String id = (String) aso.get("cfg_id");
		ConfigurationData cfg_data = new ConfigurationData(config_object, instance, id);
		if ((aso.get("cfg_domain_id") != null) && (((String) aso.get("cfg_domain_id")).length() != 0)) {
			cfg_data.setSpiritActorDomainID((String) aso.get("cfg_domain_id"));
		} else {
			cfg_data.clearSpiritActorDomainID();
		}
		cfg_data.setSpiritServerProcesse((Boolean) aso.get("cfg_server"));
		if ((aso.get("cfg_reload") != null) && (((String) aso.get("cfg_reload")).length() != 0)) {
			cfg_data.setSpiritReloadImplementation((String) aso.get("cfg_reload"));
		} else {
			cfg_data.clearSpiritReloadImplementation();
		}
		if ((aso.get("cfg_status") != null) && (((String) aso.get("cfg_status")).length() != 0)) {
			cfg_data.setSpiritStatusImplementation((String) aso.get("cfg_status"));
		} else {
			cfg_data.clearSpiritStatusImplementation();
		}
		if ((aso.get("cfg_ihe_id") != null) && (((String) aso.get("cfg_ihe_id")).length() != 0)) {
			cfg_data.setSpiritIHEActorID((String) aso.get("cfg_ihe_id"));
		} else {
			cfg_data.clearSpiritIHEActorID();
		}
		if ((aso.get("cfg_ihe_type") != null) && (((String) aso.get("cfg_ihe_type")).length() != 0)) {
			cfg_data.setSpiritIHEActorType((String) aso.get("cfg_ihe_type"));
		} else {
			cfg_data.clearSpiritIHEActorType();
		}
		if ((aso.get("cfg_description") != null) && (((String) aso.get("cfg_description")).length() != 0)) {
			cfg_data.setDescription(new String[] { (String) aso.get("cfg_description") });
		} else {
			cfg_data.clearDescription();
		}
		// The returned configuration is handled like one from getConfiguration: files are
		// extracted, the XML is serialized, and the DOM is cleared before translation.
		ConfigurationData config = manager.getModuleConfiguration(cfg_data);
		extractFileData(config.getRenmeTraData());
		String xml = serializeXML((Element) config.getRenmeTraData().getNode());
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		config.setRenmeTraData(null);
		dto.setConfigurationData(config);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	/**
	 * Deletes the LDAP entry at the client-supplied dn through a fresh handler on the caller's
	 * connection.
	 */
	public void removeConfiguration(ASObject aso) throws Exception {
		LdapConnection connection = LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
		LdapActionHandler handler = new LdapActionHandler(connection);
		handler.removeLdapEntry((String) aso.get("dn"));
	}

	/**
	 * Removes the base64 element children of a file element so that saveConfiguration can attach
	 * exactly one fresh encoding.
	 */
	private void removeOldBase64(Node file) {
		if (file.getFirstChild() != null) {
			NodeList childs = file.getChildNodes();
			for (int x = 0; x < childs.getLength(); x++) {
				Node child = childs.item(x);
				if ((child.getNodeType() == Node.ELEMENT_NODE) && (child.getNodeName().equals("base64"))) {
					file.removeChild(child);
				}
			}
		}
	}

	/**
	 * Returns the whole content of a file in the upload directory, or null when the name resolves
	 * outside it or the file does not exist.
	 */
	private byte[] getByteData(String the_file) {
		byte[] data_in = null;
		try {
			File f = resolveUploadFile(the_file);
			if (f == null || !f.exists()) {
				return null;
			}
			// The array is sized from the file length and filled by readFully; an IOException
			// after allocation is only printed, and that array is still returned.
			int file_length = (int) f.length();
			data_in = new byte[file_length];
			try (FileInputStream fin = new FileInputStream(f)) {
				new DataInputStream(fin).readFully(data_in);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data_in;
	}

	/**
	 * Canonicalizes the upload directory and the requested file, then accepts the file only if its
	 * path lies strictly below the directory. With home_url "/srv/app", "a/b.bin" gives
	 * "/srv/app/upload/a/b.bin" and is returned, while "../x" gives "/srv/app/x" and an empty name
	 * gives the directory itself, and both return null.
	 */
	private File resolveUploadFile(String name) throws IOException {
		File base = new File(home_url + File.separator + "upload").getCanonicalFile();
		File f = new File(base, name).getCanonicalFile();
		if (!f.getPath().startsWith(base.getPath() + File.separator)) {
			return null;
		}
		return f;
	}

	/**
	 * Loads the named class without initializing it and rejects any class that is not a
	 * MultiValueClass. It calls the no-argument getMultiValues when param is null and otherwise
	 * the form taking the remote address. Any load or instantiation failure yields an empty array.
	 */
	public synchronized ASObject getMultiValuesFromClass(ASObject aso) {
		String ip = (String) aso.get("remoteAddress");
		String param = (String) aso.get("param");
		String classname = (String) aso.get("clazz");
		String[] values = new String[0];
		try {
			// Passing false defers static initialization until newInstance below, which only runs
			// after the type check.
			Class<?> clazz = Class.forName(classname, false, AppConfigService2.class.getClassLoader());
			if (!MultiValueClass.class.isAssignableFrom(clazz)) {
				throw new ClassNotFoundException(classname);
			}
			MultiValueClass multivalue_class = (MultiValueClass) clazz.newInstance();
			if (param == null) {
				values = multivalue_class.getMultiValues();
			} else {
				values = multivalue_class.getMultiValues(ip);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(values));
	}

	/**
	 * Works like getMultiValuesFromClass but for TextValueClass, returning an empty string on
	 * failure; synchronized means only one such call runs on this instance at a time.
	 */
	public synchronized ASObject getTextValueFromClass(ASObject aso) {
		String classname = (String) aso.get("clazz");
		String parameter = (String) aso.get("parameter");
		String value = "";
		try {
			Class<?> clazz = Class.forName(classname, false, AppConfigService2.class.getClassLoader());
			if (!TextValueClass.class.isAssignableFrom(clazz)) {
				throw new ClassNotFoundException(classname);
			}
			TextValueClass textvalue_class = (TextValueClass) clazz.newInstance();
			if (parameter == null) {
				value = textvalue_class.getTextValue();
			} else {
				value = textvalue_class.getTextValue(parameter);
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(value));
	}

	/**
	 * Returns the result of the entry's verify class, or null when that class cannot be loaded, is
	 * not a VerifyEntryClass, or throws.
	 */
	public String verifyEntry(ConfigEntry entry) {
		String verified = null;
		try {
			Class<?> clazz = Class.forName(entry.getVerifyClass(), false, AppConfigService2.class.getClassLoader());
			if (!VerifyEntryClass.class.isAssignableFrom(clazz)) {
				throw new ClassNotFoundException(entry.getVerifyClass());
			}
			VerifyEntryClass verify_class = (VerifyEntryClass) clazz.newInstance();
			verified = verify_class.verify(entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verified;
	}

	/**
	 * Serializes the element with the default output format; on IOException it returns whatever
	 * had already been written to the buffer.
	 */
	private String serializeXML(Element node) {
		StringWriter writer = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(writer, null);
		try {
			serializer.serialize(node);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
}

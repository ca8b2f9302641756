/*
 * Serves remote client calls that list, load and save application configurations kept in LDAP,
 * plus helpers that run configured classes by name. Each call passes an ASObject of named
 * parameters. getConfigurationManager must run before any upload-file work, because it sets
 * home_url, the web app root from which getUploadFile builds paths under "upload". Loading
 * serializes a configuration's XML into a ConfigurationDTO with its metadata and translates that
 * for the client. Saving runs the opposite way: uploaded files are embedded as base64 nodes,
 * global configurations are rewritten, and then the application configuration is written.
 */
package com.melvitro.applicationconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.configuration.abstrac.TextValueClass;
import com.lanbelor.configuration.abstrac.VerifyEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfigService {

	/**
	 * Real path of the servlet context root, replaced on every getConfigurationManager call and
	 * shared by all calls on this instance; it stays null until the first such call.
	 */
	private String home_url = null;

	/**
	 * Reads the "servletContext" entry from the call parameters and creates the upload directory
	 * if it is absent. It then returns a manager bound to the login organisation's LDAP
	 * connection.
	 */
	private ConfigurationManager getConfigurationManager(ASObject aso) throws Exception {
		home_url = ((ServletContext) aso.get("servletContext")).getRealPath(".");
		File f = new File(home_url + File.separator + "upload");
		if (!f.exists()) {
			f.mkdirs();
		}
		return new ConfigurationManager(
				LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	/**
	 * Runs a one-level search under the base DN for a default data root, then lists the
	 * configuration entries below it. It returns null when no root exists and otherwise one name
	 * per entry. The LDAP context is closed in the finally block even when a search throws.
	 */
	public String[] getConfigurationList(ASObject aso) throws Exception {
		String[] configurations = null;
		String dn;
		Hashtable<String, ?> h;
		LdapContext dctx = null;
		try {
			LdapConnection connection = LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
			LdapActionHandler handler = new LdapActionHandler(connection);
			dctx = handler.openConnection();
			h = handler.getLdapEntries(
					dctx,
					connection.getActualBaseDN(),
					"(objectclass=tianiDefaultDataRoot)",
					SearchControls.ONELEVEL_SCOPE);
			if (h.size() == 0)
				return null;

			// Hashtable key order is unspecified, so with several matching roots any one of them
			// may be used.
			dn = (String) h.keys().nextElement();
			h = handler.getLdapEntries(
					dctx, 
					dn, 
					"(objectclass=tianiConfigurationData)");

			// TreeMap orders entries by the natural String order of their DNs, so the returned
			// names come out in DN order.
			TreeMap<String, Attributes> sort = new TreeMap<String, Attributes>((Hashtable<? extends String, ? extends Attributes>) h);
			Iterator<Map.Entry<String, Attributes>> it = sort.entrySet().iterator();
			// Sized from the search hits, so a root with no configurations yields an empty array
			// rather than null.
			configurations = new String[h.size()];
			int counter = 0;
			while (it.hasNext()) {
				dn = it.next().getKey();
				configurations[counter++] = handler.getNameFromNode(handler.getNodeFromRDN(dn));
			}
		} finally {
			if (dctx != null)
				dctx.close();
		}

		return configurations;
	}

	/**
	 * A ConfigurationException leaves config null, and an empty DTO is returned. Any other
	 * exception, including an I/O failure while extracting files after loading, is rethrown
	 * wrapped in a RuntimeException.
	 */
	public ASObject getConfiguration(ASObject aso) {
		String configfile = (String) aso.get("configuration");
		Configuration config = null;
		try {
			config = getConfigurationManager(aso).reloadConfigurationFor(configfile, null); 

			// Works only after getConfigurationManager has set home_url, which the upload paths
			// are built from.
			extractFileData(config);
		} catch (ConfigurationException e) {
			// there is no configuration of that name: an empty one is returned
			e.printStackTrace();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (config == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(""));
		
		// The DTO carries the root element as XML text along with entryCSN, modifier name and
		// modify timestamp.
		String xml = serializeXML((Element) config.getNode());		
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	private void extractFileData(Configuration config) throws DOMException, IOException {
		NodeList files = config.getDocument().getElementsByTagName("file");
		for (int i=0;i<files.getLength();i++) {
			//extract base64 data
			Element file = (Element) files.item(i);
			String filename = file.getAttribute("value");
			NodeList childs = file.getChildNodes();
			for (int x=0;x<childs.getLength();x++) {
				Node child = childs.item(x);
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("base64")) {
					String base64 = ((Element) child).getAttribute("value");
					byte[] data = Base64.decode(base64);
					if (data == null || data.length == 0) {
						continue;
					}
					File target = getUploadFile(filename);
					if (target == null) {
						continue;
					}
					FileOutputStream fos = new FileOutputStream(target);
					fos.write(data);
					fos.close();
				}
			}			
		}

	}

	/**
	 * Looks up by "ae_title". Any exception is only printed and turns into an empty DTO. Unlike
	 * getConfiguration, embedded files are not written to disk.
	 */
	public ASObject getAdditionalAEConfiguration(ASObject aso) {
		String ae_title = (String) aso.get("ae_title");		
		Configuration config = null;
		try {
			config = getConfigurationManager(aso).reloadAdditionalAEConfigurationFor(ae_title); 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
		if (config == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(""));

		String xml = serializeXML((Element) config.getNode());		
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	/**
	 * Same handling as getAdditionalAEConfiguration, keyed by the "configuration" parameter.
	 */
	public ASObject getAdditionalDeviceConfiguration(ASObject aso) {
		String configfile = (String) aso.get("configuration");
		Configuration config = null;
		try {
			config = getConfigurationManager(aso).reloadAdditionalDeviceConfigurationFor(configfile, null);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
		if (config == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(""));

		String xml = serializeXML((Element) config.getNode());		
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	/**
	 * The device and the "additional" parameter together identify the network AE configuration.
	 */
	public ASObject getAdditionalNetworkAEConfiguration(ASObject aso) {
		String device = (String) aso.get("device");		
		String ae_title = (String) aso.get("additional");		
		Configuration config = null;
		try {
			config = getConfigurationManager(aso).reloadAdditionalNetworkAEConfigurationFor(device, ae_title); 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
		if (config == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(""));

		String xml = serializeXML((Element) config.getNode());		
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}

	/**
	 * Here "additional" names a connection on the given device; failures again give an empty DTO.
	 */
	public ASObject getAdditionalConnectionConfiguration(ASObject aso) {
		String device = (String) aso.get("device");		
		String connection = (String) aso.get("additional");		
		Configuration config = null;
		try {
			config = getConfigurationManager(aso).reloadAdditionalConnectionConfigurationFor(device, connection); 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
		if (config == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(""));

		String xml = serializeXML((Element) config.getNode());		
		ConfigurationDTO dto = new ConfigurationDTO(xml);
		dto.setEntryCSN(config.getEntryCSN());
		dto.setModifiersName(config.getModifiersName());
		dto.setModifyTimestamp(config.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}


	/**
	 * getConfigurationManager runs first because getByteData depends on the home_url it sets. The
	 * returned DTO has empty XML and holds only the metadata of the configuration as written.
	 */
	public ASObject saveConfiguration(ASObject aso) throws Exception{
		ConfigurationManager manager = getConfigurationManager(aso);
		String application = (String) aso.get("application");
		Document xml = (Document) aso.get("xml");
		/*
		 *  file nodes with a "value" attribute get the uploaded file data
		 *  embedded as a base64 child node
		 */
		NodeList files = xml.getElementsByTagName("file");
		for (int i=0;i<files.getLength();i++) {
			Node file = files.item(i);
			Node n = file.getAttributes().getNamedItem("value");
			if (n != null) {
				String filename = n.getNodeValue();
				if (filename.length() == 0) {
					//no file was chosen, remove the base64 node if there is one
					removeOldBase64(file);
				} else {
					// A null result, meaning no such file in the upload directory, leaves any
					// existing base64 node in place. This keeps previously embedded data when
					// nothing new was uploaded.
					byte[] data = getByteData(filename);
					if (data != null) {
						//there is new data available
						//remove old base64 node
						removeOldBase64(file);
						//insert new base64 node
						Element base64 = file.getOwnerDocument().createElement("base64");
						base64.setAttribute("value", Base64.encode(data));
						file.appendChild(base64);
					}
				}
			}
		}

		/*
		 * update the global configurations referred by globalConfiguration nodes
		 */
		NodeList nodes = xml.getElementsByTagName("globalConfiguration");
		for (int i=0;i< nodes.getLength();i++) {
			// Only the first child node of each globalConfiguration, whatever its type, is
			// imported as the replacement content.
			Node global_configuration = nodes.item(i).getFirstChild();
			// The configurationID attribute selects which stored global configuration is
			// rewritten.
			String global_id = nodes.item(i).getAttributes().getNamedItem("configurationID").getNodeValue();			
			Configuration cfg = manager.getConfigurationFor(global_id);
			Element el = cfg.getDocument().getDocumentElement();
			// remove old configurationNodes
			Node child = el.getFirstChild();
			while (child != null) {
				// the next one is taken before this one is removed, which ends its siblings
				Node next = child.getNextSibling();
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("configurationNode")) {
					child.getParentNode().removeChild(child);
				}
				child = next;
			}
			// and append new configurationNodes
			el.appendChild(cfg.getDocument().importNode(global_configuration, true));
			// Global configurations are written with concurrency checking off, and each is written
			// before the application configuration.
			manager.writeConfiguration(cfg, false);
		}

		// Wraps the client's document under the "application" name.
		Configuration config = new Configuration(application, null, null, xml);

		// Passes the timestamp sent by the client into the configuration handed to
		// writeConfiguration.
		if ((String) aso.get("modifytimestamp") != null)
			config.setModifyTimestamp((String) aso.get("modifytimestamp"));
		Configuration c = manager.writeConfiguration(config, (Boolean) aso.get("checkconcurrency"));
		ConfigurationDTO dto = new ConfigurationDTO("");
		dto.setEntryCSN(c.getEntryCSN());
		dto.setModifiersName(c.getModifiersName());
		dto.setModifyTimestamp(c.getModifyTimestamp());
		return (ASObject) new ASTranslator().toActionScript(dto);
	}


	/**
	 * Removes base64 element children of the file node. The first-child test skips nodes that have
	 * no children.
	 */
	private void removeOldBase64(Node file) {
		if (file.getFirstChild() != null) {
			NodeList childs = file.getChildNodes();
			for (int x=0;x<childs.getLength();x++) {
				Node child = childs.item(x);
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("base64")) {
					file.removeChild(child);
				}
			}
		}		
	}

	/**
	 * Checks the canonical path against the upload directory plus a trailing separator. With home
	 * /app, "a.png" gives /app/upload/a.png and passes, while "../x" gives /app/x and returns
	 * null. The separator also rejects a sibling such as /app/uploadX, and an empty name resolving
	 * to /app/upload itself.
	 */
	private File getUploadFile(String name) throws IOException {
		File base = new File(home_url + File.separator + "upload");
		File f = new File(home_url + File.separator + "upload" + File.separator + name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(basePath))
			return null;
		return f;
	}

	/**
	 * Reads the whole file into an array sized by its length cast to int. It returns null for
	 * names outside the upload directory or missing files. On an I/O error the message is printed
	 * and whatever array was allocated by then is returned.
	 */
	private byte[] getByteData(String the_file) {
		byte[] data_in = null;
		try
		{
			File f = getUploadFile(the_file);
			if (f == null || !f.exists())
				return null;
			int file_length = (int) f.length();
			// create array to read file
			data_in = new byte[file_length];
			// open stream to read file
			FileInputStream fin = new FileInputStream(f);
			// read from file
			fin.read(data_in);
			// close stream
			fin.close();
		}
		catch (FileNotFoundException e) {e.printStackTrace();}
		catch (IOException e) {e.printStackTrace();}
		return data_in;
	}

	/**
	 * Loads the named class without initializing it and requires it to extend MultiValueClass, so
	 * a ClassCastException from asSubclass is not caught here. When "param" is present, the
	 * remoteAddress value, not param, is passed to the overloads. Labeled values are fetched only
	 * when plain values are null. If both are null, an empty string array is returned.
	 */
	public synchronized ASObject getMultiValuesFromClass(ASObject aso) {
		String ip = (String) aso.get("remoteAddress");
		String param = (String) aso.get("param");	
		String classname = (String) aso.get("clazz");
		String[] values = null;
		String labeled_values[][] = null;

		try {
			Class<?> clazz = Class.forName(classname, false, AppConfigService.class.getClassLoader());
			MultiValueClass multivalue_class = clazz.asSubclass(MultiValueClass.class).newInstance();
			if (param == null) {
				values = multivalue_class.getMultiValues();
				if (values == null) {
					labeled_values = multivalue_class.getLabeledMultiValues();
				}
			} else {
				values = multivalue_class.getMultiValues(ip);
				if (values == null) {
					labeled_values = multivalue_class.getLabeledMultiValues(ip);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}		

		if (values == null && labeled_values == null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(new String[] {}));
		if (values != null)
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(values));
		else
			return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeled_values));
	}

	/**
	 * Uses the same reflective loading as getMultiValuesFromClass. If loading fails the DTO
	 * carries the initial empty string; otherwise it carries whatever getTextValue returned.
	 */
	public synchronized ASObject getTextValueFromClass(ASObject aso) {
		String classname = (String) aso.get("clazz");
		String parameter = (String) aso.get("parameter");
		String value = "";
		try {
			Class<?> clazz = Class.forName(classname, false, AppConfigService.class.getClassLoader());
			TextValueClass textvalue_class = clazz.asSubclass(TextValueClass.class).newInstance();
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
	 * Instantiates the entry's verify class and returns its result. Any exception is printed and
	 * yields null.
	 */
	public String verifyEntry(ConfigEntry entry) {
		String verified = null;
		try {
			Class<?> clazz = Class.forName(entry.getVerifyClass(), false, AppConfigService.class.getClassLoader());
			VerifyEntryClass verify_class = clazz.asSubclass(VerifyEntryClass.class).newInstance();
			verified = verify_class.verify(entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verified;
	}	

	/**
	 * A null output format means the serializer's defaults apply. An IOException is printed, and
	 * the text written so far is returned.
	 */
	private String serializeXML(Element node) {
		StringWriter writer = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(writer,null);
		try {
			serializer.serialize(node);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

}

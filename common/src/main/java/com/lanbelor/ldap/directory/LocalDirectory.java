package com.lanbelor.ldap.directory;

import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * A local LDAP directory in memory (UnboundID), loaded with the product schema
 * (ldap/lanbelor-schema.ldif) and base entries (ldap/lanbelor-base.ldif). Its suffix, bind DN
 * and password come from the default LDAP settings (ldap.properties).
 * <p>
 * Start: {@code java com.lanbelor.ldap.directory.LocalDirectory [port]}; without a port it
 * listens on the port of the settings, so the default connection reaches it; on another port
 * (0 for a free one) it writes settings for itself and prints where.
 */
public class LocalDirectory {

	/**
	 * Starts a directory on the host of the settings.
	 * @param port the port, 0 for a free one
	 * @return the running server; getListenPort() tells its port
	 */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		LdapConfiguration settings = LdapConfigurationReader.getInstance().readLdapConfiguration();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.getRootDN());
		if (settings.getPrincipal() != null)
			config.addAdditionalBindCredentials(settings.getPrincipal(), settings.getCredentials());
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getByName(settings.getHost()), port, null));
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), readProductSchema()));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(LocalDirectory.class.getResourceAsStream("/ldap/lanbelor-base.ldif")));
		server.startListening();
		return server;
	}

	/**
	 * Reads the schema file, which is a slapd cn=config schema entry, as a subschema entry.
	 */
	static Schema readProductSchema() throws Exception {
		LDIFReader reader = new LDIFReader(LocalDirectory.class.getResourceAsStream("/ldap/lanbelor-schema.ldif"));
		try {
			Entry config = reader.readEntry();
			Entry schema = new Entry("cn=schema");
			schema.addAttribute("objectClass", "top", "ldapSubentry", "subschema");
			schema.addAttribute("attributeTypes", config.getAttributeValues("olcAttributeTypes"));
			schema.addAttribute("objectClasses", config.getAttributeValues("olcObjectClasses"));
			return new Schema(schema);
		} finally {
			reader.close();
		}
	}

	/**
	 * Writes a settings file like the default one but for the port of the server; a program
	 * given it in the system property lanbelor.ldap.properties connects to this directory.
	 */
	public static File writeSettings(InMemoryDirectoryServer server) throws IOException {
		Properties settings = new Properties();
		InputStream in = LocalDirectory.class.getResourceAsStream("/ldap.properties");
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		settings.setProperty("port", String.valueOf(server.getListenPort()));
		File file = File.createTempFile("ldap", ".properties");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		try {
			settings.store(out, null);
		} finally {
			out.close();
		}
		return file;
	}

	public static void main(String[] args) throws Exception {
		int port = LdapConfigurationReader.getInstance().readLdapConfiguration().getPort();
		InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : port);
		// further arguments: LDIF files of entries to add, e.g. a part's configurations
		for (int i = 1; i < args.length; i++)
			server.importFromLDIF(false, args[i]);
		System.out.println("LDAP directory " + server.getBaseDNs() + " listening on "
				+ server.getListenAddress() + ":" + server.getListenPort());
		if (server.getListenPort() != port)
			System.out.println("Settings for it: -D" + LdapConfigurationReader.SETTINGS_PROPERTY + "="
					+ writeSettings(server).getPath());
		Thread.currentThread().join();
	}
}

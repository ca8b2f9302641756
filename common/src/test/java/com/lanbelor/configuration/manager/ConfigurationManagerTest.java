/*
 * Tests ConfigurationManager against an in-memory LDAP directory that is started once for the
 * class and named to the reader through a settings file given in a system property. Each test
 * writes a configuration parsed from the shared XML, then reads it back or writes again. The tests
 * check typed lookups, the concurrency check on a stale copy, which entry wins when two share a
 * name, and refusal of an unknown name. All tests share the one directory, and each writes under
 * its own configuration name.
 */
package com.lanbelor.configuration.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationManagerTest {

	private static InMemoryDirectoryServer server;

	/**
	 * Forward has three entries: two carry a Name key and one does not, which the key-filtered
	 * lookup below relies on; the file-typed keystore element is later read back as a null binary
	 * value.
	 */
	private static final String XML = "<configuration><configurationNode name='Spirit-Proxy'>"
			+ "<configurationNode name='General'><configEntry name='General'>"
			+ "<string key='tlsVersion' value='TLSv1.2'/><boolean key='UseStaticHttpsSocektSetup' value='true'/>"
			+ "<file key='keystore' value='k.jks'/></configEntry></configurationNode>"
			+ "<configurationNode name='Forward'><configEntry><string key='Name' value='a'/></configEntry>"
			+ "<configEntry><string key='Name' value='b'/><int key='Port' value='104'/>"
			+ "<multi key='Aets'><value value='X'/><value value='Y'/></multi></configEntry>"
			+ "<configEntry><string key='Other' value='c'/></configEntry></configurationNode></configurationNode></configuration>";

	@BeforeClass
	public static void startDirectory() throws Exception {
		server = LocalDirectory.start(0);
		// The settings file is written for the running server and must be in place before any
		// manager below is created.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(server).getPath());
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	@Test
	public void writtenConfigurationIsReadBackByAnotherManager() throws Exception {
		// Writing and reading use separate managers.
		new ConfigurationManager().writeConfiguration(
				new Configuration("SpiritProxy", null, null, ConfigurationManager.parse(XML)), false);

		Configuration cfg = new ConfigurationManager().getConfigurationFor("SpiritProxy");
		// The entry is stored under the default-data container below the directory base.
		assertEquals("cn=SpiritProxy,cn=Default Data,dc=example,dc=org", cfg.getDN());
		assertEquals("TLSv1.2", cfg.getStringValue("Spirit-Proxy", "General", "tlsVersion"));
		assertTrue(cfg.getBooleanValue("Spirit-Proxy", "General", "UseStaticHttpsSocektSetup"));
		assertNull(cfg.getBinaryValue("Spirit-Proxy", "General", "keystore"));
		// Only entries holding a Name element come back, in document order, so index 0 is "a",
		// index 1 is "b" and the third entry is left out.
		ConfigEntry[] named = cfg.getConfigEntriesContainingConfigElementWithKey(new String[] {"Spirit-Proxy", "Forward"}, "Name");
		assertEquals(2, named.length);
		assertEquals("b", named[1].getStringValue("Name"));
		assertEquals(104, named[1].getIntValue("Port"));
		assertArrayEquals(new String[] {"X", "Y"}, named[1].getMultiValue("Aets"));
		// The node itself still holds all three entries, including the one without Name.
		assertEquals(3, cfg.getConfigNode(new String[] {"Spirit-Proxy", "Forward"}).getConfigEntries().length);
		// A missing key in an existing node gives null, while a missing node throws
		// ConfigurationException.
		assertNull(cfg.getStringValue("Spirit-Proxy", "General", "missing"));
		try {
			cfg.getStringValue(new String[] {"Spirit-Proxy", "Missing"}, "tlsVersion");
			fail("a missing node must not be read");
		} catch (ConfigurationException expected) {
		}
	}

	@Test
	public void staleCopyIsNotWrittenWhenConcurrencyIsChecked() throws Exception {
		ConfigurationManager manager = new ConfigurationManager();
		Configuration first = manager.writeConfiguration(
				new Configuration("Concurrent", null, null, ConfigurationManager.parse(XML)), false);
		// Same DN and document as the stored entry, but with a timestamp far older than the
		// entry's, so the copy counts as stale.
		Configuration stale = new Configuration("Concurrent", first.getDN(), null, first.getDocument());
		stale.setModifyTimestamp("20000101000000.000Z");
		try {
			manager.writeConfiguration(stale, true);
			fail("a copy older than the entry must not overwrite it");
		} catch (ConcurrentModificationException expected) {
		}
		// With the check off, the same stale copy is written without error.
		manager.writeConfiguration(stale, false);
	}

	@Test
	public void writingAnAdditionalConfigurationKeepsThePlainOneOfItsName() throws Exception {
		ConfigurationManager manager = new ConfigurationManager();
		Configuration plain = manager.writeConfiguration(
				new Configuration("Shared", null, null, ConfigurationManager.parse(XML)), false);
		// Adds a second entry named Shared directly under the base, outside the default-data
		// container, holding an empty configuration.
		server.add("dn: cn=Shared,dc=example,dc=org", "objectClass: top", "objectClass: tianiConfigurationData",
				"cn: Shared", "tianiConfigurationXML: <configuration/>");
		// Reloads that extra entry by its base and writes it back; the lookup by name must still
		// return the plain entry's DN.
		manager.writeConfiguration(manager.reloadConfigurationFor("Shared", "dc=example,dc=org"), false);
		assertEquals(plain.getDN(), manager.getConfigurationFor("Shared").getDN());
	}

	@Test(expected = ConfigurationException.class)
	public void missingConfigurationIsRefused() throws Exception {
		// No entry exists under this name, so the lookup throws instead of returning null.
		new ConfigurationManager().getConfigurationFor("NoSuchConfiguration");
	}
}

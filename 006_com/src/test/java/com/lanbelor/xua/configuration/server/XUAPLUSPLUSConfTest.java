/*
 * Checks loading of the XUA_PLUS_PLUS configuration against an in-memory LDAP directory that is
 * started once for the class. Class setup starts the directory and publishes its settings file
 * path through a system property. Teardown stops the directory and clears the property. Name
 * ordering makes the refused load run first; the next test stores a configuration and checks the
 * flags, role tree and purpose-of-use values read back.
 */
package com.lanbelor.xua.configuration.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The singleton is built once per JVM, so the refused load runs before the configuration is stored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XUAPLUSPLUSConfTest {

	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startDirectory() throws Exception {
		server = LocalDirectory.start(0);
		// The settings file written for this server is published through the reader's property, so
		// configuration reads during the tests reach this directory.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(server).getPath());
	}

	@AfterClass
	public static void stopDirectory() {
		// Passing true also closes any open client connections.
		server.shutDown(true);
		// Cleared so later test classes do not pick up a settings path to a stopped server.
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	@Test
	public void test1MissingConfigurationIsRefused() {
		try {
			XUAPLUSPLUSConf.getInstance();
			fail("no XUA_PLUS_PLUS configuration is stored yet");
		} catch (IllegalStateException e) {
			// The expected failure is wrapped twice: an IllegalStateException whose cause has a
			// ConfigurationException as its own cause. A shorter chain fails the test with a
			// NullPointerException.
			assertTrue(e.getCause().getCause() instanceof ConfigurationException);
		}
	}

	@Test
	public void test2StoredFlagsAndRoleAreRead() throws Exception {
		String roles = "<roles><role name='doctor' code='112247003'/></roles>";
		StringBuilder values = new StringBuilder();
		// Writes one boolean entry per flag, true for all but npi, so 10 of the 11 flags read back
		// as true.
		for (String flag : new String[] {"xspasubject", "xspaorganization", "xspaorgid", "xspapou", "xsparole",
				"subjectrole", "npi", "authzconsent", "patid", "xuapou", "pou2011"})
			values.append("<boolean key='" + flag + "' value='" + !flag.equals("npi") + "'/>");
		// The role tree is carried inline as base64 of its UTF-8 bytes inside the file entry.
		values.append("<file key='snomed_role' value='roles.xml'><base64 value='"
				+ Base64.getEncoder().encodeToString(roles.getBytes("UTF-8")) + "'/></file>");
		// The purpose-of-use file has an empty value and no content, which the read is expected to
		// turn into a null element, leaving the plain string TREATMENT.
		values.append("<file key='snomed_pou' value=''/><string key='poustring' value='TREATMENT'/>");
		// The entry sits three configurationNode levels deep, each level named XUA_PLUS_PLUS.
		String node = "<configurationNode name='XUA_PLUS_PLUS'>";
		new ConfigurationManager().writeConfiguration(new Configuration("XUA_PLUS_PLUS", null, null,
				ConfigurationManager.parse("<configuration>" + node + node + node + "<configEntry name='XUA_PLUS_PLUS'>"
						+ values + "</configEntry></configurationNode></configurationNode></configurationNode></configuration>")),
				false);

		XUAPLUSPLUSConf conf = XUAPLUSPLUSConf.getInstance();
		assertTrue(conf.isXspaSubject());
		assertTrue(conf.isXuapou());
		assertTrue(conf.getOldPurposeOfUseNHIN2011());
		assertFalse(conf.isNpi());
		assertEquals("roles", conf.getRoleElement().getTagName());
		// The role string has no whitespace between tags, so the first child of roles is the role
		// element itself and the cast holds.
		assertEquals("112247003", ((org.w3c.dom.Element) conf.getRoleElement().getFirstChild()).getAttribute("code"));
		assertEquals(null, conf.getPurposeOfUseElement());
		assertEquals("TREATMENT", conf.getPurposeOfUseString());
	}
}

/*
 * Checks that additional data values are stored separately for each table name in the local
 * directory, that writing a value already present adds no second copy, and that an unknown table
 * reads back as empty.
 */
package com.melvitro.additional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPAdditionalDataClientTest {

	private static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startDirectory() throws Exception {
		server = LocalDirectory.start(0);
		// The settings property must point at this server before LdapConnectionClient hands out
		// its connection.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(server).getPath());
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	@Test
	public void tableValuesAreAddedOnceAndReadBack() throws Exception {
		LDAPAdditionalDataClient client = new LDAPAdditionalDataClient(LdapConnectionClient.getInstance().getLdapConnection());
		// A table with no values yet yields an empty array.
		assertEquals(0, client.getAdditionalData("StationName").length);

		// Includes a value with a space and one with "*", and both must come back unchanged.
		client.writeAdditionalData("StationName", new String[] {"CT1", "MR 2", "a*b"});
		// CT1 is written a second time and must still appear only once in the result.
		client.writeAdditionalData("StationName", new String[] {"CT1"});
		client.writeAdditionalData("InstitutionName", new String[] {"Clinic"});

		String[] stations = client.getAdditionalData("StationName");
		// Sorted because the read order is not fixed.
		Arrays.sort(stations);
		assertArrayEquals(new String[] {"CT1", "MR 2", "a*b"}, stations);
		assertArrayEquals(new String[] {"Clinic"}, client.getAdditionalData("InstitutionName"));
	}
}

/*
 * Runs one console against an in-memory LDAP directory and drives its JSON services through a
 * client that keeps its session. The tests cover login, organisation switch, password change and
 * logout, LDAP configuration and browsing, extra organisation data, and configuration reload by
 * URL and by class. The directory and the server are started once and shared, so state written by
 * one test, such as a changed password or an added department, stays for the others. Calls that
 * need a user log in first on the same client.
 */
package com.melvitro.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.reload.ConfigurationReload;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's services through the gateway, on one node.
 */
public class ConsoleTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static Server console;

	@BeforeClass
	public static void start() throws Exception {
		directory = Console.startDirectory();
		console = Console.start(folder.newFolder("webapp"));
	}

	@AfterClass
	public static void stop() throws Exception {
		console.stop();
		directory.shutDown(true);
		// Clears the LDAP settings property so that it does not reach later test classes.
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	/**
	 * Posts name and password to UserService.login on the given client; the reply is the user as
	 * JSON, and the client's status tells success (200) from refusal (500).
	 */
	static String login(Console.Client client, String name, String password) throws Exception {
		return client.call(console, "com.melvitro.user.UserService", "login", "name", name, "password", password);
	}

	@Test
	public void loginOrganisationSwitchPasswordChangeAndLogout() throws Exception {
		Console.Client client = new Console.Client();
		String user = login(client, "alice", "alice-secret");
		assertEquals(200, client.status);
		// alice is expected to be an Administrator of the TransactionBroker module in the clinic
		// organisation.
		assertTrue(user, user.contains("\"roles\":[\"Administrator\"]") && user.contains("\"module\":\"TransactionBroker\""));
		assertTrue(user, user.contains("\"organisationDN\":\"" + Console.CLINIC + "\""));

		// Choosing the organisation Clinic makes the institution name list show that name; an
		// unknown name such as Nowhere, with the same DN, makes it show example instead.
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "Clinic", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		String name = client.call(console, "com.melvitro.additional.InstitutionNameService", "getInstitutionNameList");
		assertTrue(name, name.contains("[\"Clinic\"]"));
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "Nowhere", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		name = client.call(console, "com.melvitro.additional.InstitutionNameService", "getInstitutionNameList");
		assertTrue(name, name.contains("[\"example\"]"));

		// The reply to a password change is expected to echo the new password.
		String changed = client.call(console, "com.melvitro.user.UserService", "changePassword", "name", "alice",
				"password", "alice-secret", "new_password", "alice-new");
		assertTrue(changed, changed.contains("alice-new"));
		login(new Console.Client(), "alice", "alice-new");
		assertEquals(200, client.status);

		// After logout the session has no user, so a service that needs one fails with 500 and "No
		// User found".
		client.call(console, "com.melvitro.user.UserService", "logout");
		assertEquals(200, client.status);
		String after = client.call(console, "com.melvitro.additional.InstitutionNameService", "getInstitutionNameList");
		assertEquals(500, client.status);
		assertTrue(after, after.contains("No User found"));

		Console.Client intruder = new Console.Client();
		// A wrong password fails with 500, and the body names a LoginException.
		String refused = login(intruder, "bob", "wrong");
		assertEquals(500, intruder.status);
		assertTrue(refused, refused.contains("LoginException"));
	}

	@Test
	public void directorySetUpAndBrowsing() throws Exception {
		Console.Client client = new Console.Client();
		String service = "com.melvitro.ldap.LDAPConfigurationService";
		// The directory listens on a port chosen when it starts, so the expected configuration is
		// built from that port.
		String port = String.valueOf(directory.getListenPort());
		String configuration = client.call(console, service, "getLDAPConfiguration");
		// The configuration is a list in the order host, port, base DN, root DN, root password and
		// authentication method.
		assertTrue(configuration, configuration.contains("[\"127.0.0.1\",\"" + port + "\",\"dc=example,dc=org\",\"cn=admin,dc=example,dc=org\",\"secret\",\"simple\"]"));

		assertTrue(client.call(console, service, "getBaseDNs", "host", "127.0.0.1", "port", port).contains("[\"dc=example,dc=org\"]"));
		assertTrue(client.call(console, service, "getDicomConfigurationRoots", "host", "127.0.0.1", "port", port)
				.contains("[\"cn=DICOM Configuration,dc=example,dc=org\"]"));
		// After bob logs in, the PWP root found is the one below the clinic DN.
		login(client, "bob", "bob-secret");
		assertTrue(client.call(console, service, "getPWPRoots", "host", "127.0.0.1", "port", port)
				.contains("[\"cn=IHE-ITI-PWP," + Console.CLINIC + "\"]"));

		// Setting the base DN to the clinic DN must show in the configuration and write
		// ldap.properties below WEB-INF for that host, while no webapp/ldap folder appears outside
		// WEB-INF.
		client.call(console, service, "setLDAPConfiguration", "host", "127.0.0.1", "port", port, "base_dn", Console.CLINIC,
				"root_dn", "cn=admin,dc=example,dc=org", "root_password", "secret", "authentication", "simple");
		assertTrue(client.call(console, service, "getLDAPConfiguration").contains("\"" + Console.CLINIC + "\""));
		assertTrue(new File(folder.getRoot(), "webapp/WEB-INF/ldap/127.0.0.1/ldap.properties").isFile());
		assertFalse("the bind password is not served", new File(folder.getRoot(), "webapp/ldap").exists());
		assertTrue(client.call(console, service, "getBasePermission").contains("[true,true,true,true,true]"));

		// The tree holds the People branch and the PWP entry; an entry's attributes come as name
		// and value pairs such as ["uid","bob"].
		String tree = client.call(console, "com.melvitro.ldap.LDAPTreeXmlService", "getLDAPTree");
		assertTrue(tree, tree.contains("ou=People"));
		assertTrue(tree, tree.contains("cn=IHE-ITI-PWP"));
		String entry = client.call(console, "com.melvitro.ldap.LDAPTreeXmlService", "getAttributes", "dn",
				"cn=Bob Berger,ou=People," + Console.CLINIC);
		assertTrue(entry, entry.contains("[\"uid\",\"bob\"]"));
	}

	@Test
	public void additionalDataIsAddedAndListed() throws Exception {
		Console.Client client = new Console.Client();
		login(client, "bob", "bob-secret");
		// Bob acts as Viewer of the organisation example under the clinic DN; both station names
		// set next are then listed.
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "example", "role", "Viewer",
				"role_organisation_dn", Console.CLINIC);
		client.call(console, "com.melvitro.additional.StationNameService", "setStationName", "data", "CT 1");
		client.call(console, "com.melvitro.additional.StationNameService", "setStationName", "data", "MR 2");
		assertTrue(client.call(console, "com.melvitro.additional.StationNameService", "getStationNameList").contains("\"CT 1\""));
		assertTrue(client.call(console, "com.melvitro.additional.StationNameService", "getStationNameList").contains("\"MR 2\""));

		// After a department is added, the organisation is chosen again before the list is read.
		client.call(console, "com.melvitro.additional.InstitutionDepartmentService", "setInstitutionDepartment", "data", "Radiology");
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "example", "role", "Viewer",
				"role_organisation_dn", Console.CLINIC);
		assertTrue(client.call(console, "com.melvitro.additional.InstitutionDepartmentService", "getInstitutionDepartmentList")
				.contains("\"Radiology\""));
		assertTrue(client.call(console, "com.melvitro.additional.InstitutionNameService", "getInstitutionNameList").contains("[\"example\"]"));
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "Clinic", "role", "Viewer",
				"role_organisation_dn", Console.CLINIC);
		String address = client.call(console, "com.melvitro.additional.InstitutionAddressService", "getInstitutionAddressList");
		assertTrue(address, address.contains("[\"Main Street 1, 1010 Vienna\"]"));

		// a department of the clinic is added below it, once, and listed there
		for (int i = 0; i < 2; i++) {
			client.call(console, "com.melvitro.additional.InstitutionDepartmentService", "setInstitutionDepartment", "data", "Cardiology");
			assertEquals(200, client.status);
		}
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "Clinic", "role", "Viewer",
				"role_organisation_dn", Console.CLINIC);
		assertTrue(client.call(console, "com.melvitro.additional.InstitutionDepartmentService", "getInstitutionDepartmentList")
				.contains("\"Cardiology\""));
	}

	/** A service whose configuration the console reloads by class: counts its reloads. */
	public static class CountingReload implements ConfigurationReload {
		/**
		 * Keeps the count in a system property, because the test passes only the class name and
		 * holds no reference to the instance the reload uses; Integer.getInteger starts from 0
		 * when the property is unset.
		 */
		public boolean reloadConfiguration() {
			System.setProperty("console.reloads", String.valueOf(Integer.getInteger("console.reloads", 0) + 1));
			return true;
		}
	}

	@Test
	public void configurationReloadOfAUrlAndOfAClass() throws Exception {
		// The handler runs on the HTTP server's threads, so the records go into a thread-safe
		// list; each entry holds the request method and the Cookie header.
		List<String> posts = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back when the service URL is
		// built.
		HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		endpoint.createContext("/reload", e -> {
			posts.add(e.getRequestMethod() + " " + e.getRequestHeaders().getFirst("Cookie"));
			e.sendResponseHeaders(200, 2);
			e.getResponseBody().write("ok".getBytes());
			e.close();
		});
		endpoint.start();
		try {
			Console.Client client = new Console.Client();
			login(client, "bob", "bob-secret");
			// Reloading by URL must make exactly one POST to that URL, carrying the console
			// session's JSESSIONID cookie.
			client.call(console, "com.lanbelor.reload.FlashConfigurationReloader", "reloadConfiguration", "service",
					"http://127.0.0.1:" + endpoint.getAddress().getPort() + "/reload");
			assertEquals(1, posts.size());
			assertTrue(posts.get(0), posts.get(0).startsWith("POST JSESSIONID="));

			// Reloading by class name runs CountingReload once and sends nothing more to the URL.
			client.call(console, "com.lanbelor.reload.FlashConfigurationReloader", "reloadConfiguration", "service",
					CountingReload.class.getName());
			assertEquals(200, client.status);
			assertEquals(Integer.valueOf(1), Integer.getInteger("console.reloads"));
			assertFalse(posts.size() > 1);
		} finally {
			// Stops the endpoint and clears the counter even when an assertion fails, so a rerun
			// starts from zero.
			endpoint.stop(0);
			System.clearProperty("console.reloads");
		}
	}
}

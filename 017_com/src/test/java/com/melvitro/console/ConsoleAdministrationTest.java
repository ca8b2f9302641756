/*
 * Drives the running console over HTTP as a logged-in administrator and checks user, organisation
 * and role administration through both the gateway answers and the audit messages. The class
 * starts one UDP syslog repository, points the audit client configuration at it, then starts the
 * directory and a single console shared by every test. Each test logs in its own client, and each
 * audited check takes the next message from the repository's one queue, so the checks depend on
 * the order in which the audited changes are made.
 */
package com.melvitro.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.auditrepository.SyslogRepository;

/**
 * User, organisation and role administration through the gateway, each change audited to the
 * audit record repository.
 */
public class ConsoleAdministrationTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static SyslogRepository repository;
	private static Server console;
	private static File webapp;

	@BeforeClass
	public static void start() throws Exception {
		repository = new SyslogRepository(null);
		File audit = folder.newFile("audit.properties");
		// The audit configuration is written and its property set before the console starts, so
		// the web application sends its audit messages over UDP to this repository's port.
		Files.write(audit.toPath(), ("host=127.0.0.1\nport=" + repository.getUdpPort() + "\nprotocol=UDP\n").getBytes());
		System.setProperty(AuditRepositoryClientConfiguration.CONFIGURATION_FILE, audit.getPath());
		directory = Console.startDirectory();
		webapp = folder.newFolder("webapp");
		console = Console.start(webapp);
	}

	@AfterClass
	public static void stop() throws Exception {
		console.stop();
		directory.shutDown(true);
		repository.close();
		// The properties are cleared so that later test classes in the same JVM start from their
		// own settings.
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
		System.clearProperty(AuditRepositoryClientConfiguration.CONFIGURATION_FILE);
	}

	private static Console.Client admin() throws Exception {
		Console.Client client = new Console.Client();
		// Logs in, then picks the organisation and role; the cookies kept by the client carry the
		// session into the later calls. Only the status of the second call is checked.
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "Clinic", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		assertEquals(200, client.status);
		return client;
	}

	/** @return the next audit message, which names the change and the changed entry */
	private static String audited(String action, String entry) throws Exception {
		// Waits up to 5000 ms; null means no message arrived in that time.
		SyslogRepository.Message m = repository.poll(5000);
		assertNotNull("no audit of " + entry, m);
		// The action codes used by these tests are C for a creation, U for an update and D for a
		// removal.
		assertTrue(m.msg(), m.msg().contains("EventActionCode=\"" + action + "\""));
		assertTrue(m.msg(), m.msg().contains(entry));
		return m.msg();
	}

	private static String value(String json, String key) {
		// Returns the first string value of the key, with no quote inside it: in {"dN":"cn=X,o=Y"}
		// the key dN gives cn=X,o=Y.
		Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
		assertTrue(key + " in " + json, m.find());
		return m.group(1);
	}

	@Test
	public void usersAreCreatedFoundChangedAndRemoved() throws Exception {
		Console.Client client = admin();
		String service = "com.melvitro.user.UserService";
		// The files referred to by name in saveTUser are put into the web application's upload
		// folder beforehand.
		File upload = new File(webapp, "upload");
		upload.mkdirs();
		Files.write(new File(upload, "carol.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
		Files.write(new File(upload, "carol2.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 9});
		Files.write(new File(upload, "carol.der").toPath(), new byte[] {0x30, 0x03, 2, 1, 7});
		// Parameters whose names end in ":json" carry JSON values; the photos and the certificate
		// are referred to by their upload file names.
		String created = client.call(console, service, "saveTUser", "cn", "Carol Cole", "nachname", "Cole", "vorname", "Carol",
				"login_name", "carol", "password", "carol-secret", "encoding", "", "authorization:json", "[]",
				"initialien", "CC", "mitarbeiter_nr", "4711", "email:json", "[\"carol@clinic.example\"]",
				"organisation:json", "[\"Clinic\"]", "jpegphoto:json", "[\"carol.jpg\",\"carol2.jpg\"]", "certificate:json", "[\"carol.der\"]");
		assertEquals(created, 200, client.status);
		String dn = value(created, "dN");
		audited("C", dn);

		// Each row holds the method name followed by name and value pairs; every search must find
		// the new DN.
		for (String[] search : new String[][] {{"searchForName", "fname", "Carol", "lname", "Cole"}, {"searchForLoginName", "loginname", "carol"},
				{"searchForCN", "cn", "Carol Cole"}, {"searchForInitials", "initials", "CC"}, {"searchForOrganisation", "organisation", "Clinic"},
				{"searchForEmployeeNumber", "employee_number", "4711"}, {"searchForMail", "mail", "carol@clinic.example"},
				{"searchUser", "search_filter", "(uid=carol)"}}) {
			String[] params = new String[search.length - 1];
			System.arraycopy(search, 1, params, 0, params.length);
			String found = client.call(console, service, search[0], params);
			assertTrue(search[0] + ": " + found, found.contains(dn));
		}
		assertTrue(client.call(console, service, "getTUserList").contains(dn));

		String read = client.call(console, service, "getTUser", "dn", dn);
		// the answer names the stored picture by the file it was written to
		assertTrue(read, read.contains("\"jpegPhotoBinary\":[\"" + Base64.getEncoder().encodeToString("BinaryData_1".getBytes()) + "\",\""
				+ Base64.getEncoder().encodeToString("BinaryData_2".getBytes()) + "\"]"));
		// The first image and the first certificate are both called BinaryData_1, each in its own
		// download folder under the user's cn.
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2},
				Files.readAllBytes(new File(webapp, "download/images/Carol Cole/BinaryData_1").toPath()));
		assertArrayEquals(new byte[] {0x30, 0x03, 2, 1, 7},
				Files.readAllBytes(new File(webapp, "download/certificate/Carol Cole/BinaryData_1").toPath()));

		// the first picture dropped: the second one stays what it was
		String changed = client.call(console, service, "saveTUser", "dn", dn, "cn", "Carol Cole", "nachname", "Cole-Clark",
				"vorname", "Carol", "login_name", "carol", "password", "carol-secret", "encoding", "", "authorization:json", "[]",
				"jpegphoto:json", "[\"BinaryData_2\"]", "certificate:json", "[\"BinaryData_1\"]");
		// The change is saved without mitarbeiter_nr, so the employee number 4711 must be gone
		// from what is read back.
		assertEquals(changed, 200, client.status);
		audited("U", dn);
		read = client.call(console, service, "getTUser", "dn", dn);
		// The new surname is searchable right after the save.
		assertTrue(client.call(console, service, "searchForName", "fname", "Carol", "lname", "Cole-Clark").contains(dn));
		assertFalse(read, read.contains("4711"));
		// The remaining picture, the old second one whose content ends in 9, is now written as
		// BinaryData_1.
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, 9},
				Files.readAllBytes(new File(webapp, "download/images/Carol Cole/BinaryData_1").toPath()));

		// Removing the logged-in administrator's own entry is answered with status 500 and
		// SelfRemoveException in the body.
		String self = client.call(console, service, "removeTUser", "dn", "cn=Alice Adler,ou=People," + Console.CLINIC);
		assertEquals(500, client.status);
		assertTrue(self, self.contains("SelfRemoveException"));
		// The removal answers the string true.
		assertEquals("true", client.call(console, service, "removeTUser", "dn", dn));
		audited("D", dn);
		assertFalse(client.call(console, service, "getTUserList").contains(dn));
	}

	/** Saves Dora Dorn (a new user for dn "undefined") with the one role of the clinic's TransactionBroker. */
	private static String saveDora(Console.Client client, String dn, String role) throws Exception {
		String saved = client.call(console, "com.melvitro.user.UserService", "saveTUser", "dn", dn, "cn", "Dora Dorn", "nachname", "Dorn",
				"vorname", "Dora", "login_name", "dora", "password", "dora-secret", "encoding", "", "authorization:json", "[{\"organisation\":\"Clinic\","
				+ "\"organisation_dn\":\"" + Console.CLINIC + "\",\"modules\":[{\"module\":\"TransactionBroker\",\"roles\":[\"" + role + "\"]}]}]");
		assertEquals(saved, 200, client.status);
		// The expected action follows the dn: C for "undefined", U otherwise. The message is
		// matched by the cn, because a new user's DN is known only from the answer.
		audited(dn.equals("undefined") ? "C" : "U", "Dora Dorn");
		assertTrue(saved, saved.contains("\"roles\":[\"" + role + "\"]"));
		return saved;
	}

	@Test
	public void usersAreSavedWithTheirRolesAndLogInWithThem() throws Exception {
		Console.Client client = admin();
		// The DN taken from the answer is used both for the read and for the second save.
		String dn = value(saveDora(client, "undefined", "Viewer"), "dN");
		String read = client.call(console, "com.melvitro.user.UserService", "getTUser", "dn", dn);
		assertTrue(read, read.contains("\"roles\":[\"Viewer\"]"));
		// A new Client has no session cookie, so this logs in as the saved user, and the login
		// answer lists that user's roles.
		String login = new Console.Client().call(console, "com.melvitro.user.UserService", "login", "name", "dora", "password", "dora-secret");
		assertTrue(login, login.contains("\"roles\":[\"Viewer\"]"));

		// another role: out of the old one
		saveDora(client, dn, "Administrator");
		// Viewer must be missing after the change, which shows the old occupancy was removed and
		// not just the new role added.
		login = new Console.Client().call(console, "com.melvitro.user.UserService", "login", "name", "dora", "password", "dora-secret");
		assertTrue(login, login.contains("\"roles\":[\"Administrator\"]") && !login.contains("Viewer"));
	}

	@Test
	public void organisationsUnitsAndDevicesAreSavedListedAndRemoved() throws Exception {
		Console.Client client = admin();
		String service = "com.melvitro.organisation.OrganisationService";
		// The new organisation goes below the given parent; its DN is then expected as "o=Lab,"
		// followed by that parent.
		String lab = client.call(console, service, "saveOrganisation", "parent_dn", "dc=example,dc=org", "o", "Lab",
				"oid", "1.2.40.0.34.77", "telefon", "+43 1 234", "stadt", "Graz", "email", "lab@example.org", "participant:json", "true");
		assertEquals(lab, 200, client.status);
		String labDN = "o=Lab,dc=example,dc=org";
		audited("C", labDN);
		// The second save sends only the city among the optional values; only its audit is
		// checked.
		client.call(console, service, "saveOrganisation", "dn", labDN, "o", "Lab", "oid", "1.2.40.0.34.77", "stadt", "Linz");
		audited("U", labDN);
		String unit = client.call(console, service, "saveOrganisationalUnit", "parent_dn", labDN, "ou", "Radiology", "stadt", "Linz");
		assertEquals(unit, 200, client.status);
		String unitDN = "ou=Radiology," + labDN;
		audited("C", unitDN);
		// No audit message is read for the device, so the next message taken has to be the unit's
		// removal.
		client.call(console, service, "saveDevice", "parent_dn", unitDN, "cn", "CT 1", "serialNumber", "SN-1");
		assertEquals(200, client.status);

		String loaded = client.call(console, service, "loadOrganisation", "organisation_dn", labDN);
		// what the second save doesn't send is cleared
		assertTrue(loaded, loaded.contains("[\"Linz\"]") && !loaded.contains("+43 1 234") && !loaded.contains("lab@example.org"));
		// The loaded organisation includes its subordinate unit and device under the keys oU and
		// cN.
		assertTrue(loaded, loaded.contains("\"cN\":[\"CT 1\"]") && loaded.contains("\"oU\":[\"Radiology\"]"));
		assertTrue(client.call(console, service, "getOrganisationList").contains(labDN));
		// "La" matches Lab but not Clinic.
		String found = client.call(console, service, "searchOrganisation", "organisation", "La");
		assertTrue(found, found.contains(labDN) && !found.contains(Console.CLINIC));
		String tree = client.call(console, "com.melvitro.organisation.LdapOrganisationTreeXmlService", "getOrganisationTree");
		assertTrue(tree, tree.contains("Lab") && tree.contains("Radiology") && tree.contains("CT 1"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			com.melvitro.organisation.LdapOrganisationList.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The list program prints each organisation's name with its oid on the next line.
		assertTrue(printed.toString(), printed.toString().contains("Lab\n1.2.40.0.34.77") && printed.toString().contains("Clinic\n1.2.40.0.34.99"));

		// The entries are removed device first, then the unit, then the organisation; each removal
		// answers the string true.
		assertEquals("true", client.call(console, service, "removeDevice", "dn", "cn=CT 1," + unitDN));
		assertEquals("true", client.call(console, service, "removeOrganisationalUnit", "dn", unitDN));
		audited("D", unitDN);
		assertEquals("true", client.call(console, service, "removeOrganisation", "dn", labDN));
		audited("D", labDN);
		assertFalse(client.call(console, service, "getOrganisationList").contains(labDN));
	}

	@Test
	public void rolesAreAddedSavedAndRemovedAndPermissionsAnswered() throws Exception {
		Console.Client client = admin();
		String service = "com.melvitro.permission.PermissionService";
		// The role is created in the session's organisation, so its DN is
		// cn=<role>,ou=<application>,ou=authorization roles,cn=IHE-ITI-PWP,<organisation>.
		String added = client.call(console, service, "addRole", "application", "TransactionBroker", "role", "Auditor");
		assertEquals(added, 200, client.status);
		String roleDN = "cn=Auditor,ou=TransactionBroker,ou=authorization roles,cn=IHE-ITI-PWP," + Console.CLINIC;
		assertTrue(added, added.contains(roleDN));
		audited("C", "Auditor");
		assertTrue(client.call(console, service, "getApplicationRoleList", "application", "TransactionBroker").contains("Auditor"));
		assertTrue(client.call(console, service, "getOrganisationRoleList", "organisation", "Clinic", "application", "TransactionBroker")
				.contains("Auditor"));

		String policy = client.call(console, service, "getPermission", "application", "TransactionBroker", "role", "Auditor");
		assertTrue(policy, policy.contains(roleDN) && policy.contains("Auditor"));
		String xml = new String(Files.readAllBytes(new File("src/test/resources/admin-policy.xml").toPath()), "UTF-8");
		// The administrator policy file is saved as the new role's policy and given to the gateway
		// as an "xml:xml" parameter.
		String saved = client.call(console, service, "savePermissionRole", "dn", roleDN, "application", "TransactionBroker",
				"role", "Auditor", "xml:xml", xml);
		assertEquals(saved, 200, client.status);
		audited("U", roleDN);
		policy = client.call(console, service, "getPermission", "application", "TransactionBroker", "role", "Auditor");
		assertTrue(policy, policy.contains("DicomConfiguration"));
		assertTrue(client.call(console, service, "getRoleOccupants", "application", "TransactionBroker", "role", "Administrator")
				.contains("cn=Alice Adler,ou=People," + Console.CLINIC));

		// The answers come back in the order of the keys, for the logged-in administrator: DICOM
		// remove, user add and HL7 access are granted, HL7 remove is not.
		String permissions = client.call(console, service, "getPermissionFor", "keys:json",
				"[\"perm_elementkey_dcmcfg_remove\",\"perm_elementkey_user_add\",\"perm_elementkey_hl7cfg_access\",\"perm_elementkey_hl7cfg_remove\"]");
		assertTrue(permissions, permissions.contains("[true,true,true,false]"));

		// A second organisation with a single role, Operator, is added directly to the directory,
		// outside the gateway.
		String example = "o=Example Organisation,dc=example,dc=org";
		directory.add("dn: " + example, "objectClass: organization", "o: Example Organisation");
		directory.add("dn: cn=IHE-ITI-PWP," + example, "objectClass: person", "cn: IHE-ITI-PWP", "sn: IHE-ITI-PWP");
		directory.add("dn: ou=authorization roles,cn=IHE-ITI-PWP," + example, "objectClass: organizationalUnit", "ou: authorization roles");
		directory.add("dn: ou=TransactionBroker,ou=authorization roles,cn=IHE-ITI-PWP," + example, "objectClass: organizationalUnit",
				"ou: TransactionBroker");
		directory.add("dn: cn=Operator,ou=TransactionBroker,ou=authorization roles,cn=IHE-ITI-PWP," + example, "objectClass: organizationalRole",
				"objectClass: tianiAuthorization", "cn: Operator");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			com.melvitro.permission.LDAPPermissionManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only Operator is printed; none of the clinic's roles appear.
		assertEquals("Operator\n", printed.toString());

		// Only the status of the removal is checked; its audit is the next message in the queue.
		client.call(console, service, "removeRole", "application", "TransactionBroker", "role", "Auditor");
		assertEquals(200, client.status);
		audited("D", roleDN);
		assertFalse(client.call(console, service, "getApplicationRoleList", "application", "TransactionBroker").contains("Auditor"));
	}
}

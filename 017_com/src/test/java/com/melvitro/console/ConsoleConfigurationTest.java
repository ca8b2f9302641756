/*
 * Tests the console's configuration services against an in-memory directory and one node running
 * on a temporary web root. start() writes value-set property files and sets spiritCfgDir before
 * the node starts, then writes homeURL.properties into the working directory; stop() undoes both.
 * Each test logs in through the gateway, mostly via admin(), and calls services by class and
 * method name. It checks the JSON answers, the status of the last call, the directory, and files
 * under the web root's upload and download folders. Entries that tests add straight into the
 * directory are never removed, so they stay for the rest of the class.
 */
package com.melvitro.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.abstrac.VerifyEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DICOM and application configuration through the gateway.
 */
public class ConsoleConfigurationTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Base DN of the DICOM device entries; the DICOM test adds its fixed entries beneath it
	 * straight into the directory.
	 */
	private static final String DEVICES = "cn=Devices,cn=DICOM Configuration,dc=example,dc=org";

	private static InMemoryDirectoryServer directory;
	private static Server console;
	private static File webapp;

	/** The check of a configuration entry that refuses every entry. */
	public static class Refusing extends VerifyEntryClass {
		public String verify(ConfigEntry entry) {
			return "refused: " + entry.getName();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The code files go in cfg/valueset/XdsCodes; mkdirs creates the two inner folders.
		File codes = new File(folder.newFolder("cfg"), "valueset/XdsCodes");
		codes.mkdirs();
		// The value sets are written as key=label lines, and the services are expected to return
		// them as label, key pairs: R=restricted comes back as ["restricted","R"].
		Files.write(new File(codes, "ConfidentialityCode.properties").toPath(), "N=normal\nR=restricted\n".getBytes());
		Files.write(new File(codes, "PracticeSettingCode.properties").toPath(), "R=Radiology\n".getBytes());
		Files.write(new File(codes, "TypeCodes.properties").toPath(), "18748-4=Diagnostic imaging study\n".getBytes());
		Files.write(new File(codes, "HealthcareFacilityTypeCode.properties").toPath(), "HOSP=Hospital\n".getBytes());
		// Two levels up from XdsCodes, so spiritCfgDir is the cfg folder and the files sit at
		// valueset/XdsCodes beneath it.
		System.setProperty("spiritCfgDir", codes.getParentFile().getParent());
		directory = Console.startDirectory();
		webapp = folder.newFolder("webapp");
		console = Console.start(webapp);
		// the application configuration (version 2) finds the web root in the working directory
		Files.write(new File("homeURL.properties").toPath(), ("homeURL=" + webapp.getPath().replace('\\', '/') + "\n").getBytes());
	}

	@AfterClass
	public static void stop() throws Exception {
		// Removes the file written into the working directory, which the temporary folder does not
		// cover.
		new File("homeURL.properties").delete();
		System.clearProperty("spiritCfgDir");
		console.stop();
		directory.shutDown(true);
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	private static Console.Client admin() throws Exception {
		Console.Client client = new Console.Client();
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		// Only the status of this second call is asserted. The client ends logged in as alice with
		// the Administrator role in organisation example.
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "example", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		assertEquals(200, client.status);
		return client;
	}

	private static String dn(String json) {
		// Looks for the six-character marker "dN":" and returns the text up to the next quote:
		// {"dN":"cn=x,dc=y"} gives cn=x,dc=y. No JSON unescaping is done.
		int i = json.indexOf("\"dN\":\"");
		assertTrue(json, i >= 0);
		return json.substring(i + 6, json.indexOf('"', i + 6));
	}

	@Test
	public void dicomAEConnectionAndTransferCapabilitiesAreAddedChangedRemovedAndShownInTheOverview() throws Exception {
		// Fixed directory content the overview must reach: a CT device with its own connection and
		// AE, an archive device with a station name, and an application process that points at the
		// archive through seeAlso.
		directory.add("dn: dicomDeviceName=CT1," + DEVICES, "objectClass: dicomDevice", "dicomDeviceName: CT1", "dicomInstalled: TRUE",
				"dicomPrimaryDeviceType: CT", "dicomInstitutionName: Clinic");
		directory.add("dn: cn=ct-port,dicomDeviceName=CT1," + DEVICES, "objectClass: dicomNetworkConnection", "cn: ct-port",
				"dicomHostname: 127.0.0.1", "dicomPort: 104");
		directory.add("dn: dicomAETitle=CT_AE,dicomDeviceName=CT1," + DEVICES, "objectClass: dicomNetworkAE", "dicomAETitle: CT_AE",
				"dicomAssociationInitiator: TRUE", "dicomAssociationAcceptor: FALSE",
				"dicomNetworkConnectionReference: cn=ct-port,dicomDeviceName=CT1," + DEVICES);
		String archive = "dicomDeviceName=ARCHIVE1," + DEVICES;
		directory.add("dn: " + archive, "objectClass: dicomDevice", "dicomDeviceName: ARCHIVE1", "dicomInstalled: TRUE",
				"dicomPrimaryDeviceType: ARCHIVE", "dicomStationName: Store 1");
		directory.add("dn: cn=Image Manager,dc=example,dc=org", "objectClass: applicationProcess", "cn: Image Manager", "seeAlso: " + archive);

		Console.Client client = admin();
		String connections = "com.melvitro.dicomconfig.NetworkConnectionService";
		String aes = "com.melvitro.dicomconfig.NetworkAEService";
		String tcs = "com.melvitro.dicomconfig.TransferCapabilitiesService";
		// Parameter names ending in :json carry JSON literals. The DN of the new entry is read
		// from the answer with dn() for the later calls.
		String connection = client.call(console, connections, "addDicomNetworkConnection", "parent_dn", archive, "cn", "archive-port",
				"hostname", "127.0.0.1", "port", "11112", "installed:json", "true", "cipher_suite:json", "[]");
		assertEquals(connection, 200, client.status);
		String connectionDN = dn(connection);
		// Uses the same cn under the same parent as the connection just made, so the add is
		// expected to fail with 500.
		client.call(console, connections, "addDicomNetworkConnection", "parent_dn", archive, "cn", "archive-port", "hostname", "127.0.0.1",
				"installed:json", "true");
		assertEquals("the same connection twice", 500, client.status);

		Files.createDirectories(new File(webapp, "upload").toPath());
		// The AE's vendor list names this upload by file name, and the service is expected to copy
		// its bytes to download/documents/ARCH/BinaryData_1.
		Files.write(new File(webapp, "upload/vendor.bin").toPath(), new byte[] {0, 1, (byte) 0xfe});
		String ae = client.call(console, aes, "addDicomNetworkAE", "parent_dn", archive, "ae_title", "ARCH",
				"connection_reference:json", "[\"" + connectionDN + "\"]", "assoc_acceptor:json", "true", "assoc_initiator:json", "true",
				"preferred_called:json", "[\"CT_AE\"]", "vendor:json", "[\"vendor.bin\"]");
		assertEquals(ae, 200, client.status);
		String aeDN = dn(ae);
		assertArrayEquals(new byte[] {0, 1, (byte) 0xfe}, Files.readAllBytes(new File(webapp, "download/documents/ARCH/BinaryData_1").toPath()));
		String tc = client.call(console, tcs, "addDicomTransferCapabilities", "parent_dn", aeDN, "cn", "CT Image Storage",
				"sop_class", "1.2.840.10008.5.1.4.1.1.2", "transfer_role", "SCP", "transfer_syntax:json", "[\"1.2.840.10008.1.2\"]");
		assertEquals(tc, 200, client.status);
		String tcDN = dn(tc);

		// changed: another port, the vendor data kept, a description, another syntax
		client.call(console, connections, "addDicomNetworkConnection", "dn", connectionDN, "hostname", "127.0.0.1", "port", "11113",
				"installed:json", "true");
		// An add call with dn in place of parent_dn changes the existing entry. Only this call's
		// status is asserted; the reads below check the other two changes.
		client.call(console, aes, "addDicomNetworkAE", "dn", aeDN, "ae_title", "ARCH", "connection_reference:json", "[\"" + connectionDN + "\"]",
				"assoc_acceptor:json", "true", "assoc_initiator:json", "false", "preferred_called:json", "[\"CT_AE\"]",
				"vendor:json", "[\"BinaryData_1\"]", "description", "the archive");
		assertEquals(200, client.status);
		client.call(console, tcs, "addDicomTransferCapabilities", "dn", tcDN, "sop_class", "1.2.840.10008.5.1.4.1.1.2", "transfer_role", "SCP",
				"transfer_syntax:json", "[\"1.2.840.10008.1.2.1\"]");
		assertTrue(client.call(console, connections, "getDicomNetworkConnection", "rdn", connectionDN).contains("\"dicomPort\":11113"));
		String read = client.call(console, aes, "getDicomNetworkAE", "rdn", aeDN);
		// The read AE carries its vendor entry as the Base64 of the text BinaryData_1, next to the
		// new description.
		assertTrue(read, read.contains("the archive") && read.contains(Base64.getEncoder().encodeToString("BinaryData_1".getBytes())));
		assertTrue(client.call(console, tcs, "getDicomTransferCapabilities", "rdn", tcDN).contains("1.2.840.10008.1.2.1\""));
		assertTrue(client.call(console, aes, "getDicomNetworkAEList", "parent_dn", archive).contains(aeDN));
		assertTrue(client.call(console, tcs, "getDicomTransferCapabilitiesList", "parent_dn", aeDN).contains(tcDN));

		// The overview of ARCHIVE1 must join directory data and gateway changes: CT1, which its AE
		// prefers; the changed port 11113; the application process pointing at it; its station
		// name; and the transfer capability.
		String overview = client.call(console, "com.melvitro.overview.OverviewService", "getOverview", "device", "ARCHIVE1");
		assertTrue(overview, overview.contains("ARCHIVE1") && overview.contains("CT1") && overview.contains("11113")
				&& overview.contains("Image Manager") && overview.contains("Store 1") && overview.contains("CT Image Storage"));

		// Removal goes from the transfer capability up to the connection, children before parents.
		// Only the last call's status is asserted, and the lists confirm the rest.
		client.call(console, tcs, "removeDicomTransferCapabilities", "dn", tcDN);
		client.call(console, aes, "removeDicomNetworkAE", "dn", aeDN);
		client.call(console, connections, "removeDicomNetworkConnection", "dn", connectionDN);
		assertEquals(200, client.status);
		assertFalse(client.call(console, aes, "getDicomNetworkAEList", "parent_dn", archive).contains("ARCH"));
		assertFalse(client.call(console, connections, "getDicomNetworkConnectionList", "parent_dn", archive).contains("archive-port"));
	}

	/**
	 * Pairs of a value plug-in class and a fragment its labeled values must contain. Even indexes
	 * hold class names and odd ones the expected label, key pair.
	 */
	private static final String[] PLUG_INS = {"com.lanbelor.configuration.xds.ehr.EHRConfidentialityResource", "[\"restricted\",\"R\"]",
			"com.lanbelor.configuration.xds.ehr.EHRPracticeResource", "[\"Radiology\",\"R\"]",
			"com.lanbelor.configuration.xds.ehr.EHRTypeCodeResource", "[\"Diagnostic imaging study\",\"18748-4\"]",
			"com.melvitro.organisation.LdapOrganisationList", "[\"Clinic\",\"1.2.40.0.34.99\"]"};

	/**
	 * The value plug-ins (their labeled values, which only version 1 hands on), the text value and
	 * the entry checks of one version of the service.
	 */
	private static void plugIns(Console.Client client, String service, boolean labeled) throws Exception {
		// When labeled is false the loop condition fails at once, so no plug-in is asked.
		for (int i = 0; labeled && i < PLUG_INS.length; i += 2) {
			String values = client.call(console, service, "getMultiValuesFromClass", "clazz", PLUG_INS[i]);
			assertTrue(PLUG_INS[i] + ": " + values, values.contains(PLUG_INS[i + 1]));
		}
		String text = "com.melvitro.testclasses.TextValueTestClass";
		assertTrue(client.call(console, service, "getTextValueFromClass", "clazz", text).contains("\"without key\""));
		assertTrue(client.call(console, service, "getTextValueFromClass", "clazz", text, "parameter", "k").contains("\"with key\""));
		// The string null is the JSON answer of a check that accepts the entry.
		assertEquals("null", client.call(console, service, "verifyEntry", "_arg:xml",
				"<configEntry name='port' verifyClass='com.melvitro.testclasses.VerifyTestClass'/>"));
		assertEquals("\"refused: port\"", client.call(console, service, "verifyEntry", "_arg:xml",
				"<configEntry name='port' verifyClass='" + Refusing.class.getName() + "'/>"));
	}

	@Test
	public void applicationConfigurationsAreListedReadSavedCreatedAndRemoved() throws Exception {
		Console.Client client = admin();
		String v1 = "com.melvitro.applicationconfig.AppConfigService";
		// Global is saved first with three nodes, a, b and c, so the next save can show them
		// replaced.
		client.call(console, v1, "saveConfiguration", "application", "Global", "checkconcurrency:json", "false", "xml:xml",
				"<configuration><configurationNode name='a'/><configurationNode name='b'/><configurationNode name='c'/></configuration>");
		assertEquals(200, client.status);
		Files.createDirectories(new File(webapp, "upload").toPath());
		Files.write(new File(webapp, "upload/logo.png").toPath(), "PNG".getBytes());
		client.call(console, v1, "saveConfiguration", "application", "Archive", "checkconcurrency:json", "false", "xml:xml",
				"<configuration><file value='logo.png'/><globalConfiguration configurationID='Global'><configurationNode name='n'/>"
						+ "</globalConfiguration></configuration>");
		assertEquals(200, client.status);
		// Asserted as exactly this array, with Archive first.
		assertEquals("[\"Archive\",\"Global\"]", client.call(console, v1, "getConfigurationList"));
		// the global configuration's nodes are all replaced by the one sent
		String global = client.call(console, v1, "getConfiguration", "configuration", "Global");
		// The XML comes inside a JSON string, so its quotes are escaped: the Java literal matches
		// name=\"n\".
		assertTrue(global, global.contains("name=\\\"n\\\"") && !global.contains("name=\\\"b\\\"") && !global.contains("name=\\\"c\\\""));
		String missing = client.call(console, v1, "getConfiguration", "configuration", "Missing");
		// An unknown configuration is answered with an empty configuration string rather than an
		// error status.
		assertTrue(missing, missing.contains("\"configuration\":\"\""));
		// The upload is deleted before Archive is read. The read is expected to write logo.png
		// back to upload from the stored data and to return it in Base64.
		new File(webapp, "upload/logo.png").delete();
		String archive = client.call(console, v1, "getConfiguration", "configuration", "Archive");
		assertTrue(archive, archive.contains(Base64.getEncoder().encodeToString("PNG".getBytes())));
		assertEquals("PNG", new String(Files.readAllBytes(new File(webapp, "upload/logo.png").toPath())));
		plugIns(client, v1, true);

		String v2 = "com.melvitro.applicationconfig.AppConfigService2";
		// Version 2 entries are created with an object, instance, id, server flag and IHE actor.
		// The DN from the answer addresses the later save and remove calls.
		String created = client.call(console, v2, "createConfiguration", "cfg_object", "XdsRegistry", "cfg_instance", "registry1",
				"cfg_id", "1", "cfg_server:json", "true", "cfg_ihe_type", "Document Registry");
		assertEquals(created, 200, client.status);
		String dn = dn(created);
		client.call(console, v2, "saveConfiguration", "dn", dn, "config_object", "XdsRegistry", "instance", "registry1", "id", "1",
				"is_server:json", "true", "ihe_actor_name", "Document Registry", "description", "the registry",
				"xml:xml", "<configuration><configEntry name='port'><int key='port' value='8080'/></configEntry></configuration>");
		assertEquals(200, client.status);
		// Version 2 lists entries as actor/instance, here Document Registry/registry1.
		assertTrue(client.call(console, v2, "getConfigurationList").contains("\"Document Registry/registry1\""));
		String read = client.call(console, v2, "getConfiguration", "instance", "registry1");
		assertTrue(read, read.contains("8080") && read.contains("the registry"));
		// Without an instance, version 2 also answers with an empty configuration string.
		missing = client.call(console, v2, "getConfiguration");
		assertTrue(missing, missing.contains("\"configuration\":\"\""));
		// Version 2 is checked without the labeled values.
		plugIns(client, v2, false);
		client.call(console, v2, "removeConfiguration", "dn", dn);
		assertEquals(200, client.status);
		assertFalse(client.call(console, v2, "getConfigurationList").contains("registry1"));
	}

	@Test
	public void valueListsOfTheUserAndOrganisationForms() throws Exception {
		// Roles sit under this branch of the clinic entry. The OU and a Nurse role with the
		// tianiAuthorization class are what the employee type list is expected to show as
		// ["Nurse","Nurse"].
		String roles = "ou=authorization roles,cn=IHE-ITI-PWP," + Console.CLINIC;
		directory.add("dn: ou=SpiritEHR," + roles, "objectClass: organizationalUnit", "ou: SpiritEHR");
		directory.add("dn: cn=Nurse,ou=SpiritEHR," + roles, "objectClass: organizationalRole", "objectClass: tianiAuthorization", "cn: Nurse");
		Console.Client client = new Console.Client();
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		// Here the organisation is Clinic, whereas admin() picks example.
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "Clinic", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		assertTrue(client.call(console, "com.melvitro.user.EmployeeTypeService", "getEmployeeTypeList").contains("[\"Nurse\",\"Nurse\"]"));
		// These lists come from the value-set files written in start(): R=Radiology gives
		// ["Radiology","R"] and HOSP=Hospital gives ["Hospital","HOSP"].
		assertTrue(client.call(console, "com.melvitro.user.BusinessCategoryService", "getCategory").contains("[\"Radiology\",\"R\"]"));
		assertTrue(client.call(console, "com.melvitro.organisation.OrganisationService", "getOrganisationCategory")
				.contains("[\"Hospital\",\"HOSP\"]"));
	}

	@Test
	public void aValueListWithoutValuesIsEmpty() throws Exception {
		// the directory's base holds no roles of its own
		String types = admin().call(console, "com.melvitro.user.EmployeeTypeService", "getEmployeeTypeList");
		// The empty list is still in the answer, as labeledMultiValues with no elements.
		assertTrue(types, types.contains("\"labeledMultiValues\":[]"));
	}
}

package com.melvitro.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HL7 configuration through the gateway: a device with its PIX extension and key stores, a
 * network connection, a trusted certificate.
 */
public class ConsoleHL7ConfigurationTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static Server console;
	private static File webapp;

	@BeforeClass
	public static void start() throws Exception {
		directory = Console.startDirectory();
		webapp = folder.newFolder("webapp");
		console = Console.start(webapp);
	}

	@AfterClass
	public static void stop() throws Exception {
		console.stop();
		directory.shutDown(true);
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	/** Makes a PKCS12 key store with a key pair for the subject in the upload folder. */
	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(new File(webapp, "upload")).inheritIO().start().waitFor());
	}

	@Test
	public void deviceWithPixExtensionConnectionAndTrustedCertificate() throws Exception {
		new File(webapp, "upload").mkdirs();
		keytool("-genkeypair", "-alias", "pix", "-dname", "CN=PIX Manager, O=Clinic", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "private.p12", "-storepass", "secret");
		keytool("-genkeypair", "-alias", "hospital", "-dname", "CN=Hospital CA, O=Clinic", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "trusted.p12", "-storepass", "secret");
		keytool("-genkeypair", "-alias", "lab", "-dname", "CN=Lab CA, O=Lab", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "lab.p12", "-storepass", "secret");
		keytool("-exportcert", "-alias", "lab", "-keystore", "lab.p12", "-storepass", "secret", "-file", "lab.der");

		Console.Client client = new Console.Client();
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "example", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		String service = "com.melvitro.hl7config.DeviceService";
		String pix = "{\"pix_upper_treshold\":\"0.9\",\"pix_lower_treshold\":\"0.5\",\"mergeable_domains\":[\"1.2.3\"],"
				+ "\"update_insert\":true,\"check_update\":false,\"matching_ids\":[{\"id\":\"1\",\"value\":\"PID-3\"}],"
				+ "\"matching_attributes\":[{\"id\":\"2\",\"value\":\"PID-5\"}],\"identity_sources\":[]}";
		String device = client.call(console, service, "addHL7Device", "device_name", "PIX1", "actor", "Cross Reference Manager",
				"facility_name", "CLINIC", "application_name:json", "[\"PIXMGR\"]", "xml:json", "false", "audit:json", "true",
				"private_keystore", "private.p12", "private_keystore_password", "secret", "trusted_keystore", "trusted.p12",
				"trusted_keystore_password", "secret", "pix:json", pix);
		assertEquals(device, 200, client.status);
		String deviceDN = "hl7DeviceName=PIX1,cn=HL7 Configuration,dc=example,dc=org";
		assertTrue(device, device.contains(deviceDN));
		String read = client.call(console, service, "getHL7Device", "rdn", deviceDN);
		assertTrue(read, read.contains("0.9") && read.contains("PID-3") && read.contains("PID-5") && read.contains("PIXMGR"));
		assertTrue(new File(webapp, "download/trustedKeystore/PIX1/BinaryData").length() > 0);
		assertTrue(client.call(console, service, "getHL7DeviceListForActor", "actor", "Cross Reference Manager").contains(deviceDN));
		assertTrue(client.call(console, service, "searchHL7Device", "search_value", "PIX").contains(deviceDN));

		String connections = "com.melvitro.hl7config.NetworkConnectionService";
		String connection = client.call(console, connections, "addHL7NetworkConnection", "parent_dn", deviceDN, "cn", "mllp",
				"hostname", "127.0.0.1", "port", "2575", "encryption:json", "false", "cipher_suite:json", "[]", "checkconcurrency:json", "true");
		assertEquals(connection, 200, client.status);
		assertTrue(client.call(console, connections, "getHL7DeviceNetworkConnectionList", "parent_dn", deviceDN).contains("2575"));

		client.call(console, "com.melvitro.hl7config.TrustedCertificateService", "addTrustedCertificate", "keystore", "BinaryData",
				"password", "secret", "device", "PIX1", "certificate", "lab.der");
		assertEquals(200, client.status);
		HL7Device stored = new HL7DeviceManager().getDeviceForName("PIX1");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(new ByteArrayInputStream(stored.getHL7TrustedKeystoreBinary()), "secret".toCharArray());
		assertTrue(trusted.containsAlias("lab ca") && trusted.containsAlias("hospital"));
		assertEquals("the connection stays with the device", 1, stored.getNetworkConnectionList().length);

		assertEquals("true", client.call(console, service, "removeHL7Device", "dn", deviceDN));
		assertFalse(client.call(console, service, "getHL7DeviceList").contains("PIX1"));
	}
}

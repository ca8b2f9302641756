/*
 * Exercises the HL7, XDS and XCA configuration services of one console node backed by an in-memory
 * directory. Each test first builds PKCS12 key stores, certificates and signing requests with
 * keytool in the web root's upload folder, logs in, and hands the services those files by name.
 * The services are expected to store the key stores in the directory and write copies under the
 * download folder. Results are checked through the JSON answers, through files under download, and
 * by reading stored entries with the HL7 and XDS managers and loading the stored key store bytes.
 * The upload folder is shared, and the tests use distinct file names in it.
 */
package com.melvitro.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.manager.XdsBaseManager;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.directory.Attributes;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HL7, XDS and XCA configuration through the gateway: an HL7 device with its PIX extension and key
 * stores, a network connection, a trusted certificate; an XDS affinity domain, an XDS or XCA device
 * of each actor, a trusted certificate.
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

	@Test
	public void deviceWithPixExtensionConnectionAndTrustedCertificate() throws Exception {
		File upload = new File(webapp, "upload");
		upload.mkdirs();
		// private.p12 holds the device's own key. trusted.p12 holds a single hospital entry, which
		// the stored trusted key store starts from.
		Console.keytool(upload, "-genkeypair", "-alias", "pix", "-dname", "CN=PIX Manager, O=Clinic", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "private.p12", "-storepass", "secret");
		Console.keytool(upload, "-genkeypair", "-alias", "hospital", "-dname", "CN=Hospital CA, O=Clinic", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "trusted.p12", "-storepass", "secret");
		// lab.p12 acts as a small CA. Its Lab CA certificate is exported to lab.der, and a second
		// key, analyser, gets a request that the lab key signs into analyser.der, so analyser.der
		// is issued by Lab CA.
		Console.keytool(upload, "-genkeypair", "-alias", "lab", "-dname", "CN=Lab CA, O=Lab", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "lab.p12", "-storepass", "secret");
		Console.keytool(upload, "-exportcert", "-alias", "lab", "-keystore", "lab.p12", "-storepass", "secret", "-file", "lab.der");
		Console.keytool(upload, "-genkeypair", "-alias", "analyser", "-dname", "CN=Analyser, O=Lab", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "lab.p12", "-storepass", "secret");
		Console.keytool(upload, "-certreq", "-alias", "analyser", "-keystore", "lab.p12", "-storepass", "secret", "-file", "analyser.csr");
		Console.keytool(upload, "-gencert", "-alias", "lab", "-keystore", "lab.p12", "-storepass", "secret", "-infile", "analyser.csr",
				"-outfile", "analyser.der");

		Console.Client client = new Console.Client();
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "example", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		String service = "com.melvitro.hl7config.DeviceService";
		// PIX matching settings as one JSON object passed under pix:json; the read below looks for
		// its threshold 0.9 and its PID-3 and PID-5 values.
		String pix = "{\"pix_upper_treshold\":\"0.9\",\"pix_lower_treshold\":\"0.5\",\"mergeable_domains\":[\"1.2.3\"],"
				+ "\"update_insert\":true,\"check_update\":false,\"matching_ids\":[{\"id\":\"1\",\"value\":\"PID-3\"}],"
				+ "\"matching_attributes\":[{\"id\":\"2\",\"value\":\"PID-5\"}],\"identity_sources\":[]}";
		// Key stores are named by their upload file, and the trusted one is expected to be written
		// to download/trustedKeystore/PIX1/BinaryData.
		String device = client.call(console, service, "addHL7Device", "device_name", "PIX1", "actor", "Cross Reference Manager",
				"facility_name", "CLINIC", "application_name:json", "[\"PIXMGR\"]", "xml:json", "false", "audit:json", "true",
				"private_keystore", "private.p12", "private_keystore_password", "secret", "trusted_keystore", "trusted.p12",
				"trusted_keystore_password", "secret", "pix:json", pix);
		assertEquals(device, 200, client.status);
		// The device entry is placed under the HL7 configuration branch and named by device_name.
		String deviceDN = "hl7DeviceName=PIX1,cn=HL7 Configuration,dc=example,dc=org";
		assertTrue(device, device.contains(deviceDN));
		String read = client.call(console, service, "getHL7Device", "rdn", deviceDN);
		assertTrue(read, read.contains("0.9") && read.contains("PID-3") && read.contains("PID-5") && read.contains("PIXMGR"));
		assertTrue(new File(webapp, "download/trustedKeystore/PIX1/BinaryData").length() > 0);
		assertTrue(client.call(console, service, "getHL7DeviceListForActor", "actor", "Cross Reference Manager").contains(deviceDN));
		assertTrue(client.call(console, service, "searchHL7Device", "search_value", "PIX").contains(deviceDN));

		String connections = "com.melvitro.hl7config.NetworkConnectionService";
		// The connection is a child of the device, given by parent_dn, and its port 2575 must show
		// in the device's connection list.
		String connection = client.call(console, connections, "addHL7NetworkConnection", "parent_dn", deviceDN, "cn", "mllp",
				"hostname", "127.0.0.1", "port", "2575", "encryption:json", "false", "cipher_suite:json", "[]", "checkconcurrency:json", "true");
		assertEquals(connection, 200, client.status);
		assertTrue(client.call(console, connections, "getHL7DeviceNetworkConnectionList", "parent_dn", deviceDN).contains("2575"));

		// BinaryData names the key store already stored for PIX1, so the certificates are added to
		// that store rather than to an upload.
		client.call(console, "com.melvitro.hl7config.TrustedCertificateService", "addTrustedCertificate", "keystore", "BinaryData",
				"password", "secret", "device", "PIX1", "certificate", "lab.der");
		assertEquals(200, client.status);
		client.call(console, "com.melvitro.hl7config.TrustedCertificateService", "addTrustedCertificate", "keystore", "BinaryData",
				"password", "secret", "device", "PIX1", "certificate", "analyser.der");
		assertEquals(200, client.status);
		// Reads the device back from the directory, not through the gateway, and loads its stored
		// trusted key store with the password given at upload.
		HL7Device stored = new HL7DeviceManager().getDeviceForName("PIX1");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(new ByteArrayInputStream(stored.getHL7TrustedKeystoreBinary()), "secret".toCharArray());
		// The Lab CA certificate is expected under the alias lab ca, its common name in lower
		// case, beside the original hospital entry; the certificate it issued is expected under
		// analyser.
		assertTrue(trusted.containsAlias("lab ca") && trusted.containsAlias("hospital"));
		// getName gives the RFC 2253 form, without the space that the keytool dname had after the
		// comma.
		assertEquals("a certificate the lab's CA issued is trusted beside the CA", "CN=Analyser,O=Lab",
				((X509Certificate) trusted.getCertificate("analyser")).getSubjectX500Principal().getName());
		assertEquals("CN=Lab CA,O=Lab", ((X509Certificate) trusted.getCertificate("lab ca")).getSubjectX500Principal().getName());
		// Adding the certificates rewrites the device, and the connection added before must
		// survive that.
		assertEquals("the connection stays with the device", 1, stored.getNetworkConnectionList().length);

		// The remove call answers with the JSON literal true.
		assertEquals("true", client.call(console, service, "removeHL7Device", "dn", deviceDN));
		assertFalse(client.call(console, service, "getHL7DeviceList").contains("PIX1"));
	}

	@Test
	public void domainDevicesOfEachActorAndTrustedCertificate() throws Exception {
		File upload = new File(webapp, "upload");
		upload.mkdirs();
		// Same CA setup as the HL7 test but with xds-prefixed files, so that test's uploads are
		// not touched.
		Console.keytool(upload, "-genkeypair", "-alias", "hospital", "-dname", "CN=Hospital CA, O=Clinic", "-keyalg", "RSA",
				"-storetype", "PKCS12", "-keystore", "xds-trusted.p12", "-storepass", "secret");
		Console.keytool(upload, "-genkeypair", "-alias", "lab", "-dname", "CN=Lab CA, O=Lab", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "xds-lab.p12", "-storepass", "secret");
		Console.keytool(upload, "-exportcert", "-alias", "lab", "-keystore", "xds-lab.p12", "-storepass", "secret", "-file", "xds-lab.der");
		Console.keytool(upload, "-genkeypair", "-alias", "analyser", "-dname", "CN=Analyser, O=Lab", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "xds-lab.p12", "-storepass", "secret");
		Console.keytool(upload, "-certreq", "-alias", "analyser", "-keystore", "xds-lab.p12", "-storepass", "secret", "-file", "xds-analyser.csr");
		Console.keytool(upload, "-gencert", "-alias", "lab", "-keystore", "xds-lab.p12", "-storepass", "secret", "-infile", "xds-analyser.csr",
				"-outfile", "xds-analyser.der");
		// A minimal class code file, which the domain is expected to keep byte for byte as
		// download/classCodes/Affinity/BinaryData.
		Files.write(new File(upload, "classCodes.xml").toPath(), "<CodeType name=\"classCode\"/>".getBytes("UTF-8"));

		Console.Client client = new Console.Client();
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		client.call(console, "com.melvitro.user.UserService", "setOrganisation", "organisation", "example", "role",
				"Administrator", "role_organisation_dn", Console.CLINIC);
		// Suffix of every XDS entry DN: device and domain DNs are a name attribute followed by
		// this branch.
		String root = ",cn=XDS Configuration,dc=example,dc=org";

		String domains = "com.melvitro.xdsconfig.DomainService";
		String domain = client.call(console, domains, "addXDSDomain", "xds_domain_name", "Affinity", "xds_domain_namespace", "AFF",
				"xds_domain_id", "1.2.3.4", "xds_domain_id_type", "ISO", "xds_class_codes", "classCodes.xml", "checkconcurrency:json", "false");
		assertEquals(domain, 200, client.status);
		assertTrue(client.call(console, domains, "getXDSDomainByName", "name", "Affinity").contains("1.2.3.4"));
		assertArrayEquals(Files.readAllBytes(new File(upload, "classCodes.xml").toPath()),
				Files.readAllBytes(new File(webapp, "download/classCodes/Affinity/BinaryData").toPath()));

		String devices = "com.melvitro.xdsconfig.DeviceService";
		// Flag pairs appended to the parameters of every device in the loop.
		String[] flags = {"xds_xml_verify:json", "true", "xds_https:json", "false", "xds_running:json", "true", "xds_use_xua:json", "false",
				"xds_check_patientid:json", "true", "xds_sign_soap:json", "false"};
		// Each row holds the actor, the device name, then parameter pairs for that actor. Devices
		// refer to each other by name: the source prefers Repository, and the consumer prefers
		// Registry and Initiating.
		String[][] actors = {
				{"Document Source", "Source", "xds_domain", "Affinity", "xds_source_id", "1.3.6.1.4.1.99.1", "xds_trusted_keystore", "xds-trusted.p12",
						"xds_trusted_keystore_password", "secret", "xds_preferred_repository:json", "[\"Repository\"]"},
				{"Document Repository", "Repository", "xds_domain", "Affinity", "xds_repository_uid", "1.3.6.1.4.1.99.2",
						"xds_repository_storage_mode", "1", "xds_wsdl_repository_url", "http://127.0.0.1/repository", "xds_preferred_registry", "Registry"},
				{"Document Registry", "Registry", "xds_domain", "Affinity", "xds_registry_database_user", "xdsreg",
						"xds_sign_keystore", "xds-trusted.p12", "xds_sign_keystore_password", "secret"},
				{"Document Consumer", "Consumer", "xds_trusted_keystore", "xds-trusted.p12", "xds_trusted_keystore_password", "secret",
						"xds_preferred_registry:json", "[\"Registry\"]", "xds_preferred_initiating_gateway:json", "[\"Initiating\"]"},
				{"Initiating Gateway", "Initiating", "xca_home_community_id", "urn:oid:1.3.6.1.4.1.99.3", "xca_preferred_gateway:json", "[\"Responding\"]",
						"xca_hl7_device", "PIX1"},
				{"Responding Gateway", "Responding", "xca_home_community_id", "urn:oid:1.3.6.1.4.1.99.4", "xca_gateway_query_url", "http://127.0.0.1/query"}};
		for (String[] actor : actors) {
			// For the Registry row of 10 cells, this gives 4 fixed slots plus 8 cells from the row
			// plus 12 flags, which is 24 = 12 + 10 + 2.
			String[] params = new String[flags.length + actor.length + 2];
			// The first four slots are the actor and device name parameters, built from the row's
			// first two cells.
			System.arraycopy(new String[] {"actor", actor[0], "xds_device_name", actor[1]}, 0, params, 0, 4);
			// Row cells from index 2 onward go in at slot 4, and the flags follow them at slot
			// actor.length + 2.
			System.arraycopy(actor, 2, params, 4, actor.length - 2);
			System.arraycopy(flags, 0, params, actor.length + 2, flags.length);
			String device = client.call(console, devices, "addXDSDevice", params);
			assertEquals(device, 200, client.status);
			assertTrue(device, device.contains("xdsDeviceName=" + actor[1] + root));
		}
		// Each list call shows one actor's devices, and the checked values are those just sent:
		// the consumer list shows its preferred gateway Initiating, and the initiating list shows
		// its HL7 device PIX1.
		assertTrue(client.call(console, devices, "getXDSSourceList").contains("1.3.6.1.4.1.99.1"));
		assertTrue(client.call(console, devices, "getXDSRepositoryList").contains("1.3.6.1.4.1.99.2"));
		assertTrue(client.call(console, devices, "getXDSRegistryList").contains("\"xdsRegistryDatabaseUser\":\"xdsreg\""));
		assertTrue(client.call(console, devices, "getXDSConsumerList").contains("Initiating"));
		assertTrue(client.call(console, devices, "getXCAInitiatingGatewayList").contains("PIX1"));
		assertTrue(client.call(console, devices, "getXCARespondingGatewayList").contains("1.3.6.1.4.1.99.4"));
		// The registry's signing key store is expected as a file under download, as the trusted
		// ones are.
		assertTrue(new File(webapp, "download/signatureKeystore/Registry/BinaryData").length() > 0);
		// Only the actor and name are sent, and the name Consumer already exists, which is the
		// case checked.
		client.call(console, devices, "addXDSDevice", "actor", "Document Consumer", "xds_device_name", "Consumer");
		assertEquals("a second device of a name is refused", 500, client.status);

		// a change keeps the stored key store when the console sends its name back
		String source = client.call(console, devices, "addXDSDevice", "actor", "Document Source", "xds_device_name", "Source",
				"dn", "xdsDeviceName=Source" + root, "xds_domain", "Affinity", "xds_source_id", "1.3.6.1.4.1.99.5",
				"xds_trusted_keystore", "BinaryData", "xds_trusted_keystore_password", "secret");
		assertEquals(source, 200, client.status);
		// The read shows the new source id and still names the stored key store BinaryData.
		String read = client.call(console, devices, "getXDSDeviceByName", "name", "Source");
		assertTrue(read, read.contains("1.3.6.1.4.1.99.5") && read.contains("\"xdsTrustedKeystore\":\"BinaryData\""));

		// As in the HL7 test, BinaryData sends the certificates into the consumer's stored key
		// store.
		client.call(console, "com.melvitro.xdsconfig.TrustedCertificateService", "addTrustedCertificate", "keystore", "BinaryData",
				"password", "secret", "device", "Consumer", "certificate", "xds-lab.der");
		assertEquals(200, client.status);
		client.call(console, "com.melvitro.xdsconfig.TrustedCertificateService", "addTrustedCertificate", "keystore", "BinaryData",
				"password", "secret", "device", "Consumer", "certificate", "xds-analyser.der");
		assertEquals(200, client.status);
		// getDevice returns entries keyed by DN. The first key is taken because one device of this
		// name is expected, and its attributes build the consumer whose key store bytes are
		// loaded.
		Hashtable<String, Attributes> entries = new XdsBaseManager().getDevice("xdsDeviceName=Consumer");
		String dn = entries.keys().nextElement();
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(new ByteArrayInputStream(new XdsConsumer(dn, entries.get(dn)).getXdsTrustedKeystoreBinary()), "secret".toCharArray());
		// All three aliases are asserted: lab ca from the CA certificate's common name, hospital
		// from the upload, and analyser for the issued certificate.
		assertTrue(trusted.containsAlias("lab ca") && trusted.containsAlias("hospital") && trusted.containsAlias("analyser"));
		assertEquals("CN=Lab CA,O=Lab", ((X509Certificate) trusted.getCertificate("lab ca")).getSubjectX500Principal().getName());

		// Each remove answers with JSON true, and the list that follows must no longer show the
		// name.
		assertEquals("true", client.call(console, devices, "removeXDSDevice", "dn", "xdsDeviceName=Responding" + root));
		assertFalse(client.call(console, devices, "getXCARespondingGatewayList").contains("Responding"));
		assertEquals("true", client.call(console, domains, "removeXDSDomain", "dn", "xdsDomainName=Affinity" + root));
		assertFalse(client.call(console, domains, "getXDSDomainList").contains("Affinity"));
	}

	@Test
	public void certificateWhoseIssuerNamesItsCommonNameLastIsAddedToAnUploadedKeystore() throws Exception {
		File upload = new File(webapp, "upload");
		upload.mkdirs();
		Console.keytool(upload, "-genkeypair", "-alias", "ward", "-dname", "CN=Ward CA, O=Clinic", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "ward.p12", "-storepass", "secret");
		// This dname lists O before CN, which is the case the test name covers.
		Console.keytool(upload, "-genkeypair", "-alias", "imaging", "-dname", "O=Imaging, CN=Imaging CA", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", "imaging.p12", "-storepass", "secret");
		Console.keytool(upload, "-exportcert", "-alias", "imaging", "-keystore", "imaging.p12", "-storepass", "secret", "-file", "imaging.der");

		Console.Client client = new Console.Client();
		client.call(console, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		// Here the key store is the uploaded file ward.p12 and no device is given; the client is
		// logged in but chose no organisation.
		client.call(console, "com.melvitro.hl7config.TrustedCertificateService", "addTrustedCertificate", "keystore", "ward.p12",
				"password", "secret", "certificate", "imaging.der");
		assertEquals(200, client.status);
		KeyStore ward = KeyStore.getInstance("PKCS12");
		// The upload file itself is read back. The certificate is expected to have been added to
		// it in place, under the alias imaging ca taken from the common name Imaging CA even
		// though it comes last, beside the original ward entry.
		ward.load(new ByteArrayInputStream(Files.readAllBytes(new File(upload, "ward.p12").toPath())), "secret".toCharArray());
		assertTrue(ward.containsAlias("imaging ca") && ward.containsAlias("ward"));
	}
}

/*
 * Starts every listener service once per class against an in-memory LDAP directory and a stub HL7
 * v3 peer, sends HL7 v2 messages over MLLP, and checks both the acknowledgements and what the peer
 * stored. The tests share the services and the peer, so each test uses its own ID prefix (F, V, Q,
 * D, N, E, U) to keep its records apart. Service index 0 takes PIX and PDQ feeds and queries, 1
 * takes encounters, and 2 and 3 take update notifications.
 */
package com.melvitro.hl7.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.PixMatching;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hl7v3peer.HL7v3Peer;

/**
 * The four HL7 listener services, started as their main starts them, with their devices in a local
 * directory, against a local HL7 v3 peer; HL7 v2 messages sent over MLLP.
 */
public class HL7BridgeServicesTest {

	private static final String HOSP = "^^^HOSP&1.2.3.4&ISO";
	private static InMemoryDirectoryServer directory;
	private static HL7v3Peer peer;
	private static HL7Service[] services;
	/**
	 * One free port per service, indexed like services; the array has four slots.
	 */
	private static int[] ports = new int[4];
	/**
	 * The single HAPI context that opens every client connection in send.
	 */
	private static DefaultHapiContext hapi = new DefaultHapiContext();

	@BeforeClass
	public static void start() throws Exception {
		// Set before any service is created or started, so the value is in place whenever the
		// services read it.
		System.setProperty("normalizeIDs", "true");
		// Port 0 lets the directory, and the peer below, pick free ports. The settings file
		// written for the directory is named through the reader's system property.
		directory = LocalDirectory.start(0);
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(directory).getPath());
		peer = new HL7v3Peer(0);
		services = HL7ServerServices.createServices();
		HL7DeviceManager manager = new HL7DeviceManager();
		for (int i = 0; i < services.length; i++) {
			// Opening and closing a server socket on port 0 yields a port that is free at that
			// moment, which becomes the service's listening port.
			try (ServerSocket s = new ServerSocket(0)) {
				ports[i] = s.getLocalPort();
			}
			// The device is written with the peer's URL and this port before it is read back below
			// and before the service starts.
			HL7ServerServices.writeDevice(services[i], "http://127.0.0.1:" + peer.getPort(), ports[i]);
			HL7Device device = manager.getDeviceForName(services[i].getDeviceName());
			// Only devices with a PIX extension get HOSP as an identity source; the device is
			// stored again before startService so the running service has it.
			if (device.getPixExtension() != null) {
				device.getPixExtension().addPixIdentitySources(new PixMatching("HOSP", HOSP + "^PI"));
				manager.addDevice(device, false);
			}
			services[i].startService();
		}
		// the encounter bridge forwards admits to the PIX listener, which its code names as localhost:2900
		System.setProperty("hl7.forward.port", String.valueOf(ports[0]));
	}

	@AfterClass
	public static void stop() {
		for (HL7Service service : services) {
			service.stopService();
		}
		peer.stop();
		directory.shutDown(true);
	}

	/**
	 * Prepends an MSH with a fixed sender and receiver, so the first segment passed must begin
	 * with MSH-9. Each message opens a new connection without TLS, which is closed even when
	 * sending fails.
	 */
	private static Message send(int service, String... segments) throws Exception {
		Message in = new PipeParser().parse("MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20240101120000||" + String.join("\r", segments) + "\r");
		Connection connection = hapi.newClient("127.0.0.1", ports[service], false);
		try {
			return connection.getInitiator().sendAndReceive(in);
		} finally {
			connection.close();
		}
	}

	private static String get(Message m, String path) throws Exception {
		return new Terser(m).get(path);
	}

	private static String pid(String id, String name) {
		return "PID|||" + id + HOSP + "^PI||" + name + "||19800102|F|||Hauptstr 1^^Wien^^1010^AT";
	}

	/**
	 * Sends an ADT of the given type to service 0 with control ID type plus "1" (A01 becomes A011)
	 * and expects an AA acknowledgement that echoes that ID in MSA-2.
	 */
	private static void feed(String type, String... segments) throws Exception {
		Message ack = send(0, "ADT^" + type + "|" + type + "1|P|2.5\rEVN|" + type + "\r" + String.join("\r", segments));
		assertEquals(type, "AA", get(ack, "/MSA-1"));
		assertEquals(type + "1", get(ack, "/MSA-2"));
	}

	@Test
	public void pixFeed() throws Exception {
		feed("A01", pid("F1", "MUSTER^ANNA"), "PV1||I");
		assertEquals("MUSTER", peer.patient("1.2.3.4|F1").person.get("family"));
		feed("A04", pid("F2", "DOE^JOHN"), "PV1||O");
		feed("A28", pid("F3", "ROE^RICHARD"));
		feed("A08", pid("F1", "MUSTERFRAU^ANNA"), "PV1||I");
		assertEquals("MUSTERFRAU", peer.patient("1.2.3.4|F1").person.get("family"));
		// A40 merges F2 into F1, so both keys are expected to reach the same peer record.
		feed("A40", pid("F1", "MUSTERFRAU^ANNA"), "MRG|F2" + HOSP);
		assertTrue(peer.patient("1.2.3.4|F2") == peer.patient("1.2.3.4|F1"));
		// A24 links F1 and F3, and A37 below is expected to remove that link again.
		feed("A24", pid("F1", "MUSTERFRAU^ANNA"), "PV1||I", pid("F3", "ROE^RICHARD"));
		assertTrue(peer.patient("1.2.3.4|F1").links.contains(peer.patient("1.2.3.4|F3")));
		feed("A37", pid("F1", "MUSTERFRAU^ANNA"), "PV1||I", pid("F3", "ROE^RICHARD"));
		assertTrue(peer.patient("1.2.3.4|F1").links.isEmpty());
		// A47 changes F3 to F4: the old key is expected to be gone with the record kept under F4,
		// and A23 then removes the record.
		feed("A47", pid("F4", "ROE^RICHARD"), "MRG|F3" + HOSP);
		assertNull(peer.patient("1.2.3.4|F3"));
		assertEquals("ROE", peer.patient("1.2.3.4|F4").person.get("family"));
		feed("A23", pid("F4", "ROE^RICHARD"), "PV1||I");
		assertNull(peer.patient("1.2.3.4|F4"));

		// Messages in versions 2.3 and 2.4 are expected to be answered in their own version.
		for (String version : new String[] {"2.3", "2.4"}) {
			Message ack = send(0, "ADT^A04|V" + version + "|P|" + version + "\rEVN|A04\r" + pid("V" + version, "OLDER^OTTO") + "\rPV1||O");
			assertEquals(version, get(ack, "/MSH-12"));
			assertEquals("AA", get(ack, "/MSA-1"));
			assertEquals("OLDER", peer.patient("1.2.3.4|V" + version).person.get("family"));
		}
		// A patient in a domain that is not set up as an identity source is expected to get AE
		// with error code 204 and never to reach the peer.
		Message ack = send(0, "ADT^A01|U1|P|2.5\rEVN|A01\rPID|||X1^^^OTHER&9.9.9&ISO^PI||X^Y\rPV1||I");
		assertEquals("AE", get(ack, "/MSA-1"));
		assertEquals("204", get(ack, "/ERR-3-1"));
		assertNull(peer.patient("9.9.9|X1"));
	}

	@Test
	public void pixUpdateNotification() throws Exception {
		// Services 2 and 3 are each expected to accept an A31 and pass it on as a peer
		// notification holding the patient's key.
		for (int service : new int[] {2, 3}) {
			Message ack = send(service, "ADT^A31^ADT_A05|N" + service + "|P|2.5\rEVN|A31\r" + pid("N" + service, "NOTE^NINA") + "\rPV1||N");
			assertEquals("AA", get(ack, "/MSA-1"));
			assertTrue(peer.notifications.get(peer.notifications.size() - 1).ids.contains("1.2.3.4|N" + service));
		}
	}

	@Test
	public void pixQuery() throws Exception {
		// Q1 and Q2 are linked first, so the PIX query for Q1 is expected to return both IDs in
		// one PID-3 without the namespace, with the QPD echoed.
		feed("A04", pid("Q1", "QUERY^QUINN"), "PV1||O");
		feed("A04", pid("Q2", "QUERY^QUINN"), "PV1||O");
		feed("A24", pid("Q1", "QUERY^QUINN"), "PV1||O", pid("Q2", "QUERY^QUINN"));
		Message rsp = send(0, "QBP^Q23^QBP_Q21|Q23A|P|2.5\rQPD|IHE PIX Query|T1|Q1" + HOSP + "|" + HOSP + "\rRCP|I");
		assertEquals("RSP", get(rsp, "/MSH-9-1"));
		assertEquals("AA", get(rsp, "/MSA-1"));
		assertEquals("T1", get(rsp, "/QAK-1"));
		String ids = rsp.encode();
		assertTrue(ids, ids.contains("PID|||Q1^^^&1.2.3.4&ISO^PI~Q2^^^&1.2.3.4&ISO^PI"));
		assertTrue(ids, ids.contains("QPD|IHE PIX Query|T1|Q1^^^HOSP&1.2.3.4&ISO"));

		// An unknown ID is expected to get AE in both MSA and QAK, with error 204 pointing at QPD
		// field 3.
		rsp = send(0, "QBP^Q23^QBP_Q21|Q23B|P|2.5\rQPD|IHE PIX Query|T2|NOBODY" + HOSP + "\rRCP|I");
		assertEquals("AE", get(rsp, "/MSA-1"));
		assertEquals("AE", get(rsp, "/QAK-2"));
		assertEquals("204", get(rsp, "/ERR-3-1"));
		assertEquals("QPD", get(rsp, "/ERR-2-1"));
		assertEquals("3", get(rsp, "/ERR-2-3"));
	}

	@Test
	public void pdqQueryWithContinuationAndCancel() throws Exception {
		for (String id : new String[] {"D1", "D2", "D3"}) {
			feed("A04", pid(id, "PAGER^PAT"), "PV1||O");
		}
		// The query matches family name PAGER and sex F, and RCP asks for 2 records at a time, so
		// the three D patients are expected to come as a page of two with one left (QAK-6), then a
		// page of one.
		String qpd = "QPD|IHE PDQ Query|PQ1|@PID.5.1^PAGER~@PID.8^F";
		Message rsp = send(0, "QBP^Q22^QBP_Q21|Q22A|P|2.5\r" + qpd + "\rRCP|I|2^RD");
		assertEquals("AA", get(rsp, "/MSA-1"));
		assertEquals("OK", get(rsp, "/QAK-2"));
		assertEquals("1", get(rsp, "/QAK-6"));
		assertEquals(2, rsp.getAll("QUERY_RESPONSE").length);
		assertEquals("PAGER", get(rsp, "/QUERY_RESPONSE(0)/PID-5-1"));
		assertEquals("@PID.5.1", get(rsp, "/QPD-3-1"));
		// DSC-1 carries the continuation pointer, which the next query sends back in its own DSC
		// to get the rest.
		String pointer = get(rsp, "/DSC-1");
		assertNotNull(pointer);

		rsp = send(0, "QBP^Q22^QBP_Q21|Q22B|P|2.5\r" + qpd + "\rRCP|I|2^RD\rDSC|" + pointer + "|I");
		assertEquals("AA", get(rsp, "/MSA-1"));
		assertEquals(1, rsp.getAll("QUERY_RESPONSE").length);
		assertEquals("0", get(rsp, "/QAK-6"));

		// PQ2 asks for one record at a time. A QCN for query tag PQ2 is then expected to drop the
		// query, so continuing it afterwards with DSC PQ2 gets AE.
		send(0, "QBP^Q22^QBP_Q21|Q22C|P|2.5\rQPD|IHE PDQ Query|PQ2|@PID.5.1^PAGER\rRCP|I|1^RD");
		Message ack = send(0, "QCN^J01^QCN_J01|J01A|P|2.5\rQID|PQ2|IHE PDQ Query");
		assertEquals("ACK", get(ack, "/MSH-9-1"));
		assertEquals("AA", get(ack, "/MSA-1"));
		rsp = send(0, "QBP^Q22^QBP_Q21|Q22D|P|2.5\rQPD|IHE PDQ Query|PQ2|@PID.5.1^PAGER\rRCP|I|1^RD\rDSC|PQ2|I");
		assertEquals("AE", get(rsp, "/MSA-1"));
	}

	private static void encounter(String type, String patientClass, String visit) throws Exception {
		Message ack = send(1, "ADT^" + type + "|E" + type + visit + "|P|2.5\rEVN|" + type + "\r" + pid("E" + visit, "VISIT^VERA")
				+ "\rPV1||" + patientClass + "|WARD1||||||||||||||||" + visit + HOSP + "^VN");
		assertEquals(type + patientClass, "AA", get(ack, "/MSA-1"));
	}

	@Test
	public void patientEncounters() throws Exception {
		encounter("A01", "I", "V1");
		assertEquals("VISIT", peer.patient("1.2.3.4|EV1").person.get("family"));
		HL7v3Peer.Encounter v1 = peer.encounters.get("1.2.3.4|V1");
		assertEquals("IMP", v1.encounterClass);
		assertEquals("active", v1.status);
		encounter("A11", "I", "V1");
		assertNull(peer.encounters.get("1.2.3.4|V1"));
		encounter("A01", "I", "V1");
		encounter("A03", "I", "V1");
		assertEquals("completed", peer.encounters.get("1.2.3.4|V1").status);
		encounter("A13", "I", "V1");
		assertEquals("active", peer.encounters.get("1.2.3.4|V1").status);
		encounter("A07", "O", "V1");
		assertEquals("AMB", peer.encounters.get("1.2.3.4|V1").encounterClass);
		encounter("A06", "I", "V1");
		assertEquals("IMP", peer.encounters.get("1.2.3.4|V1").encounterClass);
		encounter("A04", "O", "V2");
		encounter("A03", "O", "V2");
		assertEquals("AMB completed", peer.encounters.get("1.2.3.4|V2").encounterClass + " " + peer.encounters.get("1.2.3.4|V2").status);
		encounter("A04", "E", "V3");
		encounter("A11", "E", "V3");
		assertNull(peer.encounters.get("1.2.3.4|V3"));

		// An A03 with patient class X and a visit number without a type is expected to be refused.
		Message ack = send(1, "ADT^A03|EX|P|2.5\rEVN|A03\r" + pid("EV9", "VISIT^VERA") + "\rPV1||X||||||||||||||||V9" + HOSP);
		assertEquals("AE", get(ack, "/MSA-1"));
	}

	@Test
	public void changeOfAnUnknownEncounterIsRefused() throws Exception {
		// A06 and A07 change the class of a visit; for a visit the peer has never seen, each is
		// expected to get AE and to create no encounter.
		for (String[] change : new String[][] {{"A06", "I"}, {"A07", "O"}}) {
			String visit = "U" + change[0];
			Message ack = send(1, "ADT^" + change[0] + "|E" + visit + "|P|2.5\rEVN|" + change[0] + "\r" + pid("E" + visit, "VISIT^VERA")
					+ "\rPV1||" + change[1] + "|WARD1||||||||||||||||" + visit + HOSP + "^VN");
			assertEquals(change[0], "AE", get(ack, "/MSA-1"));
			assertNull(change[0], peer.encounters.get("1.2.3.4|" + visit));
		}
	}
}

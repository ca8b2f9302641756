/*
 * Runs the patient identifier commands on a parsed ADT^A01 message and checks the text that the
 * two feed mains print to standard output. Each test gets a fresh message from adt(), so what
 * SetPatientIDsOrDomains writes in one test is not seen by another.
 */
package com.melvitro.hl7.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetPV1PatientClass;
import com.lanbelor.hl7.applications.v2v3bridge.command.NormalizeDomain;
import com.lanbelor.hl7.applications.v2v3bridge.command.PatientID;
import com.lanbelor.hl7.applications.v2v3bridge.command.WrongDomainException;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.server.PixV2V3BridgeHL7ServerService;
import com.melvitro.hl7.test.feeds.FD009_A31_Patient_BB_K382;
import com.melvitro.hl7.test.feeds.FD021_A28_Patient_Schmidt_A_K377;
import com.melvitro.log.base.Action;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The patient identifier commands of 015 and 010 on messages, and the feed mains.
 */
public class HL7CommandsTest {

	private static final ArchiveLogMessage LOG = new ArchiveLogMessage(new Action("TEST"), "test");

	/**
	 * PID-3 holds three repetitions: M1 of the OTHER domain, P1 of HOSP and X1 with no domain.
	 * PV1-19 holds V1 of HOSP and V2 with no domain. MSH-3 carries SENDAPP with universal ID
	 * 1.9.9, which normalize() lists as a source domain.
	 */
	private static Message adt() throws Exception {
		return new PipeParser().parse("MSH|^~\\&|SENDAPP^1.9.9^ISO|SENDFAC|RECAPP|RECFAC|20240101120000||ADT^A01^ADT_A01|C1|P|2.5\r"
				+ "EVN|A01\rPID|||M1^^^OTHER&1.1.1&ISO^MR~P1^^^HOSP&1.2.3.4&ISO^PI~X1||DOE^JANE\r"
				+ "PV1||E|||||||||||||||||V1^^^HOSP&1.2.3.4&ISO^VN~V2\r");
	}

	@Test
	public void identifiersOfPIDAndPV1() throws Exception {
		Message in = adt();
		HL7Device device = new PixV2V3BridgeHL7ServerService().getDefaults();
		// The assertions expect P1 first even though it is the second repetition of PID-3, then
		// M1, then X1, which has no domain and so is invalid.
		com.melvitro.hl7.util.PatientID[] ids = new GetPIDPatientIDs(in, device, LOG).execute();
		assertEquals("P1^^^HOSP&1.2.3.4&ISO^PI", ids[0].toHL7String());
		assertEquals("M1", ids[1].getId());
		assertEquals(false, ids[2].isValid());
		assertEquals("V1", new GetPV1IDs(in, device, LOG).execute()[0].getId());

		// Giving X1 a universal ID makes it valid. The set command is expected to write the array
		// back in its order, so PID-3 becomes P1, M1, X1, and X1's universal ID is read at
		// repetition index 2 while M1 sits at index 1.
		ids[2].setDomainUniversalId("1.2.3.4");
		ids[2].setDomainUniversalIdType("ISO");
		assertEquals(Boolean.TRUE, new SetPatientIDsOrDomains(in, ids, device, LOG).execute());
		assertEquals("1.2.3.4", new Terser(in).get("/PID-3(2)-4-2"));
		assertEquals("M1", new Terser(in).get("/PID-3(1)-1"));

		try {
			// With PV1-19 reduced to V9 alone, no visit ID has a domain, and GetPV1IDs is expected
			// to reject the message with an ApplicationException.
			new GetPV1IDs(new PipeParser().parse(in.encode().replace("V1^^^HOSP&1.2.3.4&ISO^VN~V2", "V9")), device, LOG).execute();
			fail("PV1-19 without a domain");
		} catch (ApplicationException e) {
			assertTrue(e.getMessage().contains("no valid Patient ID"));
		}
		assertEquals("E", new GetPV1PatientClass(in, LOG).execute());
		assertEquals("SENDFAC", new GetMSHSendingFacilityForPrinting(in, LOG).execute());
	}

	private static PatientID normalize(Message in, String cx) throws Exception {
		DeviceConfiguration config = new DeviceConfiguration();
		config.setSourceDomains(Arrays.asList("^^^HOSP&1.2.3.4&ISO^PI", "^^^SENDAPP&1.9.9&ISO^PI"));
		PatientID id = new PatientID();
		id.fromHL7String(cx);
		return new NormalizeDomain(in, id, LOG, config).execute();
	}

	@Test
	public void normalizeDomains() throws Exception {
		Message in = adt();
		// An ID with no domain is expected to take the SENDAPP domain named in MSH-3 with an empty
		// type. A namespace alone or a universal ID alone is expected to be completed from the
		// matching source domain.
		assertEquals("X1^^^SENDAPP&1.9.9&ISO^", normalize(in, "X1").toHL7String());
		assertEquals("P1^^^HOSP&1.2.3.4&ISO^PI", normalize(in, "P1^^^HOSP^PI").toHL7String());
		assertEquals("P1^^^HOSP&1.2.3.4&ISO^PI", normalize(in, "P1^^^&1.2.3.4&ISO^PI").toHL7String());
		assertEquals("P1^^^HOSP&1.2.3.4&ISO^PI", normalize(in, "P1^^^HOSP&1.2.3.4&ISO^PI").toHL7String());
		// Each of these is expected to throw: a universal ID with nothing after it, a namespace
		// that no source domain has, and the OTHER domain, which no source domain lists.
		for (String wrong : new String[] {"P1^^^&1.2.3.4", "P1^^^NONE^PI", "P1^^^OTHER&1.1.1&ISO^PI"}) {
			try {
				normalize(in, wrong);
				fail(wrong);
			} catch (WrongDomainException e) {
				// expected
			}
		}
	}

	@Test
	public void feedMainsPrintTheirMessages() throws Exception {
		// Standard output is swapped for a UTF-8 buffer and restored in finally, so a main that
		// throws does not leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			FD021_A28_Patient_Schmidt_A_K377.main(new String[0]);
			FD009_A31_Patient_BB_K382.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("ADT^A28^ADT_A05") && text.contains("Theresiengasse 23^^Wien^^1180^AT^H"));
		assertTrue(text, text.contains("ADT^A31^ADT_A05") && text.contains("<PRPA_IN201302UV02"));
		assertTrue(text, text.contains("extension=\"PATIENT-BB\"") && text.contains("<family>Patient BB</family>"));
	}
}

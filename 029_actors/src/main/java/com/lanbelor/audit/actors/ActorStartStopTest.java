/*
 * Builds Actor Start/Stop audit messages in three ways and checks each resulting XML element: the
 * nine-argument constructor, the eleven-argument constructor and the Builder. Every test runs the
 * same sequence. It constructs the message, prints its XML through AuditLib.toString and writes
 * that text to a file under test/testData/auditGenerated. It then passes the element to
 * TestHelper.checkAgainstGazelle twice: first against the general DICOM message format validator,
 * then against the event-specific Application Entity Start or Stop validator.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.ActorStartStop;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for the Actor Start Stop audit message.
 */
public class ActorStartStopTest {

	
	/**
	 * Runs once before any test method, so AuditLib.init has completed before the first
	 * ActorStartStop is constructed.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		AuditLib.init();
	}

	/**
	 * Test method for the legacy {@link com.lanbelor.audit.dicomsupp95.ActorStartStop} constructor (start event).
	 */
	@Test
	public void testOldConstructor() throws Exception {
        // The leading true is the start case, paired below with the Application Entity Start
        // validator. The two trailing arguments are passed as null.
        ActorStartStop ass = new ActorStartStop(
			true,
			EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
			"auditSourceID",
			"Example Vendor",
			new CodedValueType("PAT_IDENTITY_CONSUMER",null,"IHE Actors","IHE PIX Consumer"),
			new ActiveParticipant("Example PIX Consumer",null,System.getProperty("os.name"),"127.0.0.1","2"),
			new ActiveParticipant(System.getProperty("user.name"),null),
			null,
			null);

        System.out.println(AuditLib.toString(ass.getXML()));
        // The path is relative to the working directory. FileOutputStream creates or truncates the
        // file but throws if test/testData/auditGenerated does not already exist.
        File f = new File("test/testData/auditGenerated/ActorStartStopConstructor.xml");
        // getBytes() encodes with the platform default charset, so non-ASCII values such as the
        // os.name or user.name properties may be written differently on different machines.
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
		// Runs two checks on the same element: the generic message format rules first, then the
		// rules specific to the start event.
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]", ass.getXML());
        TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]", ass.getXML()); 
	}


	/**
	 * Test method for the legacy {@link com.lanbelor.audit.dicomsupp95.ActorStartStop} constructor (stop event).
	 */
	@Test
	public void testOldConstructorStop() throws Exception {
        // Takes the same arguments as testOldConstructor except the leading false, which is why
        // the second check uses the Application Entity Stop validator.
        ActorStartStop ass = new ActorStartStop(
			false,
			EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
			"auditSourceID",
			"Example Vendor",
			new CodedValueType("PAT_IDENTITY_CONSUMER",null,"IHE Actors","IHE PIX Consumer"),
			new ActiveParticipant("Example PIX Consumer",null,System.getProperty("os.name"),"127.0.0.1","2"),
			new ActiveParticipant(System.getProperty("user.name"),null),
			null,
			null);

        System.out.println(AuditLib.toString(ass.getXML()));
        File f = new File("test/testData/auditGenerated/ActorStartStopConstructorStop.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]", ass.getXML());
        TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Stop [DICOM extension compatible]", ass.getXML()); 
	}
	
	
	/**
	 * Test method for the {@link com.lanbelor.audit.dicomsupp95.ActorStartStop} constructor
	 * taking network, user and endpoint details.
	 */
	@Test
	public void testConstructor() throws Exception {
	    // This constructor takes plain strings, the IP address and two booleans instead of the
	    // CodedValueType and ActiveParticipant objects that the legacy form uses.
	    ActorStartStop ass = new ActorStartStop(
	            true,
	            EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
	            "Example PIX Manager",
	            "AuditSourceID",
	            "AuditSourceID",
	            "Example Vendor",
	            "AuditSourceID",
	            System.getProperty("user.name"),
	            null,
	            "127.0.0.1",
	            true 
	            );
		
		System.out.println(AuditLib.toString(ass.getXML()));
		// Uses the same output path as testOldConstructor, so the file holds the XML of whichever
		// of the two tests runs last.
		File f = new File("test/testData/auditGenerated/ActorStartStopConstructor.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]", ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]", ass.getXML()); 
	}
	
	
	/**
	 * Test method for {@link com.lanbelor.audit.dicomsupp95.ActorStartStop.Builder}.
	 */
	@Test
	public void test() throws Exception {
		// The Builder takes the start flag, the outcome and two strings up front. The optional
		// values are chained as setters and only take effect when build() is called.
		ActorStartStop ass = new ActorStartStop.Builder(true,
				EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
                "Audit Recording Stopped",
                "110135")
				.setUserOrProcessStarting(System.getProperty("user.name"))
				.setAuditSourceId("Example Audit Record Repository")
				.setNetworkAccessPoint("localhost", false)
				.build();
		
		System.out.println(AuditLib.toString(ass.getXML()));
		File f = new File("test/testData/auditGenerated/ActorStartStop.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]", ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]", ass.getXML()); 

	}
	
	/**
	 * Test method for {@link com.lanbelor.audit.dicomsupp95.ActorStartStop.Builder}
	 * with only the minimum set of values.
	 */
	@Test
	public void testMinum() throws Exception {
		// Minimum case: only setUserOrProcessStarting is called. Without setAuditSourceId or
		// setNetworkAccessPoint, both validators check whatever build() produces when those values
		// are absent.
		ActorStartStop ass = new ActorStartStop.Builder(true,
				EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				"PIX_MANAGER",
				"PIX_MANAGER")
				.setUserOrProcessStarting(System.getProperty("user.name"))
				.build();
		
		System.out.println(AuditLib.toString(ass.getXML()));
		File f = new File("test/testData/auditGenerated/ActorStartStopMinimum.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]", ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - Application Entity Start [DICOM extension compatible]", ass.getXML()); 

	}
}

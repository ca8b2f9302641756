/*
 * Builds a HAPI v2.5 ADT_A05 message that carries an A31 patient update, creating it by reflection
 * and filling it field by field through Terser paths. getMessage returns the filled message. main
 * prints that message encoded with PipeParser. It then maps the message to an HL7 v3
 * PRPAIN201302UV02 with RecordRevisedMapper and marshals it as XML to standard output with the PIX
 * manager marshaller.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;

public class FD009_A31_Patient_BB_K382 {

	public static Message getMessage() throws Exception{
		Message toSend = null;
		Class rspClass = null;
		// The class name is the HAPI package for version 2.5 plus message.ADT_A05, the structure
		// that MSH-9-3 declares below for an A31 event.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
				
		try {
			// newInstance needs a public no-argument constructor. Any failure here, whether the
			// class is missing or cannot be instantiated, is rethrown as an HL7Exception.
			rspClass = java.lang.Class.forName(qbpClassName);
			toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			// The cause's stack trace is copied so the reported trace points at the reflection
			// failure rather than this throw.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		// Populate the message
		Terser terserOUT = new Terser(toSend);

		// MSH header
		terserOUT.set("/MSH-1", "|");
		terserOUT.set("/MSH-2", "^~\\&");
		// Each hierarchic designator here gets a null namespace ID, its OID in component 2 and ISO
		// as the type in component 3.
		terserOUT.set("/MSH-3-1", null);
		terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.382.2.1.2.1");
		terserOUT.set("/MSH-3-3", "ISO");

		terserOUT.set("/MSH-4-1", null);
		terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.382.2.1.2.1"); // 1.2.40.0.10.1.6.1.1.1.382.2.1.2.1
		terserOUT.set("/MSH-4-3", "ISO");
		
		terserOUT.set("/MSH-5-1", null);
		terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3", "ISO");
		
		terserOUT.set("/MSH-6-1", null);
		terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3", "ISO");
		
		terserOUT.set("/MSH-7", "20070301120646");
		terserOUT.set("/MSH-9-1", "ADT");
		terserOUT.set("/MSH-9-2", "A31");
		terserOUT.set("/MSH-9-3", "ADT_A05");
		terserOUT.set("/MSH-10", "23662913");
		terserOUT.set("/MSH-11", "T");
		terserOUT.set("/MSH-12-1", "2.5");
		
		// MSH-12-2-1 is the first subcomponent of the second component of MSH-12, written after
		// the version ID 2.5.
		terserOUT.set("/MSH-12-2-1", "AT");
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");
		
		// EVN
		terserOUT.set("/EVN-1", "A31");
		terserOUT.set("/EVN-2", "20070301120646");
		terserOUT.set("/EVN-5-1", "MUSTERMANN");
		terserOUT.set("/EVN-5-2", "MUSTERMANN");
		terserOUT.set("/EVN-5-3", "Max");
		terserOUT.set("/EVN-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/EVN-9-3", "ISO");
		terserOUT.set("/EVN-13", "EI");
		
		// PID
		terserOUT.set("/PID-3(0)-1", "PATIENT-BB");
		terserOUT.set("/PID-3(0)-2", "8");
		terserOUT.set("/PID-3(0)-3", "M11");
		terserOUT.set("/PID-3(0)-4-1", null);
		terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.382.2.1.3.1"); // 1.2.40.0.10.1.6.1.1.1.382.2.1.3.1
		terserOUT.set("/PID-3(0)-4-3", "ISO");
		terserOUT.set("/PID-3(0)-5", "PI");

		terserOUT.set("/PID-3(1)-1", "2347230286");
		terserOUT.set("/PID-3(1)-4-1", null);
		terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3", "ISO");
		terserOUT.set("/PID-3(1)-5", "SS");
		
		// Repetition 2 sets its ID number to null but still fills the authority and the type HC.
		terserOUT.set("/PID-3(2)-1", null);
		terserOUT.set("/PID-3(2)-4-1", null);
		terserOUT.set("/PID-3(2)-4-2", "1.2.40.0.10.1.4.1.22");
		terserOUT.set("/PID-3(2)-4-3", "ISO");
		terserOUT.set("/PID-3(2)-5", "HC");
		
		// Two PID-5 repetitions carry the same name and differ only in the name type code in
		// component 7, L and B.
		terserOUT.set("/PID-5(0)-1", "Patient BB");
		terserOUT.set("/PID-5(0)-2", "Hans");
		terserOUT.set("/PID-5(0)-7", "L");
		terserOUT.set("/PID-5(1)-1", "Patient BB");
		terserOUT.set("/PID-5(1)-2", "Hans");
		terserOUT.set("/PID-5(1)-7", "B");
		terserOUT.set("/PID-7", "19860223");
		terserOUT.set("/PID-8", "M");
		terserOUT.set("/PID-11-1", "Biebergasse 1");
		terserOUT.set("/PID-11-3", "Wien");
		terserOUT.set("/PID-11-5", "1010");
		terserOUT.set("/PID-11-6", "AT");
		terserOUT.set("/PID-11-7", "H");
		terserOUT.set("/PID-16-1", "5");
		terserOUT.set("/PID-16-2", "gesch.");
		terserOUT.set("/PID-16-3", "HL70002");
		terserOUT.set("/PID-26-1", "AT");
		terserOUT.set("/PID-26-3", "HL70171");
		terserOUT.set("/PID-33", "20070301120557");
		
		// PV1
		terserOUT.set("/PV1-2", "N");
		// Most PV1 entries fill only an OID and ISO type deep inside a composite, such as
		// component 11 of PV1-3.
		terserOUT.set("/PV1-3-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-3-11-3", "ISO");
		terserOUT.set("/PV1-6-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-6-11-3", "ISO");
		terserOUT.set("/PV1-17-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-17-9-3", "ISO");
		terserOUT.set("/PV1-17-10", "L");
		terserOUT.set("/PV1-19-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-19-4-3", "ISO");
		terserOUT.set("/PV1-19-5", "VN");
		terserOUT.set("/PV1-50-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-50-4-3", "ISO");
		terserOUT.set("/PV1-50-5", "MR");
		terserOUT.set("/PV1-51", "V");
		
		return toSend;
	}

		

	
	/**
	 * Exceptions are only printed, so main returns normally even when building, mapping or
	 * marshalling fails.
	 */
	public static void main(String args[]) {
		try {
			Message out = getMessage();
		
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
			System.out.println();
			
			// The cast throws ClassCastException if the mapper returns another type; the catch
			// below prints it.
			PRPAIN201302UV02 v3msg = (PRPAIN201302UV02) new RecordRevisedMapper().map_v2v3(out);
            MarshallerProvider.getPixManagerMarshaller().marshal(v3msg, System.out);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

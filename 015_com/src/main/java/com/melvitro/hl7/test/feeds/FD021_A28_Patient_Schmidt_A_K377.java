/*
 * Builds a HAPI v2.5 ADT_A05 message for an A28 add-person event and fills its MSH, EVN, PID and
 * PV1 segments with Terser path assignments. The message instance comes from reflection on the
 * version package name. main encodes the result with PipeParser and prints it. No further mapping
 * follows.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

public class FD021_A28_Patient_Schmidt_A_K377 {

	public static Message getMessage() throws Exception{
		Message toSend = null;
		Class rspClass = null;
		// A28 also uses the ADT_A05 structure, matching the value set in MSH-9-3.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
				
		try {
			rspClass = java.lang.Class.forName(qbpClassName);
			// Instantiation failures of any kind are wrapped in an HL7Exception that keeps the
			// original exception as cause.
			toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			// Copying the cause's trace makes the report show where reflection failed.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		// Populate the message
		Terser terserOUT = new Terser(toSend);

		// MSH header
		terserOUT.set("/MSH-1", "|");
		terserOUT.set("/MSH-2", "^~\\&");
		// The namespace ID is set to null; the sender is identified only by the OID in component 2
		// with type ISO.
		terserOUT.set("/MSH-3-1", null);
		terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1"); // 1.2.40.0.10.1.6.1.1.1.377.1.1.2.1
		terserOUT.set("/MSH-3-3", "ISO");

		terserOUT.set("/MSH-4-1", null);
		terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1");
		terserOUT.set("/MSH-4-3", "ISO");
		
		terserOUT.set("/MSH-5-1", null);
		terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3", "ISO");
		
		terserOUT.set("/MSH-6-1", null);
		terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3", "ISO");
		
		terserOUT.set("/MSH-7", "20070301115246");
		terserOUT.set("/MSH-9-1", "ADT");
		// MSH-9-2 and EVN-1 both carry A28, and they have to match the event this message stands
		// for.
		terserOUT.set("/MSH-9-2", "A28");
		terserOUT.set("/MSH-9-3", "ADT_A05");
		// MSH-10 holds a fixed control ID, so every run produces the same value.
		terserOUT.set("/MSH-10", "23662885");
		terserOUT.set("/MSH-11", "T");
		terserOUT.set("/MSH-12-1", "2.5");
		
		terserOUT.set("/MSH-12-2-1", "AT");
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");
		
		// EVN
		terserOUT.set("/EVN-1", "A28");
		terserOUT.set("/EVN-2", "20070301115246");
		terserOUT.set("/EVN-5-1", "MUSTERMANN");
		terserOUT.set("/EVN-5-2", "MUSTERMANN");
		terserOUT.set("/EVN-5-3", "Max");
		terserOUT.set("/EVN-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/EVN-9-3", "ISO");
		terserOUT.set("/EVN-13", "EI");
		
		// PID
		terserOUT.set("/PID-3(0)-1", "PATIENT-Schmidt-A");
		terserOUT.set("/PID-3(0)-2", "1");
		terserOUT.set("/PID-3(0)-3", "M11");
		terserOUT.set("/PID-3(0)-4-1", null);
		terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1"); // 1.2.40.0.10.1.6.1.1.1.377.1.1.3.1
		terserOUT.set("/PID-3(0)-4-3", "ISO");
		terserOUT.set("/PID-3(0)-5", "PI");
		terserOUT.set("/PID-3(1)-1", "000000001");
		terserOUT.set("/PID-3(1)-4-1", null);
		terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3", "ISO");
		terserOUT.set("/PID-3(1)-5", "SS");
		// PID-5 repeats the same name twice, with name types L and B in component 7.
		terserOUT.set("/PID-5(0)-1", "Schmidt");
		terserOUT.set("/PID-5(0)-2", "Hansl");
		terserOUT.set("/PID-5(0)-7", "L");
		terserOUT.set("/PID-5(1)-1", "Schmidt");
		terserOUT.set("/PID-5(1)-2", "Hansl");
		terserOUT.set("/PID-5(1)-7", "B");
		terserOUT.set("/PID-7", "19800101");
		terserOUT.set("/PID-8", "M");
		terserOUT.set("/PID-11-1", "Theresiengasse 23");
		terserOUT.set("/PID-11-3", "Wien");
		terserOUT.set("/PID-11-5", "1180");
		terserOUT.set("/PID-11-6", "AT");
		terserOUT.set("/PID-11-7", "H");
		terserOUT.set("/PID-16-1", "5");
		terserOUT.set("/PID-16-2", "gesch.");
		terserOUT.set("/PID-16-3", "HL70002");
		terserOUT.set("/PID-26-1", "AT");
		terserOUT.set("/PID-26-3", "HL70171");
		terserOUT.set("/PID-33", "20010101");
		
		// PV1
		terserOUT.set("/PV1-2", "N");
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
	 * Failures during building or encoding are only printed, so main always returns normally.
	 */
	public static void main(String args[]) {
		try {
			Message out = getMessage();
		
			// Pipe encoding writes segments separated by \r, so the console may show them
			// overwriting one another on one line.
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

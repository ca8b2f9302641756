/*
 * Builds an Audit Log Used message with the Builder from the outcome and an Audit Record
 * Repository participant, then sets the audit source id, source type, source id code and log URI.
 * It asserts the message was built, writes its XML under test/testData/auditGenerated, and
 * validates it against the general format validator and the Audit Log Used validator.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.security.AuditLogUsed;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class TestAuditLogUsed {
	
	@Test
	public final void test() throws Exception {
		
		AuditLogUsed audit = 
				new AuditLogUsed.Builder(
						EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
						new ActiveParticipant(
								"Example Audit Record Repository",
								"ARR"))
				.setAuditSourceID("Example Audit Record Repository")
				.setAuditSourceType("4").setSourceIdCode("4")
				.setAuditLogUri("localhost:6514")
				.build();
				
			// Fails here rather than with a NullPointerException at getXML if build() returns
			// null.
			Assert.assertNotNull(audit);

		Element el = audit.getXML();
		
		// Dump to file, just as example

		System.out.println(AuditLib.toString(el));			
		// The relative path needs the auditGenerated directory to exist beforehand, or
		// FileOutputStream throws.
		File f = new File("test/testData/auditGenerated/AuditLogUsed.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
			
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]", el);
		TestHelper.checkAgainstGazelle("IHE - DICOM - Audit Log Used [DICOM extension compatible]", el);
		
	}

}

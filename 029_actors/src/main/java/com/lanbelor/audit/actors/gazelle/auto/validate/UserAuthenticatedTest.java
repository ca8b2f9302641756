/*
 * Builds User Authenticated audit messages and validates each against the matching ITI-2 Gazelle
 * validator. The third Builder argument selects the variant: false is paired with the Logout
 * validator and true with the Login validator. All three tests share the same system participant,
 * audit source id and type, human requestor and source id code. They differ only in that flag and
 * in whether an XUA role is added. Each test writes its XML to its own file under
 * test/testData/auditGenerated before validating. Only the event-specific validator is called
 * here, not the general message format one.
 */
package com.lanbelor.audit.actors.gazelle.auto.validate;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.actors.TestHelper;
import com.lanbelor.audit.dicomsupp95.security.UserAuthenticatedAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class UserAuthenticatedTest {

    @Test
    public void testLogoutWithoutXUARoles() throws Exception {
        // Passing false as the third argument makes this the logout variant, checked below against
        // the Logout validator.
        UserAuthenticatedAudit audit = new UserAuthenticatedAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
                new ActiveParticipant("HL7SourceID", "HL7SourceName", "altId", "127.0.0.1", "2"),
                false)
                .setAuditSourceID("TestAuditSourceID").setAuditSourceType("testAuditSourceType")
                .setHumanRequestor(
                        new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2"))
                .setSourceIdCode("sourceIDCode").build();

        // Fails here rather than with a NullPointerException at getXML if build() returns null.
        Assert.assertNotNull(audit);

        Element el = audit.getXML();

        // Dump to file, just as example

        System.out.println(AuditLib.toString(el));
        File f = new File("test/testData/auditGenerated/UserAuthenticatedLogoutNoXuaRoles.xml");
        // getBytes() uses the platform default charset, so non-ASCII content would be encoded per
        // machine.
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();

        // Test XML
		TestHelper.checkAgainstGazelle("IHE - ITI-2 User Authentication Logout" + " [DICOM extension compatible]",
                el);
    }

    @Test
    public void testWithoutXUARoles() throws Exception {
        // Uses the same inputs as the logout test with the flag set to true, producing the login
        // message that the Login validator checks.
        UserAuthenticatedAudit audit = new UserAuthenticatedAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
                new ActiveParticipant("HL7SourceID", "HL7SourceName", "altId", "127.0.0.1", "2"),
                true)
                .setAuditSourceID("TestAuditSourceID").setAuditSourceType("testAuditSourceType")
                .setHumanRequestor(
                        new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2"))
                .setSourceIdCode("sourceIDCode").build();

        Assert.assertNotNull(audit);

        Element el = audit.getXML();

        // Dump to file, just as example

        System.out.println(AuditLib.toString(el));
        File f = new File("test/testData/auditGenerated/UserAuthenticatedLoginNoXuaRoles.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();

        // Test XML
		TestHelper.checkAgainstGazelle("IHE - ITI-2 User Authentication Login" + " [DICOM extension compatible]",
                el);
    }

    @Test
    public void testWithXUARoles() throws Exception {
        // Adds one XUA role to the login case via setXuaRole, given as a code, a coding system
        // name and a display name. This runs the Login validator on a message that carries a role.
        UserAuthenticatedAudit audit = new UserAuthenticatedAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
                new ActiveParticipant("HL7SourceID", "HL7SourceName", "altId", "127.0.0.1", "2"),
                true)
                .setAuditSourceID("TestAuditSourceID").setAuditSourceType("testAuditSourceType")
                .setHumanRequestor(
                        new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2"))
                .setSourceIdCode("sourceIDCode")
                .setXuaRole("112211220", "SNOMED", "Medical Doctor")
                .build();

        Assert.assertNotNull(audit);

        Element el = audit.getXML();

        // Dump to file, just as example

        System.out.println(AuditLib.toString(el));
        // Uses a separate file name, so this output does not overwrite the login file written
        // without roles.
        File f = new File("test/testData/auditGenerated/UserAuthenticatedLoginXuaRoles.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();

        // Test XML
		TestHelper.checkAgainstGazelle("IHE - ITI-2 User Authentication Login" + " [DICOM extension compatible]",
                el);
    }

}

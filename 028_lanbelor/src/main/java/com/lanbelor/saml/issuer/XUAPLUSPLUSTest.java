/*
 * JUnit test that bootstraps OpenSAML and issues an assertion with XUA_PLUSPLUS_TokenIssuer. It
 * writes the assertion unindented to a temporary file, then parses the element back into an
 * Assertion and prints its purpose of use.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Element;

public class XUAPLUSPLUSTest {

  @Test
  public void testIssue() throws ConfigurationException, GeneralSAMLException,
      IOException {
    // OpenSAML must be bootstrapped before the issuer builds any SAML objects.
    DefaultBootstrap.bootstrap();
    ArchiveLogMessage l = new ArchiveLogMessage(new Action("Kim"), "Kim",
        "KIM");
    XUA_PLUSPLUS_TokenIssuer i = new XUA_PLUSPLUS_TokenIssuer(l);
    Element assertion = i.issue("subject", "Kimberly", "staff", "Demo Clinic",
        "urn:oid:1.2.3", "TREATMENT", "urn:oid:1.2.3", "1.2.3.4", "kim^^^");
    
    // Output goes to a temporary file so the test runs on any machine.
    File out = File.createTempFile("samlOutput", ".txt");
    FileOutputStream fos = new FileOutputStream(out);
    OutputFormat os = new OutputFormat();
    os.setIndenting(false);
    try {
      // Closing in finally releases the temporary file's stream even if serialization throws.
      new XmlSerializer().serialize(assertion,fos, os);
    } finally {
      fos.close();
    }
    
    System.out.println(SAML2Utils.getPurposeOfUse((Assertion)SAML2Utils.fromElement(assertion)));
  }

}

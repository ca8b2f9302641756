/*
 * Builds a signed SAML 2.0 assertion with an XSPA attribute statement. The constructor requires a
 * non-null logger. issue then null-checks its inputs and assembles the assertion from
 * XUASignedTokenIssuer factory methods. DefaultSAMLSigner signs it, and the signed DOM element is
 * stored in the instance. getSignedElement works only after a successful issue, and each later
 * issue replaces the stored element.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public class XSPASignedTokenIssuer {
  
  /**
   * Handed to the DefaultSAMLSigner created on every issue call.
   */
  private ArchiveLogMessage l;
  /**
   * Stays null until signAndConvert succeeds. If signing fails on a later call, the element from
   * the previous successful call is kept.
   */
  private Element assertionElement;
  
  /**
   * The parameter is typed Object but cast to ArchiveLogMessage. A non-null object of another type
   * fails with ClassCastException rather than GeneralSAMLException.
   */
  public XSPASignedTokenIssuer(Object log) throws GeneralSAMLException {
    if (log == null) {
      throw new GeneralSAMLException("No logger was passed");
    }

    this.l = (ArchiveLogMessage) log;

  }

  public Element getSignedElement() {
    if (assertionElement == null) {
      throw new IllegalStateException("You must call issue() before");
    }
    return assertionElement;
  }
  
  /**
   * Builds a signed SAML 2.0 assertion carrying XSPA attributes; the signed
   * DOM element is available afterwards through getSignedElement().
   */
  public Assertion issue(String stringIssuer, String stringSubject,
      int minutes_validity, String[] audienceRestrictions, String xspaSubject,
      String xspaRole, String xspaOrganization, String xspaOrganizationID, 
      String purpose_of_use, X509Certificate cert, PrivateKey key)
      throws GeneralSAMLException {
    
    // Every reference argument except audienceRestrictions is null-checked, and the first missing
    // one decides the message. minutes_validity is not checked: 0 makes the validity window empty,
    // and a negative value puts its end before its start.
    if (stringIssuer == null) {
      throw new GeneralSAMLException("No issuer was passed");
    }
    if (stringSubject == null) {
      throw new GeneralSAMLException("No subject was passed");
    }
    if (xspaSubject == null) {
      throw new GeneralSAMLException("No XSPA Subject was passed");
    }
    if (xspaRole == null) {
      throw new GeneralSAMLException("No XSPA Role was passed");
    }
    if (xspaOrganization == null) {
      throw new GeneralSAMLException("No XSPA Organization was passed");
    }
    if (xspaOrganizationID == null) {
      throw new GeneralSAMLException("No XSPA Organization ID was passed");
    }
    if (purpose_of_use == null) {
      throw new GeneralSAMLException("No purpose of use was passed");
    }
    if (cert == null) {
      throw new GeneralSAMLException("No certificate was passed");
    }

    if (key == null) {
      throw new GeneralSAMLException("No private key was passed");
    }
    
    // Created with a null log and used only for its create methods that build the OpenSAML parts.
    XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(null);
    Assertion assertion = issuer.createAssertion();

    assertion.setVersion(SAMLVersion.VERSION_20);

    // One instant feeds IssueInstant, the start of Conditions, the AuthnInstant and the session
    // end, so they agree. For example, issuing at 10:00 with minutes_validity 30 gives
    // NotOnOrAfter and SessionNotOnOrAfter of 10:30.
    DateTime issueInstant = new DateTime();
    assertion.setIssueInstant(issueInstant);

    UUID uuid = UUID.randomUUID();
    // SAML IDs are XML NCNames and cannot start with a digit, which a UUID string may. The
    // underscore prefix makes every generated ID valid.
    String sUuid = "_" + uuid.toString();
    assertion.setID(sUuid);

    Issuer issuerObject = issuer.createIssuer(stringIssuer, null);
    assertion.setIssuer(issuerObject);

    NameID nameIdObject = issuer.createNameID(stringSubject, null);
    // The subject NameID is marked as an email address; stringSubject is not checked against that
    // form.
    nameIdObject.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
    Subject subject = issuer.createSubjectObject();
    subject.setNameID(nameIdObject);

    SubjectConfirmation subjectConfirmation = issuer
        .createSubjectConfirmationObject();
    // A bearer confirmation is added without any SubjectConfirmationData.
    subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
    subject.getSubjectConfirmations().add(subjectConfirmation);
    assertion.setSubject(subject);

    Conditions conditions = issuer.createCondition(issueInstant, issueInstant
        .plusMinutes(minutes_validity), audienceRestrictions);
    assertion.setConditions(conditions);
    
    AuthnStatement authnStmt = issuer.createAuthnStatement(
        issueInstant, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
    authnStmt.setSessionNotOnOrAfter(issueInstant.plusMinutes(minutes_validity));
    assertion.getAuthnStatements().add(authnStmt);
    
    AttributeStatement as = issuer.createXspa(xspaSubject, xspaRole,
        xspaOrganization, xspaOrganizationID, purpose_of_use);
    assertion.getAttributeStatements().add(as);

    DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
    KeyInfo ki = signer.generateKeyInfo(cert);
    Signature signature = signer.generateSignature(ki, cert, key);
    // The Signature is attached before signAndConvert, because OpenSAML marshals the signature
    // element as part of the assertion and signs it afterwards.
    assertion.setSignature(signature);

    try {
      assertionElement = signer.signAndConvert(assertion, signature);
    } catch (SignatureException e) {
      // The checked SignatureException is wrapped so callers handle only GeneralSAMLException.
      throw new GeneralSAMLException(e);
    }
    
    return assertion;
    
  }

}

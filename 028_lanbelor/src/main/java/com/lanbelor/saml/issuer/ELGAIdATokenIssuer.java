/*
 * Extends the identity assertion issued by the parent class with an ELGA OID issuing-authority
 * attribute and signs it again. issue first calls the inherited nine-argument issue and parses the
 * returned element back into an Assertion. It then appends the attribute to the first attribute
 * statement and signs with the configured issuer certificate and key, using RSA-SHA256 and a
 * SHA-256 reference digest.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;

import org.apache.log4j.Logger;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public class ELGAIdATokenIssuer extends XUA_PLUSPLUS_TokenIssuer {

    private Logger l = Logger.getLogger(ELGAIdATokenIssuer.class);

    /**
     * The argument goes to the superclass, while the signer below receives the log4j field l
     * instead.
     */
    public ELGAIdATokenIssuer(Object l) throws GeneralSAMLException {
        super(l);

    }

    public Element issue(String subject, String xspaSubject, String xspaRole, String xspaOrganization, String xspaOrganizationID, String purpose_of_use, String policy, String bppcid, String patid, String oidAssigningAuthority) throws GeneralSAMLException {

        Element ida = issue(subject, xspaSubject, xspaRole, xspaOrganization, xspaOrganizationID, purpose_of_use, policy, bppcid, patid);
        // The inherited issue returns a DOM element, so it is turned back into an Assertion before
        // the attribute can be added.
        Assertion idaAssertion = (Assertion) SAML2Utils.fromElement(ida);
        //Add ELGA OID Issuing Authority
        AttributeBuilder ab = (AttributeBuilder) tokenIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        XSStringBuilder xssb = (XSStringBuilder) tokenIssuer.bf.getBuilder(XSString.TYPE_NAME);
        XSString oidAAstring = (XSString) xssb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        oidAAstring.setValue(oidAssigningAuthority);
        Attribute oidAA = tokenIssuer.createAttribute(ab, "ELGA OID Issuing Authority", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:elga:bes:2013:OIDIssuingAuthority", new XSString[]{oidAAstring});
        ((AttributeStatement) idaAssertion.getAttributeStatements().get(0)).getAttributes().add(oidAA);
        //Set the digest that we want
        BasicSecurityConfiguration config = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
        // This changes the global OpenSAML security configuration, so the SHA-256 reference digest
        // applies to every later signature in the process, not only this one.
        config.setSignatureReferenceDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
        Element assertionElement = null;
        DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
        KeyInfo ki = signer.generateKeyInfo(conf.getIssuer_certificate());
        Signature signature = signer.generateSignature(ki, conf.getIssuer_certificate(), conf.getIssuer_signing_key(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        idaAssertion.setSignature(signature);
        try {
            // A SignatureException is wrapped so callers only have to handle GeneralSAMLException.
            assertionElement = signer.signAndConvert(idaAssertion, signature);
        } catch (SignatureException e) {
            throw new GeneralSAMLException(e);
        }
        return assertionElement;
    }
}

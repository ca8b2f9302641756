/*
 * Issues a signed identity assertion with XSPA attributes, a mapped subject role and a configured
 * purpose of use, then adds an ELGA OID issuing-authority attribute and signs the result again.
 * The ten-string issue creates a XUASignedTokenIssuer and passes it to the other overload, which
 * builds and signs the base assertion. The outer issue then parses that element back into an
 * Assertion and re-signs it after appending the attribute. Settings come from the
 * ServerXUAConfiguration and XUAPLUSPLUSConf singletons captured in the constructor. The role
 * mapping element is read once there and handed out through a synchronized getter.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.PoUObject;
import com.lanbelor.saml.utils.RoleObject;
import com.lanbelor.saml.utils.SNOMED_POU_Parser;
import com.lanbelor.saml.utils.SNOMED_ROLES_Parser;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;

import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public class ELGAIdATokenIssuer_ONLY_STS {

    private Object l;
    private ServerXUAConfiguration conf;
    /**
     * The role-mapping reference is captured once at construction and read afterwards only through
     * the synchronized getRoleElement.
     */
    private XUAPLUSPLUSConf conf1;
    private Element roleElement;

    public ELGAIdATokenIssuer_ONLY_STS(Object l) throws GeneralSAMLException {
        this.l = l;
        conf = ServerXUAConfiguration.getInstance();
        conf1 = XUAPLUSPLUSConf.getInstance();
        roleElement = conf1.getRoleElement();
    }

    public Element issue(String subject, String xspaSubject, String xspaRole, String xspaOrganization, String xspaOrganizationID, String purpose_of_use, String policy, String bppcid, String patid, String oidAssigningAuthority) throws GeneralSAMLException {
        // The global builder factory builds the ELGA attribute, while the inner overload builds
        // its elements through i.bf.
        XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
        XUASignedTokenIssuer i = new XUASignedTokenIssuer(l);
        // Dispatches to the overload that takes a XUASignedTokenIssuer, which returns the already
        // signed base assertion.
        Element ida = issue(subject, xspaSubject, xspaRole, xspaOrganization, xspaOrganizationID, purpose_of_use, policy, bppcid, patid, i);
        Assertion idaAssertion = (Assertion) SAML2Utils.fromElement(ida);
        //Add ELGA OID Issuing Authority
        AttributeBuilder ab = (AttributeBuilder) bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        XSStringBuilder xssb = (XSStringBuilder) bf.getBuilder(XSString.TYPE_NAME);
        XSString oidAAstring = (XSString) xssb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        oidAAstring.setValue(oidAssigningAuthority);
        Attribute oidAA = i.createAttribute(ab, "ELGA OID Issuing Authority", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:elga:bes:2013:OIDIssuingAuthority", new XSString[]{oidAAstring});
        ((AttributeStatement) idaAssertion.getAttributeStatements().get(0)).getAttributes().add(oidAA);
        //Set the digest that we want
        BasicSecurityConfiguration config = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
        // This mutates the process-wide OpenSAML security configuration, so the SHA-256 digest
        // also governs later signatures, including the inner overload's on the next call.
        config.setSignatureReferenceDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
        Element assertionElement = null;
        DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
        KeyInfo ki = signer.generateKeyInfo(conf.getIssuer_certificate());
        // The outer signature names RSA-SHA256 explicitly, whereas the inner overload calls
        // generateSignature without an algorithm.
        Signature signature = signer.generateSignature(ki, conf.getIssuer_certificate(), conf.getIssuer_signing_key(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        idaAssertion.setSignature(signature);
        try {
            assertionElement = signer.signAndConvert(idaAssertion, signature);
        } catch (SignatureException e) {
            throw new GeneralSAMLException(e);
        }
        return assertionElement;
    }

    /**
     * Issuer URI, lifetime and default audience come from configuration. Role and purpose of use
     * are passed to createXspa as null and are added further down as HL7-coded attributes instead.
     */
    public Element issue(String subject, String xspaSubject, String xspaRole, String xspaOrganization, String xspaOrganizationID, String purpose_of_use, String policy, String bppcid, String patid, XUASignedTokenIssuer i) throws GeneralSAMLException {
        Assertion assertion = i.createAssertion();

        //Setting ID
        UUID uuid = UUID.randomUUID();
        // The underscore prefix keeps the ID an XML NCName even when the UUID starts with a digit.
        assertion.setID("_" + uuid.toString());

        //Setting the Issuer
        assertion.setIssuer(i.createIssuer(conf.getIssue_uri(), null));

        //Setting the Subject Information
        assertion.setSubject(i.createSubject(subject, null));

        //Setting Conditions & AudienceRestrictions
        DateTime dtNow = new DateTime();
        assertion.setIssueInstant(dtNow);
        // The issue instant, the authentication instant and the start of validity all share dtNow;
        // for example, a configured lifetime of 5 gives a window from dtNow to dtNow plus 5
        // minutes.
        DateTime validityDate = dtNow.plusMinutes(conf.getAssertion_lifetime());
        assertion.setConditions(i.createCondition(dtNow, validityDate, new String[]{conf.getDef_audience()}));

        assertion.getAuthnStatements().add(i.createAuthnStatement(dtNow));
        //Creating ATTRIBUTESTATEMENTS
        AttributeStatement as = i.createXspa(xspaSubject, null, xspaOrganization, xspaOrganizationID, null);
        //Setting Subject Role information
        XSAnyBuilder xsab = (XSAnyBuilder) i.bf.getBuilder(XSAny.TYPE_NAME);
        SNOMED_ROLES_Parser p;
        // roleElement is read under the instance lock, but the parser itself is built fresh for
        // each call.
        synchronized (this) {
            p = new SNOMED_ROLES_Parser(getRoleElement());
        }
        RoleObject roleObject = p.getObjectForRole(xspaRole);
        // An unknown role stops issuing with GeneralSAMLException before anything is signed.
        if (roleObject == null) {
            throw new GeneralSAMLException("XUA++: Unable to find role named: " + xspaRole + " in role mapping file");
        }
        XSAny role = xsab.buildObject("urn:hl7-org:v3", "Role", null);
        //Role
        role.getUnknownAttributes().put(new QName("code"), roleObject.code);
        role.getUnknownAttributes().put(new QName("codeSystem"), roleObject.codeSystem);
        role.getUnknownAttributes().put(new QName("codeSystemName"), roleObject.codeSystemName);
        role.getUnknownAttributes().put(new QName("displayName"), roleObject.displayName);
        XSAny roleAttributeValue = (XSAny) xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
        roleAttributeValue.getUnknownXMLObjects().add(role);
        Attribute subjRole = (Attribute) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
        subjRole.setName("urn:oasis:names:tc:xacml:2.0:subject:role");
        subjRole.getAttributeValues().add(roleAttributeValue);
        as.getAttributes().add(subjRole);

        //Setting POU information
        //Figure out which purpose of use code and name to contribute
        SNOMED_POU_Parser p1 = new SNOMED_POU_Parser(conf1.getPurposeOfUseElement());
        // The purpose of use is taken from the configured string, not from the purpose_of_use
        // argument.
        PoUObject pouObject = p1.getObjectForPoU(conf1.getPurposeOfUseString());
        if (pouObject == null) {
            throw new GeneralSAMLException("XUA++: Unable to find purpose of use named: " + conf1.getPurposeOfUseString() + " in purpose of use mapping file");
        }
        XSAny role1 = null;
        // The legacy flag changes only the HL7 element name to PurposeForUse; the attribute name
        // and the codes stay the same.
        if (conf1.getOldPurposeOfUseNHIN2011()) {
            role1 = xsab.buildObject("urn:hl7-org:v3", "PurposeForUse", null);
        } else {
            role1 = xsab.buildObject("urn:hl7-org:v3", "PurposeOfUse", null);
        }
        role1.getUnknownAttributes().put(new QName("code"), pouObject.code);
        role1.getUnknownAttributes().put(new QName("codeSystem"), pouObject.codeSystem);
        role1.getUnknownAttributes().put(new QName("codeSystemName"), pouObject.codeSystemName);
        role1.getUnknownAttributes().put(new QName("displayName"), pouObject.displayName);
        XSAny roleAttributeValue1 = (XSAny) xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
        roleAttributeValue1.getUnknownXMLObjects().add(role1);
        Attribute subjRole1 = (Attribute) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
        subjRole1.setName("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse");
        subjRole1.getAttributeValues().add(roleAttributeValue1);
        as.getAttributes().add(subjRole1);

        // The statement is attached after both coded attributes are added and before signing, so
        // the signature covers them.
        assertion.getAttributeStatements().add(as);
        //Sign the resulting assertion.
        Element assertionElement = null;
        DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
        KeyInfo ki = signer.generateKeyInfo(conf.getIssuer_certificate());
        //This is signing it with the IdP key
        Signature signature = signer.generateSignature(ki, conf.getIssuer_certificate(), conf.getIssuer_signing_key());
        assertion.setSignature(signature);
        try {
            // The SignatureException is wrapped so callers only have to handle
            // GeneralSAMLException.
            assertionElement = signer.signAndConvert(assertion, signature);
        } catch (SignatureException e) {
            throw new GeneralSAMLException(e);
        }

        return assertionElement;

    }

    /**
     * Locks on the instance, the same monitor the caller already holds in its synchronized block,
     * so re-entry is immediate.
     */
    private synchronized Element getRoleElement() {
        return roleElement;
    }

}

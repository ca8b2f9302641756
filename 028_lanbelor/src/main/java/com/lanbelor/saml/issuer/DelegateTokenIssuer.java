/*
 * Builds and signs a SAML 2.0 assertion whose conditions carry a delegation restriction that names
 * a second party. issue gets the assertion skeleton and helper elements from a
 * XUASignedTokenIssuer, then adds an AuthnStatement, a subject built from the given certificate,
 * the issuer, and conditions that hold the Delegate. It then adds an XSPA attribute statement,
 * which can be extended with XUA++ role and purpose-of-use attributes, a patient id and a contact
 * date. DefaultSAMLSigner signs the assertion last. The signed DOM element is kept in a field for
 * getAssertionElement, and the OpenSAML Assertion object is returned.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.PoUObject;
import com.lanbelor.saml.utils.RoleObject;
import com.lanbelor.saml.utils.SNOMED_POU_Parser;
import com.lanbelor.saml.utils.SNOMED_ROLES_Parser;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.samlext.saml2delrestrict.Delegate;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.samlext.saml2delrestrict.impl.DelegateBuilder;
import org.opensaml.samlext.saml2delrestrict.impl.DelegationRestrictionTypeBuilder;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSDateTime;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSDateTimeBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public class DelegateTokenIssuer {

    /**
     * Passed to every XUASignedTokenIssuer and DefaultSAMLSigner that issue creates; the
     * constructor guarantees it is non-null.
     */
    private ArchiveLogMessage l;

    /**
     * Holds the signed DOM form produced by signAndConvert; it is null until issue completes and
     * is replaced by each successful call.
     */
    private Element assertionElement;

    /**
     * Rejects null with GeneralSAMLException, so issue never builds its collaborators without this
     * argument.
     */
    public DelegateTokenIssuer(ArchiveLogMessage l) throws GeneralSAMLException {
        if (l == null) {
            throw new GeneralSAMLException("No logger passed");
        }
        this.l = l;

    }

    /**
     * Returns null before any issue call succeeds; afterwards it returns the element from the most
     * recent one.
     */
    public Element getAssertionElement() {
        return assertionElement;
    }

    /* Issues a delegated HOK token, signed with the given signing certificate and key
     */

    public Assertion issue(int validity, String authnCtx, String delegate_nameIdFormat, String xspa_subject_id, String stringSubject, X509Certificate hok_cert, String issuerString, String[] audienceRestrictions, String xspaRole, String xspaOrganization, String xspaOrganizationID, String purpose_of_use, X509Certificate signing_cert, PrivateKey signing_key, DateTime lastPatientContactInfo, String patId) throws GeneralSAMLException, SignatureException {
        XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(l);
        DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
        // A fresh issuer and signer are made for each call; the issuer's builder factory bf then
        // serves every extra element built below.
        Assertion ass = issuer.createAssertion();
        UUID uuid = UUID.randomUUID();
        // The leading underscore keeps the ID a valid XML NCName, since a UUID string may begin
        // with a digit.
        ass.setID("_" + uuid.toString());
        //save dt in variable and use plusMinutes for the validity
        DateTime now = new DateTime();
        // One timestamp feeds the issue instant, the authentication instant, the delegation
        // instant and the start of the validity window, so they agree; for example, validity 30
        // gives a window from now to now plus 30 minutes.
        DateTime dtValidity = now.plusMinutes(validity);

        ass.setIssueInstant(now);

        //Create AuthNStatement:
        AuthnStatement authnStmt = issuer.createAuthnStatement(now, authnCtx);
        ass.getAuthnStatements().add(authnStmt);

        // Builder for del:Delegate
        issuer.bf.registerBuilder(Delegate.DEFAULT_ELEMENT_NAME, new DelegateBuilder());
        // Registering the DelegateBuilder right before getBuilder makes the lookup return it, so
        // the cast holds.
        DelegateBuilder del_builder = (DelegateBuilder) issuer.bf.getBuilder(Delegate.DEFAULT_ELEMENT_NAME);
        Delegate delegate = del_builder.buildObject();

        delegate.setDelegationInstant(now);
        NameIDBuilder nid_builder2 = (NameIDBuilder) issuer.bf.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
        NameID delegate_nid = nid_builder2.buildObject();
        delegate_nid.setFormat(delegate_nameIdFormat);
        // The delegate is identified by the XSPA subject id, the same value later passed to
        // createXspa, in the NameID format the caller chooses.
        delegate_nid.setValue(xspa_subject_id);
        delegate.setNameID(delegate_nid);
        // The delegate's confirmation method is fixed to sender-vouches, whatever certificate the
        // assertion subject uses.
        delegate.setConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:sender-vouches");

        // Builder for del:DelegationRestrictionType
        issuer.bf.registerBuilder(DelegationRestrictionType.DEFAULT_ELEMENT_NAME, new DelegationRestrictionTypeBuilder());
        DelegationRestrictionTypeBuilder drtb = (DelegationRestrictionTypeBuilder) issuer.bf.getBuilder(DelegationRestrictionType.DEFAULT_ELEMENT_NAME);
        DelegationRestrictionType drt = drtb.buildObject();
        // The restriction holds this single delegate and can only be attached once createCondition
        // has built the conditions further down.
        drt.getDelegates().add(delegate);

        // The assertion subject comes from stringSubject and hok_cert, not from the delegate's id;
        // the second argument is passed as null.
        Subject subject = issuer.createSubject(stringSubject, null, hok_cert);
        ass.setSubject(subject);

        //This is the entity that is performing this act
        Issuer issuerObject = issuer.createIssuer(issuerString, null);
        ass.setIssuer(issuerObject);
        Conditions conditions = issuer.createCondition(now, dtValidity, audienceRestrictions);
        // The restriction is appended to the conditions built from the time window and the
        // audiences, so the signature covers it along with them.
        conditions.getConditions().add(drt);
        ass.setConditions(conditions);
        //This is the subject that is performing the act
        AttributeStatement as = issuer.createXspa(xspa_subject_id, xspaRole, xspaOrganization, xspaOrganizationID, purpose_of_use);

        //Inject Subject Role Information in the ATTRIBUTESTATEMENT
        XUAPLUSPLUSConf conf1 = XUAPLUSPLUSConf.getInstance();
        XSAnyBuilder xsab = (XSAnyBuilder) issuer.bf.getBuilder(XSAny.TYPE_NAME);
        // Each XUA++ block runs only when the server layout is exactly "XUA++" and its own flag is
        // set.
        if (ServerXUAConfiguration.getInstance().getAssertion_layout().equals("XUA++") && conf1.isSubjectrole()) {
            //Adding Role
            //Figure out which role code, system name and name to contribute
            SNOMED_ROLES_Parser p = new SNOMED_ROLES_Parser(conf1.getRoleElement());
            RoleObject roleObject = p.getObjectForRole(xspaRole);
            // An unmapped role aborts issuing with GeneralSAMLException before anything is signed.
            if (roleObject == null) {
                throw new GeneralSAMLException("XUA++: Unable to find role named: " + xspaRole + " in role mapping file");
            }
            // The role becomes an HL7 v3 Role element carrying code, codeSystem, codeSystemName
            // and displayName from the mapping entry, wrapped in an AttributeValue of the XACML
            // subject-role attribute.
            XSAny role = xsab.buildObject("urn:hl7-org:v3", "Role", null);
            //Role
            role.getUnknownAttributes().put(new QName("code"), roleObject.code);
            role.getUnknownAttributes().put(new QName("codeSystem"), roleObject.codeSystem);
            role.getUnknownAttributes().put(new QName("codeSystemName"), roleObject.codeSystemName);
            role.getUnknownAttributes().put(new QName("displayName"), roleObject.displayName);
            XSAny roleAttributeValue = (XSAny) xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
            roleAttributeValue.getUnknownXMLObjects().add(role);
            Attribute subjRole = (Attribute) issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
            subjRole.setName("urn:oasis:names:tc:xacml:2.0:subject:role");
            subjRole.getAttributeValues().add(roleAttributeValue);
            as.getAttributes().add(subjRole);
        }
        if (ServerXUAConfiguration.getInstance().getAssertion_layout().equals("XUA++") && conf1.isXuapou()) {
            //Figure out which purpose of use code and name to contribute
            SNOMED_POU_Parser p = new SNOMED_POU_Parser(conf1.getPurposeOfUseElement());
            // Unlike the role, the purpose of use is looked up from the configured string, not
            // from the purpose_of_use argument.
            PoUObject pouObject = p.getObjectForPoU(conf1.getPurposeOfUseString());
            if (pouObject == null) {
                throw new GeneralSAMLException("XUA++: Unable to find purpose of use named: " + conf1.getPurposeOfUseString() + " in purpose of use mapping file");
            }
            // This follows the same shape as the role block, but emits a PurposeOfUse element
            // under the XSPA purpose-of-use attribute name.
            XSAny role = xsab.buildObject("urn:hl7-org:v3", "PurposeOfUse", null);
            role.getUnknownAttributes().put(new QName("code"), pouObject.code);
            role.getUnknownAttributes().put(new QName("codeSystem"), pouObject.codeSystem);
            role.getUnknownAttributes().put(new QName("codeSystemName"), pouObject.codeSystemName);
            role.getUnknownAttributes().put(new QName("displayName"), pouObject.displayName);
            XSAny roleAttributeValue = (XSAny) xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
            roleAttributeValue.getUnknownXMLObjects().add(role);
            Attribute subjRole = (Attribute) issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
            subjRole.setName("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse");
            subjRole.getAttributeValues().add(roleAttributeValue);
            as.getAttributes().add(subjRole);
        }
        AttributeBuilder ab = (AttributeBuilder) issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        // A null patId or lastPatientContactInfo just leaves that attribute out.
        if (patId != null) {
            as.getAttributes().add(issuer.createAttribute(ab, null, "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xacml:1.0:resource:resource-id", new String[]{patId}));
        }
        if (lastPatientContactInfo != null) {
            issuer.bf.registerBuilder(XSDateTime.TYPE_NAME, new XSDateTimeBuilder());
            XSDateTimeBuilder xdtb = (XSDateTimeBuilder) issuer.bf.getBuilder(XSDateTime.TYPE_NAME);
            // The contact date is typed xs:dateTime inside an AttributeValue element, not written
            // as a plain string.
            XSDateTime lpciXS = (XSDateTime) xdtb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSDateTime.TYPE_NAME);
            lpciXS.setValue(lastPatientContactInfo);
            Attribute lpci = issuer.createAttribute(ab, "Date of Contact", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:egpooe-egor:2010:xds:date-of-contact", new XSDateTime[]{lpciXS});
            as.getAttributes().add(lpci);

        }

        // The statement is attached after all optional attributes and before signing, so the
        // signature covers every attribute.
        ass.getAttributeStatements().add(as);

        KeyInfo ki = signer.generateKeyInfo(signing_cert);
        //This is signing it with the given signing key
        Signature signature = signer.generateSignature(ki, signing_cert, signing_key);
        // The signature must be set on the assertion before signAndConvert, whose signed element
        // is stored for getAssertionElement; a SignatureException reaches the caller unwrapped.
        ass.setSignature(signature);
        assertionElement = signer.signAndConvert(ass, signature);

        return ass;
    }
}

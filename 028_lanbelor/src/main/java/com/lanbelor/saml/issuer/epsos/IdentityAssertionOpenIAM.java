/*
 * Builds signed SAML 2.0 identity assertions for a healthcare professional. The first `issue`
 * overload checks its inputs and assembles the assertion through `XUASignedTokenIssuer`. It takes
 * attributes from caller-supplied AttributeStatement elements if any are given; otherwise it
 * builds XSPA attributes and maps the caller's roles through the role mapping document. It then
 * signs the assertion and keeps the signed DOM element for `getSignedAssertionElement`. The second
 * overload validates an incoming member state assertion, extracts its user, validity window,
 * audiences, authentication context and first attribute statement, and re-issues them through the
 * first overload. Call `setXmlRoleMappingFile` before any issue that generates XSPA attributes,
 * and call `issue` before `getSignedAssertionElement`.
 */
package com.lanbelor.saml.issuer.epsos;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.issuer.epsos.rolemapping.PermissionType;
import com.lanbelor.saml.issuer.epsos.rolemapping.RoleMappingParser;
import com.lanbelor.saml.issuer.epsos.rolemapping.RoleType;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds per-instance state: each `issue` call replaces the signer and the stored signed element,
 * so `getSignedAssertionElement` reflects only the most recent successful call.
 */
public class IdentityAssertionOpenIAM {

    /**
     * Never null after construction; it is passed to the token issuer, role parser, signer and
     * signature validator.
     */
    private ArchiveLogMessage logger;
    /**
     * Read only on the path that builds XSPA attributes; when a caller supplies an
     * AttributeStatement it is never consulted.
     */
    private Document role_mapping;
    private DefaultSAMLSigner signer;
    /**
     * Stays null until `signAndConvert` succeeds, which is what `getSignedAssertionElement` uses
     * to detect an out-of-order call.
     */
    private Element assertionElement;

    /**
     * Rejects a null logger up front because every later step logs through it.
     */
    public IdentityAssertionOpenIAM(ArchiveLogMessage logger) throws IdentityAssertionException {
        if (logger == null) {
            throw new IdentityAssertionException("No logger passed");
        }
        this.logger = logger;
    }

    /**
     * Stores the document without checking it; a null value only fails later, inside `issue`, when
     * XSPA attributes must be generated.
     */
    public void setXmlRoleMappingFile(Document xmlDoc) {
        this.role_mapping = xmlDoc;
    }

    /**
     * Builds the assertion in a fixed order (subject, conditions, authentication statement,
     * attributes) and signs it last, so every element is in place before the signature is
     * computed. The XSPA parameters are checked only when `additionalAttributes` holds no
     * AttributeStatement.
     */
    public Assertion issue(
            String user, // mandatory
            String format, // optional
            String issuer, // mandatory
            int minutes_validity, // mandatory
            String[] audienceRestrictions, // mandatory
            String authnCtxClassReference, // mandatory 
            //XSPA specific data
            String xspaSubject, // mandatory including middle name
            String xspaRole, // mandatory
            String xspaSpeciality,
            String xspaOrganization,
            String xspaOrganizationId,
            String xspaType,
            String xspaLocality,
            String purpose_of_use,
            X509Certificate cert,
            PrivateKey key,
            Element[] additionalAttributes) throws GeneralSAMLException {

        // Remains null unless at least one IAM role resolves to a mapped role; the check after the
        // role loop relies on this.
        String epsosRole = null;

        // check input data
        if (user == null) {
            throw new GeneralSAMLException("No username passed");
        }
        if (format == null) {
            // A missing NameID format falls back to the SAML 1.1 unspecified format; the member
            // state overload always takes this default.
            format = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
        }
        if (issuer == null) {
            throw new GeneralSAMLException("No issuer was passed");
        }
        // Only the upper bound is enforced, so a validity of 240 minutes yields a four-hour
        // assertion and 241 is rejected.
        if (minutes_validity > 240) {
            throw new GeneralSAMLException("Value too long for validity");
        }
        if ((audienceRestrictions == null) || (audienceRestrictions.length == 0)) {
            throw new GeneralSAMLException("No audience restriction list passed");
        }
        if (authnCtxClassReference == null) {
            throw new GeneralSAMLException("No authentication context class reference passed");
        }

        XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(logger);

        Assertion assertion = xuaIssuer.createAssertion();

        assertion.setVersion(SAMLVersion.VERSION_20);

        DateTime issueInstant = new DateTime(); // now;
        assertion.setIssueInstant(issueInstant);

        UUID uuid = UUID.randomUUID();
        // XML IDs must be NCNames, which cannot start with a digit; the underscore prefix keeps a
        // UUID that begins with a digit a legal ID.
        String sUuid = "_" + uuid.toString();
        assertion.setID(sUuid);

        Issuer issuerObject = xuaIssuer.createIssuer(issuer, "urn:epsos:wp34:assertions");
        assertion.setIssuer(issuerObject);

        NameID nid = xuaIssuer.createNameID(user, null);
        nid.setFormat(format);
        Subject subject = xuaIssuer.createSubjectObject();
        subject.setNameID(nid);

        // possibly more of these objects can be inserted
        SubjectConfirmation subjectConfirmation = xuaIssuer.createSubjectConfirmationObject();
        // Uses the sender-vouches method, so the issuer vouches for the subject rather than the
        // subject proving possession of a key.
        subjectConfirmation.setMethod(SubjectConfirmation.METHOD_SENDER_VOUCHES);

        // if I need to add more details i can add here
        subject.getSubjectConfirmations().add(subjectConfirmation);

        assertion.setSubject(subject);

        // The validity window starts at the issue instant; for example, a minutes_validity of 60
        // sets NotOnOrAfter to the issue instant plus 60 minutes.
        Conditions conditions = xuaIssuer.createCondition(issueInstant, issueInstant.plusMinutes(minutes_validity), audienceRestrictions);

        assertion.setConditions(conditions);

        AuthnStatement authnStmt = xuaIssuer.createAuthnStatement(issueInstant, authnCtxClassReference);

        // The session end is the same instant as the conditions end, so the session cannot outlive
        // the assertion.
        authnStmt.setSessionNotOnOrAfter(
                issueInstant.plusMinutes(minutes_validity));

        assertion.getAuthnStatements().add(authnStmt);

        // Any single AttributeStatement among the additional elements switches off XSPA attribute
        // generation entirely.
        boolean found_attribute_stmt = false;
        // check if additional attributes are passed
        if (additionalAttributes != null) {
            // set additional attributes
            for (int i = 0; i < additionalAttributes.length; i++) {
                try {
                    XMLObject object = SAML2Utils.fromElement(additionalAttributes[i]);
                    // Elements that convert to something other than an AttributeStatement are
                    // skipped without error.
                    if (object instanceof AttributeStatement) {
                        assertion.getAttributeStatements().add((AttributeStatement) object);
                        found_attribute_stmt = true;
                    }
                } catch (Throwable e) {
                    // Any failure, including a conversion error, aborts the whole issue and
                    // reports the zero-based index of the element that caused it.
                    throw new GeneralSAMLException("Unable to undersand the " + i + " attribute passed.", e);
                }
            }
        }

        // On this path the XSPA parameters become mandatory, so every required value is checked
        // before anything is added to the assertion.
        if (!found_attribute_stmt) {
            // check input data
            if (xspaSubject == null) {
                throw new GeneralSAMLException("Subject is mandatory");
            }
            if (xspaRole == null) {
                throw new GeneralSAMLException("Structural role is mandatory");
            }
            if (xspaType == null) {
                throw new GeneralSAMLException("Type of HCPO is mandatory");
            }
            if (xspaLocality == null) {
                throw new GeneralSAMLException("Locality is mandatory");
            }
            if (purpose_of_use == null) {
                throw new GeneralSAMLException("Purpose of use is mandatory");
            }
            if (this.role_mapping == null) {
                throw new GeneralSAMLException("No role mapping document was passed");
            }



            // The comparison is exact and case-sensitive, so "treatment" or " TREATMENT" is
            // rejected.
            if (!purpose_of_use.equals("TREATMENT") &&
                    !purpose_of_use.equals("EMERGENCY")){
                throw new GeneralSAMLException("Invalid purpose of use");
            }
            AttributeStatement as = xuaIssuer.createAttributeStatementObject();
            // The statement is attached before it is filled; later additions go into its attribute
            // list and so end up in the assertion.
            assertion.getAttributeStatements().add(as);

            // The value builders come from the issuer's builder factory and are reused for every
            // attribute value built below.
            XSStringBuilder xsb = (XSStringBuilder) xuaIssuer.bf.getBuilder(XSString.TYPE_NAME);
            XSURIBuilder xsub = (XSURIBuilder) xuaIssuer.bf.getBuilder(XSURI.TYPE_NAME);

            AttributeBuilder ab = (AttributeBuilder) xuaIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

            XSString xspaSubjectXS = (XSString) xsb.buildObject(
                    AttributeValue.DEFAULT_ELEMENT_NAME,
                    XSString.TYPE_NAME);
            xspaSubjectXS.setValue(xspaSubject);

            Attribute xspaSubjectObject = xuaIssuer.createAttribute(
                    ab,
                    "XSPA Subject",
                    Attribute.URI_REFERENCE,
                    XSPAConstants.SUBJECT,
                    new XSString[]{xspaSubjectXS});


            as.getAttributes().add(xspaSubjectObject);

            //xspaRole è una lista di ruoli infatti la scrittura (Ruolo1,Ruolo2,Ruolo3)

            // determine role:
            RoleMappingParser roleParser = RoleMappingParser.getInstance("EPSOSv1");
            // The parser needs its document and logger set before `parse()` runs;
            // `searchAndCreate` below depends on the parsed result.
            roleParser.setDocument(role_mapping);
            roleParser.setLogger(logger);
            roleParser.parse();

            // `split` never returns null, but input made only of commas, such as ",", yields an
            // empty array and hits the check below. Parts are not trimmed, so "A, B" looks up "
            // B".
            String[] iamroles = xspaRole.split(","); //in iamroles presono il ruolo1 in 0 l'ultimo nel "length-1" .....
            if (iamroles == null || iamroles.length == 0) {
                throw new IllegalArgumentException("No IAM roles found");
            }
            RoleType role = null;
            // Every listed role is tried in order and a later match overwrites an earlier one;
            // with "A,B" where both map, B's role and permissions are used.
            for (int i = 0; i < iamroles.length; i++) {
                String currentrole = iamroles[i];
                logger.addFinest("current role is: " + currentrole);
                // A missing mapping, a null role name or any other exception from the lookup is
                // logged and the loop moves on to the next role.
                try {
                    RoleType found = roleParser.searchAndCreate(currentrole);
                    if (found.getEpsosRole().getRoleName() == null) {
                        throw new GeneralSAMLException("The role passed can't be found in the schema");
                    }

                    epsosRole = found.getEpsosRole().getRoleName().value();
                    role = found;

                } catch (Exception e) {
                    logger.addFinest("role with name: " + currentrole + " is not found: continuing");
                }
            }

            if (epsosRole == null) {
                // This is an unchecked exception, not a `GeneralSAMLException`, so callers that
                // catch only the declared type will not intercept it.
                throw new IllegalArgumentException("The role: " + xspaRole + " can't be splitted and can't be found in role mapping");
            }

            XSString xspaRoleXS = (XSString) xsb.buildObject(
                    AttributeValue.DEFAULT_ELEMENT_NAME,
                    XSString.TYPE_NAME);
            // The emitted role value is the mapped role name, not the raw IAM role string passed
            // in.
            xspaRoleXS.setValue(epsosRole);

            Attribute xspaRoleObject = xuaIssuer.createAttribute(
                    ab,
                    "XSPA Role",
                    Attribute.URI_REFERENCE,
                    "urn:oasis:names:tc:xacml:2.0:subject:role",
                    new XSString[]{xspaRoleXS});

            as.getAttributes().add(xspaRoleObject);

            //permission element
            List<PermissionType> perm_list = role.getPermission();

            int perm_list_size = perm_list.size();
            XSString[] perm_values = new XSString[perm_list_size];
            // Each permission id is appended to the permission URN prefix: an id whose value is V
            // becomes "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission:V". An empty permission
            // list still adds an attribute with no values.
            for (int i = 0; i < perm_list_size; i++) {
                XSString value = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                value.setValue("urn:oasis:names:tc:xspa:1.0:subject:hl7:permission:" + perm_list.get(i).getId().value());
                perm_values[i] = value;
            }

            Attribute permissions = xuaIssuer.createAttribute(
                    ab,
                    "Hl7 Permissions",
                    Attribute.URI_REFERENCE,
                    "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission",
                    perm_values);
            as.getAttributes().add(permissions);

            // Speciality, organization and organization id are optional and are emitted only when
            // non-null.
            if (xspaSpeciality != null) {
                XSString xspaSpecialityXS = (XSString) xsb.buildObject(
                        AttributeValue.DEFAULT_ELEMENT_NAME,
                        XSString.TYPE_NAME);
                xspaSpecialityXS.setValue(xspaSpeciality);

                Attribute xspaSpecialityObject = xuaIssuer.createAttribute(
                        ab,
                        "HITSP Clinical Speciality",
                        Attribute.URI_REFERENCE,
                        "urn:epsos:names:wp3.4:subject:clinical-speciality",
                        new XSString[]{xspaSpecialityXS});

                as.getAttributes().add(xspaSpecialityObject);
            }

            if (xspaOrganization != null) {
                XSString xspaOrganizationXS = (XSString) xsb.buildObject(
                        AttributeValue.DEFAULT_ELEMENT_NAME,
                        XSString.TYPE_NAME);
                xspaOrganizationXS.setValue(xspaOrganization);

                Attribute xspaOrganizationObject = xuaIssuer.createAttribute(
                        ab,
                        "XSPA Organization",
                        Attribute.URI_REFERENCE,
                        "urn:oasis:names:tc:xspa:1.0:subject:organization",
                        new XSString[]{xspaOrganizationXS});

                as.getAttributes().add(xspaOrganizationObject);
            }

            if (xspaOrganizationId != null) {
                // The organization id is typed as xs:anyURI, unlike the other values, which are
                // xs:string.
                XSURI xspaOrgIdXS = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                        XSURI.TYPE_NAME);
                xspaOrgIdXS.setValue(xspaOrganizationId);

                Attribute xspaOrgIdObject = xuaIssuer.createAttribute(
                        ab,
                        "XSPA Organization ID",
                        Attribute.URI_REFERENCE,
                        "urn:oasis:names:tc:xspa:1.0:subject:organization-id",
                        new XSURI[]{xspaOrgIdXS});

                as.getAttributes().add(xspaOrgIdObject);
            }

            // The facility type, purpose of use and locality were checked as non-null above, so
            // these attributes are always present on this path.
            XSString xspaTypeXS = (XSString) xsb.buildObject(
                    AttributeValue.DEFAULT_ELEMENT_NAME,
                    XSString.TYPE_NAME);
            xspaTypeXS.setValue(xspaType);

            Attribute xspaTypeObject = xuaIssuer.createAttribute(
                    ab,
                    "epSOS Healthcare Facility Type",
                    Attribute.URI_REFERENCE,
                    "urn:epsos:names:wp3.4:subject:healthcare-facility-type",
                    new XSString[]{xspaTypeXS});

            as.getAttributes().add(xspaTypeObject);

            XSString xspaPouXS = (XSString) xsb.buildObject(
                    AttributeValue.DEFAULT_ELEMENT_NAME,
                    XSString.TYPE_NAME);
            xspaPouXS.setValue(purpose_of_use);

            Attribute xspaPoUObject = xuaIssuer.createAttribute(
                    ab,
                    "XSPA Purpose of Use",
                    Attribute.URI_REFERENCE,
                    "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",
                    new XSString[]{xspaPouXS});

            as.getAttributes().add(xspaPoUObject);

            XSString xspaLocalityXS = (XSString) xsb.buildObject(
                    AttributeValue.DEFAULT_ELEMENT_NAME,
                    XSString.TYPE_NAME);
            xspaLocalityXS.setValue(xspaLocality);

            Attribute xspaLocalityObject = xuaIssuer.createAttribute(
                    ab,
                    "XSPA Locality",
                    Attribute.URI_REFERENCE,
                    "urn:oasis:names:tc:xspa:1.0:environment:locality",
                    new XSString[]{xspaLocalityXS});

            as.getAttributes().add(xspaLocalityObject);
        }

        // A new signer is created for each call. The signature object is attached to the assertion
        // before `signAndConvert` marshals and signs it, and the resulting element is the one
        // later returned by `getSignedAssertionElement`.
        this.signer = new DefaultSAMLSigner(logger);
        KeyInfo ki = signer.generateKeyInfo(cert);
        Signature signature = signer.generateSignature(ki, cert, key);
        assertion.setSignature(signature);
        try {
            this.assertionElement = signer.signAndConvert(assertion, signature);
        } catch (SignatureException e) {
            // Signing failures are rethrown as the method's declared exception type, with the
            // original as cause.
            throw new GeneralSAMLException(e);
        }
        // Returns the same assertion object that was signed; changing it afterwards does not
        // update the stored signed element.
        return assertion;
    }

    /**
     * Returns the element from the most recent successful `issue` call, and throws if no call has
     * completed yet.
     */
    public Element getSignedAssertionElement() {
        if (this.assertionElement == null) {
            throw new IllegalStateException("The issue() method must be called before");
        }
        return this.assertionElement;
    }

    /**
     * Re-issues a member state assertion under this issuer: the original signature is checked, and
     * its user, validity length, audiences, authentication context and first attribute statement
     * are carried into a newly signed assertion with a new ID and issue instant.
     */
    public Assertion issue(
            Element memberStateAssertion,
            String issuer, // mandatory
            X509Certificate certificate,
            PrivateKey key) throws GeneralSAMLException {

        // This runs outside any try block, so an element that does not convert to an Assertion
        // fails with a ClassCastException rather than a `GeneralSAMLException`.
        Assertion ass = (Assertion) SAML2Utils.fromElement(memberStateAssertion);
        if (logger.shouldLogFinest()) {
            logger.addFinest("Computed assertion: from the member state");
        }

        // VALIDATE SIGNATURE !!!!
        try {
            DefaultSignatureValidator validator = new DefaultSignatureValidator(logger);
            // The signature is checked against the trusted certificates from the server
            // configuration. Any failure is replaced by one generic message and the original cause
            // is not attached.
            validator.validate(ass.getSignature(), ServerXUAConfiguration.getInstance().getTrusted_certs());
        } catch (Throwable e) {
            throw new GeneralSAMLException("Unable to valiate the signature of the given assertion. Causes can be: 1) unable to find a signature 2) unable to find x509data (the first is taken) 3) unable to find the certificate (the first is taken) 4) unable to decode the certificate 5) the certificate is not trusted");
        }
        if (logger.shouldLogFinest()) {
            logger.addFinest("Validated signature against the trusted certificates");
        }
        // GET USERNAME

        String user = null;
        try {
            // A missing subject or NameID raises an exception that is caught and reported as a
            // subject format error.
            user = ass.getSubject().getNameID().getValue();
        } catch (Throwable e) {
            throw new GeneralSAMLException("Invalid assertion format: subject", e);
        }
        if (logger.shouldLogFinest()) {
            logger.addFinest("Got user: " + user);
        }

        // COMPUTE VALIDITY

        int validity;
        try {
            final DateTime notBefore = ass.getConditions().getNotBefore();
            final DateTime notOnOrAfter = ass.getConditions().getNotOnOrAfter();
            // Expiry is checked before the length is computed, so an assertion already past
            // NotOnOrAfter is rejected even if the remaining window would have been valid.
            if (!notOnOrAfter.isAfterNow()) {
                throw new GeneralSAMLException("The given assertion is expired");
            }
            // Uses the full window length, not the time remaining. For example, NotBefore 10:00
            // and NotOnOrAfter 11:30 give 5,400,000 ms, divided by 60000 equals 90 minutes. A
            // window over 240 minutes is then rejected by the other overload.
            long val = notOnOrAfter.toDate().getTime() - notBefore.toDate().getTime();
            validity = (int) Math.min(val / 60000, Integer.MAX_VALUE);
        } catch (Throwable e) {
            throw new GeneralSAMLException("Invalid assertion format: validity", e);
        }
        if (logger.shouldLogFinest()) {
            logger.addFinest("Computed validity: " + validity);
        }

        // OBTAIN AUDIENCE RESTRICTIONS

        String[] audienceRestrictions = null;
        try {
            // Flattens the audiences of every AudienceRestriction into one list in document order;
            // if there are none, the result is an empty array, which the delegated issue rejects.
            LinkedList<String> audienceURIs = new LinkedList<String>();
            List<AudienceRestriction> li = ass.getConditions().getAudienceRestrictions();
            int size = li.size();
            for (int i = 0; i < size; i++) {
                AudienceRestriction ar = (AudienceRestriction) li.get(i);
                List<Audience> li1 = ar.getAudiences();
                int size1 = li1.size();
                for (int j = 0; j < size1; j++) {
                    Audience aud = (Audience) li1.get(j);
                    audienceURIs.add(aud.getAudienceURI());
                }
            }
            int newsize = audienceURIs.size();
            audienceRestrictions = new String[newsize];
            for (int i = 0; i < newsize; i++) {
                audienceRestrictions[i] = audienceURIs.get(i);
            }
        } catch (Throwable e) {
            throw new GeneralSAMLException("Invalid assertion format: audience restrictions", e);
        }
        if (logger.shouldLogFinest()) {
            for (int i = 0; i < audienceRestrictions.length; i++) {
                logger.addFinest("Computed audience restriction: " + audienceRestrictions[i]);
            }
        }

        // OBTAIN AUTHN CTX CLASS REF

        String authnCtxClassRef = null;
        try {
            // Only the first AuthnStatement is read; a missing statement, context or class
            // reference surfaces as this format error.
            authnCtxClassRef = ((AuthnStatement) ass.getAuthnStatements().get(0)).getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
        } catch (Throwable e) {
            throw new GeneralSAMLException("Invalid assertion format: authentication context class reference");
        }
        if (logger.shouldLogFinest()) {
            logger.addFinest("Computed authnCtxClassRef: " + authnCtxClassRef);
        }

        // OBTAIN ADDITIONAL ATTRIBUTES

        Element additionalAttributes = null;
        try {
            // Only the first attribute statement is carried over and any others are dropped. It is
            // converted back to an element so the delegated issue parses it again.
            AttributeStatement atttributeStatement = ((AttributeStatement) ass.getAttributeStatements().get(0));
            additionalAttributes = SAML2Utils.toElement(atttributeStatement);
        } catch (Throwable e) {
            throw new GeneralSAMLException("Invalid assertion format: attribute statement");
        }
        if (logger.shouldLogFinest()) {
            logger.addFinest("Computed additional attributes");
        }

        // Because an AttributeStatement element is always passed, the delegated call skips XSPA
        // generation, so the null XSPA parameters and the missing role mapping are never checked.
        // The null format means the original NameID format is replaced by the unspecified default.
        return this.issue(
                user, // mandatory
                null, // optional
                issuer, // mandatory
                validity, // mandatory
                audienceRestrictions, // mandatory
                authnCtxClassRef, // mandatory 
                //XSPA specific data
                null, // subject
                null, // role
                null, // specialty
                null, // organization
                null, // organization id
                null, // type
                null, // locality
                null, // purpose of use,
                certificate,
                key,
                new Element[]{additionalAttributes});
    }
}

package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.assertion.builders.nameid.Subject;
import com.lanbelor.saml.assertion.builders.statements.AttributeStatement;
import com.lanbelor.saml.assertion.builders.statements.AuthenticationStatement;
import com.lanbelor.saml.assertion.builders.statements.SAMLStatement;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Advice;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AssertionIDRef;
import org.opensaml.saml2.core.AssertionURIRef;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AdviceBuilder;
import org.opensaml.saml2.core.impl.AssertionIDRefBuilder;
import org.opensaml.saml2.core.impl.AssertionURIRefBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Provides functionalities to create an assertion.
 * 1) Create the object as defined in saml2
 * 2) Generate the actual XML (or DOM)
 *
 * The subject (even the subject statement, MUST be set before creating an assertion)
 */
public class AssertionContextImpl extends AssertionContext{

    private String assertionType;
    private String authMethod;

    // Statements
    protected AuthenticationStatement authStatement;
    protected AttributeStatement attrStatement;

    private Subject subject;

    private XMLObjectBuilderFactory builderFactory = getOpenSAMLBuilderFactory();
    private Assertion assertion;

    // Issuer
    private String issuerFormat;
    private String issuerNameQualifier;
    private String issuerSPNameQualifier;
    private String issuerSPProvidedID;
    private String issuerValue;

    // Condition
    private DateTime notBefore;
    private DateTime notOnOrAfter;

    // Advice
    private LinkedList<URI> audienceRestrictions;
    private LinkedList<URI> assertionIdReferences;
    private LinkedList<Assertion> assertionList;
    private LinkedList<URI> assertionURIRef;

    // Signature
    private PrivateKey key;
    private X509Certificate[] certificate;

    public void setSubject(Subject subject){
        this.subject = subject;
    }

    /**
     * Creates a new object Assertion
     * @param issuerNameQualifier
     * @param issuerSPNameQualifier
     * @param issuerSPProvidedID
     * @param issuerValue
     * @param issuerFormat
     * @param assertionIDdRef
     * @param assertionlist
     * @param assertionUriref
     * @param key
     * @param cert
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     */
    public AssertionContextImpl(String issuerNameQualifier, String issuerSPNameQualifier, String issuerSPProvidedID,
            String issuerValue, String issuerFormat,
            LinkedList<URI> assertionIDdRef, LinkedList<Assertion> assertionlist, LinkedList<URI> assertionUriref,
            PrivateKey key, X509Certificate[] cert) throws com.lanbelor.saml.signer.GeneralSAMLException {

        org.opensaml.saml2.core.impl.AssertionBuilder assertionBuilder =
            (org.opensaml.saml2.core.impl.AssertionBuilder)builderFactory.getBuilder(org.opensaml.saml2.core.Assertion.DEFAULT_ELEMENT_NAME);

        if (assertionBuilder == null){
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No builder found for assertion");
        }

        // Values
        this.issuerValue = issuerValue;
        this.issuerSPProvidedID = issuerSPProvidedID;
        this.issuerNameQualifier = issuerNameQualifier;
        this.issuerSPNameQualifier = issuerSPNameQualifier;
        this.issuerFormat = issuerFormat;
        this.key = key;
        this.certificate = cert;
        this.assertionIdReferences = assertionIDdRef;
        this.assertionList = assertionlist;
        this.assertionURIRef = assertionUriref;

        assertion = assertionBuilder.buildObject();

        // Do not change this! opensaml requires an UTC enforcing mechanism
        assertion.setIssueInstant(new DateTime().toDateTime(DateTimeZone.UTC));

        // Version
        assertion.setVersion(SAMLVersion.VERSION_20);

        // ID
        UUID uuid = UUID.randomUUID();
        assertion.setID("_" + uuid.toString());

        // Issuer
        assertion.setIssuer(createIssuer());

        // Condition
        assertion.setConditions( createConditions() );

        // Advice
        assertion.setAdvice( createAdvice() );

    }

    public Advice createAdvice() {

        AdviceBuilder ab = (AdviceBuilder)builderFactory.getBuilder(Advice.DEFAULT_ELEMENT_NAME);
        Advice a = ab.buildObject();

        // AssertionIDRef
        if (assertionIdReferences != null){
            for (int i=0; i < assertionIdReferences.size(); i++){

                AssertionIDRefBuilder aidrb= (AssertionIDRefBuilder)builderFactory.getBuilder(AssertionIDRef.DEFAULT_ELEMENT_NAME);
                AssertionIDRef aidref = aidrb.buildObject();
                aidref.setAssertionID(assertionIdReferences.get(i).toASCIIString() );

                a.getAssertionIDReferences().add(aidref);

            }
        }

        // Inner assertions
        if (assertionList!= null){
            for (int i=0; i < assertionList.size(); i++){
                a.getAssertions().add(assertionList.get(i));
            }
        }

        // AssertionURIRef
        if (assertionURIRef != null){
            for (int i=0; i < assertionURIRef.size(); i++){

                AssertionURIRefBuilder aurb = (AssertionURIRefBuilder)builderFactory.getBuilder(AssertionURIRef.DEFAULT_ELEMENT_NAME);
                AssertionURIRef aur = aurb.buildObject();
                aur.setAssertionURI( assertionURIRef.get(i).toASCIIString() );

                a.getAssertionURIReferences().add(aur);

            }
        }

        return a;

    }

    public Conditions createConditions() throws com.lanbelor.saml.signer.GeneralSAMLException {

        ConditionsBuilder csb = (ConditionsBuilder)builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);

        if (csb == null){
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No builder can be found for Conditions");
        }

        Conditions cs = csb.buildObject();

        if (cs == null){
            throw new com.lanbelor.saml.signer.GeneralSAMLException("Unable to build Conditions");
        }

        cs.setNotBefore(notBefore);
        cs.setNotOnOrAfter(notOnOrAfter);

        // Audience Restrictions
        if (audienceRestrictions != null){

            AudienceRestrictionBuilder arb= (AudienceRestrictionBuilder)builderFactory.getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME);
            AudienceRestriction ar= arb.buildObject();

            for (int i=0; i < audienceRestrictions.size(); i++){
                AudienceBuilder ab = (AudienceBuilder)builderFactory.getBuilder(Audience.DEFAULT_ELEMENT_NAME);
                Audience a = ab.buildObject();
                a.setAudienceURI( audienceRestrictions.get(i).toASCIIString() );
                ar.getAudiences().add(a);
            }

            cs.getAudienceRestrictions().add(ar);

        }

        return cs;

    }

    /**
     * Creates an issuer object
     * @return Issuer
     */
    public Issuer createIssuer() throws com.lanbelor.saml.signer.GeneralSAMLException {

        Issuer i = null;
        IssuerBuilder ib = (IssuerBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);

        if(ib == null){
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No builder found for Issuer");
        }

        i = ib.buildObject();

        if(i == null){
            throw new com.lanbelor.saml.signer.GeneralSAMLException("Unable to build the issuer object");
        }

        // These methods will not return errors if passed null values
        i.setFormat(issuerFormat);
        i.setNameQualifier(issuerNameQualifier);
        i.setSPNameQualifier(issuerSPNameQualifier);
        i.setSPProvidedID(issuerSPProvidedID);

        if(issuerValue == null){
            throw new com.lanbelor.saml.signer.GeneralSAMLException("Issuer value is null");
        }

        i.setValue(issuerValue);

        return i;

    }

    /**
     * Sets the authentication object
     * @param authMethod
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     */
    public void setAuthenticationMethod(URI authMethod) throws com.lanbelor.saml.signer.GeneralSAMLException {

        this.authMethod = authMethod.toASCIIString();

    }

    /**
     * Sets the assertion type.
     * Supported:
     * "AUTHENTICATION", "ATTRIBUTE"
     * @param assertionType
     */
    public void setAssertionType(String assertionType)
    {

        this.assertionType = assertionType;

    }


    public void createSSOToken()
    {

        throw new IllegalStateException("TO be implemented");

    }

    public boolean isValidStatement() {
        return false;
    }

    public void setAuthenticationMethod(String authMethod) {

        this.authMethod = authMethod;

    }

    public String getAuthenticationMethod() {

        return authMethod;

    }

    public void createAssertionStatement(SAMLStatement assertObject) throws com.lanbelor.saml.signer.GeneralSAMLException {

        if (assertionType.equals("AUTHENTICATION")) {
            authStatement = (AuthenticationStatement) assertObject;

            // Operate the creation
            authStatement.create();
        } else if (assertionType.equals("ATTRIBUTE")) {
            attrStatement = (AttributeStatement) assertObject;

            // Operate the creation
            attrStatement.create();
        }

    }

    public Document getAssertionStatement() {
        return null;
    }

    public void removeAssertionStatement() {
    }

    public Document createAssertionReply(Object assertionRequest) {
        return null;
    }

    public Document getAssertionReply() {
        return null;
    }

    public void removeAssertionReply() {
    }

    public void setProtocolBinding() {
    }

    public String getProtocolBinding() {
        return null;
    }

    /**
     * Generates assertion from all statements.
     * This method needs to be called after the subject
     * has been added
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     */
    public void create() throws com.lanbelor.saml.signer.GeneralSAMLException {

    // Subject
        org.opensaml.saml2.core.Subject cs = createSubject();
        assertion.setSubject(cs);

    // AuthentnicationStatement
        if (authStatement != null)
            assertion.getAuthnStatements().add(authStatement.getSAMLAuthenticationStatement());

    // Attribute statement
        if (attrStatement != null)
            assertion.getAttributeStatements().add(attrStatement.getSAMLAttributeStatement());

    }

    /**
     * Creates an opensaml Subject object from the class Subject
     * @return org.opensaml.saml2.core.Subject
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     */
    private org.opensaml.saml2.core.Subject createSubject() throws com.lanbelor.saml.signer.GeneralSAMLException {

        if (subject == null)
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No subject was passed");

        // Subject
        SubjectBuilder sb = (SubjectBuilder)builderFactory.getBuilder(org.opensaml.saml2.core.Subject.DEFAULT_ELEMENT_NAME);

        if (sb == null)
                throw new com.lanbelor.saml.signer.GeneralSAMLException("No builder found for Subject");

        org.opensaml.saml2.core.Subject s = sb.buildObject();

        if (s == null)
            throw new com.lanbelor.saml.signer.GeneralSAMLException("Unable to build the object Subject");

        s.setNameID(createNameID());

        // Subject Confirmation
        SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder)builderFactory.
            getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        SubjectConfirmation sc = scb.buildObject();
        sc.setMethod( "urn:oasis:names:tc:SAML:2.0:cm:bearer" );

        s.getSubjectConfirmations().add(sc);

        return s;

    }

    /**
     * NameID for Subject
     * @return NameID
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     */
    public NameID createNameID() throws com.lanbelor.saml.signer.GeneralSAMLException{

        NameID n = null;

        // Remote resolution of the NameID
        if (subject.setUseRemoteResolver()){
            // Not implemented in this class
            throw new com.lanbelor.saml.signer.GeneralSAMLException("Remote lookup of NameIDs has not been implemented yet!");

        }else{
            // Regular method

            NameIDBuilder nb = (NameIDBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);

            if (nb == null){
                throw new com.lanbelor.saml.signer.GeneralSAMLException("No builder can be found for NameID");
            }

            n = nb.buildObject();

            if(n == null){
                throw new com.lanbelor.saml.signer.GeneralSAMLException("No nameid builder found");
            }

            if (subject.getFormat() != null){
                n.setFormat( subject.getFormat().toASCIIString() );
            }

            if(subject.getSPSubjectNameQualifier() != null){
                n.setSPNameQualifier( subject.getSPSubjectNameQualifier().toASCIIString() );
            }

            if (subject.getSPProvidedID() != null){
                n.setSPProvidedID( subject.getSPProvidedID() );
            }

            if (subject.getSubjectName() == null){
                throw new com.lanbelor.saml.signer.GeneralSAMLException("No subject has been passed");
            }

            n.setValue(subject.getSubjectName());

            return n;

        }

    }

    /**
     * The format of the issuer field
     * @return String
     */
    public final String getIssuerFormat() {
        return issuerFormat;
    }

    /**
     * Sets the string for the Format of NameID in the field issuer.
     * Format identifies the nature of the entity.
     *
     * Example:
     * urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified
     *
     * @param issuerFormat
     */
    public final void setIssuerFormat(String issuerFormat) {
        this.issuerFormat = issuerFormat;
    }

    /**
     * The qualifier to be used with the issuer
     * @return String
     */
    public final String getIssuerNameQualifier() {
        return issuerNameQualifier;
    }

    /**
     * String to be used in the NameID element issuer:
     * Optional
     * Example:
     * NameQualifier
     *
     * @param issuerNameQualifier
     */
    public final void setIssuerNameQualifier(String issuerNameQualifier) {
        this.issuerNameQualifier = issuerNameQualifier;
    }

    /**
     * This is the string to specify the relationship between the recepient and the content
     * The local party can set the recepient and the scope.
     *
     * It can be left blank
     *
     * Example:
     * example.org
     * www.example.com
     *
     * @return String
     */
    public final String getIssuerSPNameQualifier() {
        return issuerSPNameQualifier;
    }

    /**
     * Sets the string to be used as SPNameQualifier
     * 1) Qualilfy the freuency in which a principal may appear from the IdP to the issuer
     * 2) Allows a name to be used by the SP
     * @param issuerSPNameQualifier
     */
    public final void setIssuerSPNameQualifier(String issuerSPNameQualifier) {
        this.issuerSPNameQualifier = issuerSPNameQualifier;
    }

    /**
     * This is the string which specifies the SP
     * which cna be used by an IdP to generate an identifier
     *
     * The center of the string is the SPNameQualifier
     * It can be an empty string
     *
     * @return String
     */
    public final String getIssuerSPProvidedID() {
        return issuerSPProvidedID;
    }

    /**
     * Sets the string to be used by the IdP in the generation of this value
     * @param issuerSPProvidedID
     */
    public final void setIssuerSPProvidedID(String issuerSPProvidedID) {
        this.issuerSPProvidedID = issuerSPProvidedID;
    }

    /**
     * Gets the string to be used to specify the actual content of the issuer
     * @return String
     */
    public final String getIssuerValue() {
        return issuerValue;
    }

    /**
     * Sets the string to be used for the actual issuer data
     * Example
     * http://example.org
     * www.example.org
     *
     * @param issuerValue
     */
    public final void setIssuerValue(String issuerValue) {
        this.issuerValue = issuerValue;
    }

    public Element createDOM() throws com.lanbelor.saml.signer.GeneralSAMLException  {

        // Generate signature
        KeyInfo ki = generateKeyInfo(certificate);
        Signature signature = generateSignature(ki, certificate[0], key);
        assertion.setSignature(signature);

        try {

            return signAndConvert(assertion, signature);

        } catch (SignatureException e) {
            throw new com.lanbelor.saml.signer.GeneralSAMLException(e);
        }

    }

    public KeyInfo generateKeyInfo(X509Certificate[] cert) throws com.lanbelor.saml.signer.GeneralSAMLException{
        if (cert == null)
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No certificate was passed");

        KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder)builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);

        if (keyInfoBuilder == null)
            throw new com.lanbelor.saml.signer.GeneralSAMLException("No KeyInfo builder. Did you run the opensaml bootstrap?");

        KeyInfo keyInfo = keyInfoBuilder.buildObject();

        //Create the keyinfo
        X509DataBuilder x509databuilder4sign = (X509DataBuilder)builderFactory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
        org.opensaml.xml.signature.X509Data x509Data4sign =  x509databuilder4sign.buildObject();

        for(int i = 0; i<cert.length; i++){

            X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder) builderFactory.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
            org.opensaml.xml.signature.X509Certificate certXMLAssertion4sign = x509CertificateBuilder4sign.buildObject();

            try {
                certXMLAssertion4sign.setValue(Base64.encodeBytes(cert[i].getEncoded()));

            } catch (CertificateEncodingException e) {

                e.printStackTrace();
                throw new com.lanbelor.saml.signer.GeneralSAMLException("Unable to encode the server's certificate: " + e.getMessage(), e);

            }

            x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);

            keyInfo.getX509Datas().add(x509Data4sign);
        }

        return keyInfo;

    }

    /**
     * Generates a signature for the element
     * @param keyInfo
     * @param cert
     * @param pvt
     * @return Signature
     */
    public Signature generateSignature(KeyInfo keyInfo,
                                          X509Certificate cert,
                                          PrivateKey pvt)
    {
        if (keyInfo == null || cert == null || pvt == null)
            throw new IllegalArgumentException("Not valid keyInfo passed");

        SignatureBuilder signatureBuilder = (SignatureBuilder) builderFactory.getBuilder(
                                            org.opensaml.xml.signature.Signature.DEFAULT_ELEMENT_NAME);

        org.opensaml.xml.signature.Signature assertionSignature  = signatureBuilder.buildObject();

        //Since we specify KeyInfo, we need to specify the key and X509Certificate
        assertionSignature.setKeyInfo(keyInfo);

        BasicCredential credential = SecurityHelper.getSimpleCredential(cert.getPublicKey(), pvt);

        assertionSignature.setSigningCredential(credential);

        assertionSignature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        assertionSignature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");

        return assertionSignature;

    }

    /**
     * Converts an assertion with a signature in a DOM element
     * @param a
     * @param signature
     * @return An Element with the full assertion
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     * @throws SignatureException
     */
    public Element signAndConvert(XMLObject a, Signature signature) throws com.lanbelor.saml.signer.GeneralSAMLException, SignatureException  {

        Element el = SAML2Utils.toElement(a);

        Signer.signObject(signature);

        return el;

    }

    /**
     * Converts an assertion with a signature in a DOM element
     * @param a
     * @param signature
     * @return An Element with the full assertion
     * @throws com.lanbelor.saml.signer.GeneralSAMLException
     * @throws SignatureException
     */
    public Element signAndConvert(Assertion a, Signature signature) throws com.lanbelor.saml.signer.GeneralSAMLException, SignatureException  {

        Element assertion_el = SAML2Utils.toElement(a);

        Signer.signObject(signature);

        return assertion_el;

    }

}

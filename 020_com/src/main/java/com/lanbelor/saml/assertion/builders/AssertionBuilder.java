package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.nameid.Subject;
import com.lanbelor.saml.assertion.builders.statements.AttributeStatement;
import com.lanbelor.saml.assertion.builders.statements.AuthenticationStatement;
import com.lanbelor.saml.assertion.builders.statements.PolicyStatement;

import java.net.URISyntaxException;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
* <p>
* This class can be used to create any variety of SAML assertions. 
* </p>
*
* <p>
* This class configures itself based on the values obtained from a SessionContext
* object. Once created, the Assertion can be accessed via a <code>getAssertion()</code>
* method.
* </p>
*
* <p>
* Alternatively, if the assertion needs to be passed over the wire or into another
* object, the DOM representation can be obtained by calling <code>getDOM()</code>
* </p>
*
*/
public class AssertionBuilder{

    protected final AssertionContextImpl assertionFactory;
    protected final Subject subject;

    protected final AuthenticationStatement authenticationStatement;
    protected final AttributeStatement attributeStatement;
    protected final Element domRepresentation;

    protected final PolicyStatement policyStatement;

    /**
    * Creates a new AssertionBuilder and configures itself from a SessionContext object.
    *
    * @param ctx the SessionContext object holding the necessary values to create a valid
    *  assertion
    * @throws GeneralSAMLException if there is an error in generating the Statement
    * @throws URISyntaxException if a required URI value is not properly formed
    */
    public AssertionBuilder(SessionContext ctx) throws GeneralSAMLException, URISyntaxException{
        // This is built first because it is handed to the assertion factory's constructor below.
        SubjectConfirmationDataAdapter scda = new SubjectConfirmationDataAdapter();
        scda.setInResponseTo(ctx.getSubjectConfirmationData_InResponseTo());
        scda.setRecipient(ctx.getSubjectConfirmationData_Recipient());
        scda.setNotOnOrAfter(ctx.getSubjectConfirmationData_NotOnOrAfter());

        // The arguments are positional, so each getter and each of the three nulls must stay in
        // the slot this constructor expects.
        assertionFactory = new AssertionContextImpl(
                                ctx.getIssuerNameQualifier(), 
                                ctx.getIssuerSPNameQualifier(), 
                                ctx.getIssuerSPProvidedId(), 
                                ctx.getIssuerValue(), 
                                ctx.getIssuerFormat(),
                                null,
                                null,
                                null,
                                ctx.getAudienceRestrictionList(),
                                ctx.getNotBefore(),
                                ctx.getNotOnOrAfter(),
                                ctx.getSubjectConfirmationMethod(),
                                ctx.getSignatureAlgorithm(),
                                ctx.getDigestReferenceSignatureAlgorithm(),
                                ctx.getPrivateKey(),
                                ctx.getCertificates(),

                                ctx.getDelegationConfirmationMethod(),
                                ctx.getDelegationInstant(), 
                                ctx.getDelegationNameID(), 
                                ctx.getDelegationNameIDFormat(), 

                                ctx.isUseKeyNamesInKeyInfo(), 
                                ctx.isUseKeyValuesInKeyInfo(), 
                                ctx.isUseDetailsInKeyInfo(), 
                                ctx.isOneTimeUse(),
                                ctx.getProxyRestriction(),
                                ctx.getProxyRestrictionCount(),
                                scda
                                );

        subject = new Subject();
        subject.setSubjectName(ctx.getSubject());
        subject.setSubjectNameQualifier(ctx.getSubjectNameQualifier());
        subject.setSPSubjectNameQualifier(ctx.getSPSubjectNameQualifier());
        subject.setFormat(ctx.getSubjectFormat());
        subject.setSPProvidedID(ctx.getSubjectSPProvidedID());

        // An assertion type is set before each createAssertionStatement call. Keep that pairing
        // when adding or reordering statements.
        assertionFactory.setAssertionType("AUTHENTICATION");

        authenticationStatement = new AuthenticationStatement();

        // The authentication method is only set when one is supplied.
        if(ctx.getAuthMethod() != null){
            assertionFactory.setAuthenticationMethod(ctx.getAuthMethod());
        }
        // The instant and session index are always copied, even when they are null.
        authenticationStatement.setAuthenticationInstant(ctx.getAuthnInstant());
        authenticationStatement.setSessionIndex(ctx.getSessionIndex());
        // These optional values are copied here only when present. The attribute statement below
        // copies them even when they are null.
        if(ctx.getSourceSite() != null){
            authenticationStatement.setSourceSite(ctx.getSourceSite());
        }
        if(ctx.getDestinationSite() != null){
            authenticationStatement.setDesitnationSite(ctx.getDestinationSite());
        }
        if(ctx.getSubjectDNS() != null){
            authenticationStatement.setSubjectDNS(ctx.getSubjectDNS());
        }
        if(ctx.getSubjectIP() != null){
            authenticationStatement.setSubjectIP(ctx.getSubjectIP());
        }

        // Every statement takes its builder factory from the same assertion factory.
        authenticationStatement.setBuilderFactory(assertionFactory.getOpenSAMLBuilderFactory());
        authenticationStatement.setAuthenticationContextClassReferenceList(
                    ctx.getAuthenticationContextClassRef());

        // The subject must be set on the factory before the first statement is created.
        assertionFactory.setSubject(subject);
        assertionFactory.createAssertionStatement(authenticationStatement);


        attributeStatement = new AttributeStatement();
        attributeStatement.setSourceSite(ctx.getSourceSite());
        attributeStatement.setDestinationSite(ctx.getDestinationSite());
        attributeStatement.setSubjectDNS(ctx.getSubjectDNS());
        attributeStatement.setSubjectIP(ctx.getSubjectIP());
        attributeStatement.setSubject(subject);
        attributeStatement.setAttributes(ctx.getAttributesList());
        // The type is switched only after the attribute statement is configured, and just before
        // it is handed to the factory.
        assertionFactory.setAssertionType("ATTRIBUTE");

        attributeStatement.setBuilderFactory(assertionFactory.getOpenSAMLBuilderFactory());
        assertionFactory.createAssertionStatement(attributeStatement);


        // A policy statement is always constructed, but it is added only when a policy list
        // exists. An empty list still adds it.
        policyStatement = new PolicyStatement();

        if(ctx.getPolicyList() != null){
            assertionFactory.setAssertionType("POLICY");
            policyStatement.setPoliciesList(ctx.getPolicyList());
            policyStatement.setBuilderFactory(assertionFactory.getOpenSAMLBuilderFactory());
            assertionFactory.createAssertionStatement(policyStatement);
        }

        // The DOM is produced once, here, and getDOM returns that same element every time.
        assertionFactory.create();
        domRepresentation = assertionFactory.createDOM();
    }

    /**
    * Get the DOM representation of this Assertion
    * @return Element the DOM representation of this assertion
    */
    public Element getDOM(){
        return domRepresentation;
    }

    /** 
    * Get the Assertion object for this object.
    * @return Assertion the Assertion object representing this assertion
    */
    public Assertion getAssertion(){
        // This is fetched from the factory on every call, not cached here.
        return assertionFactory.getAssertion();
    }

}

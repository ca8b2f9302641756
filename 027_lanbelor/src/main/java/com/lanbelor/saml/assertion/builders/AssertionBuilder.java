/*
 * Turns a SessionContext into a SAML Assertion and its DOM in a single constructor pass. The
 * context's issuer, audience, validity, signing and delegation settings go into an
 * AssertionContextImpl. An authentication statement is then always added, an attribute statement
 * when attributes exist, and a policy statement when a policy list exists. Before each statement
 * is handed to createAssertionStatement, the assertion type is set to match it. create and
 * createDOM run only after all statements are added, and the resulting Element is stored once.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.nameid.Subject;
import com.lanbelor.saml.assertion.builders.statements.AttributeStatement;
import com.lanbelor.saml.assertion.builders.statements.AuthenticationStatement;
import com.lanbelor.saml.assertion.builders.statements.PolicyStatement;

import java.net.URISyntaxException;

import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Element;

public class AssertionBuilder
  {

    protected final AssertionContextImpl assertionFactory;

    protected final Subject subject;

    protected final AuthenticationStatement authenticationStatement;

    protected final AttributeStatement attributeStatement;

    protected final Element domRepresentation;
    
    protected final PolicyStatement policyStatement;

    /**
     * Builds the assertion and generates the DOM representation
     * 
     * @param ctx : the session context
     * @throws GeneralSAMLException
     * @throws URISyntaxException
     */
    public AssertionBuilder(SessionContext ctx) throws GeneralSAMLException, URISyntaxException
      {

        // Subject confirmation data is copied from the context into an adapter, which the
        // assertion factory receives as its last argument.
        SubjectConfirmationDataAdapter scda = new SubjectConfirmationDataAdapter();
        scda.setInResponseTo(ctx.getSubjectConfirmationData_InResponseTo());
        scda.setRecipient(ctx.getSubjectConfirmationData_Recipient());
        scda.setNotOnOrAfter(ctx.getSubjectConfirmationData_NotOnOrAfter());
        scda.setUnknownXmlObjects(ctx.getSubjectConfirmation_xmlObjs());

        this.assertionFactory = new AssertionContextImpl( ctx.getIssuerNameQualifier(), ctx.getIssuerSPNameQualifier(), ctx.getIssuerSPProvidedId(), ctx.getIssuerValue(), ctx.getIssuerFormat(), null,
                                                          null, null, ctx.getAudienceRestrictionList(), ctx.getNotBefore(), ctx.getNotOnOrAfter(), ctx.getSubjectConfirmationMethod(),
                                                          ctx.getSignatureAlgorithm(), ctx.getDigestReferenceSignatureAlgorithm(), ctx.getPrivateKey(),
                                                          ctx.getCertificates(), ctx.getDelegationConfirmationMethod(), ctx.getDelegationInstant(), ctx.getDelegationNameID(),
                                                          ctx.getDelegationNameIDFormat(), ctx.isUseKeyNamesInKeyInfo(), ctx.isUseKeyValuesInKeyInfo(), ctx.isUseDetailsInKeyInfo(),
                                                          ctx.isOneTimeUse(), ctx.getProxyRestriction(), ctx.getProxyRestrictionCount(), scda );

        // The same Subject instance is shared by the assertion factory and the attribute
        // statement.
        this.subject = new Subject();
        subject.setSubjectName( ctx.getSubject() );
        subject.setSubjectNameQualifier( ctx.getSubjectNameQualifier() );
        subject.setSPSubjectNameQualifier( ctx.getSPSubjectNameQualifier() );
        subject.setFormat( ctx.getSubjectFormat() );
        subject.setSPProvidedID( ctx.getSubjectSPProvidedID() );

        // Create the assertion authentication statement
        assertionFactory.setAssertionType( "AUTHENTICATION" );
        this.authenticationStatement = new AuthenticationStatement();
        // Optional values on the authentication statement are only set when non-null; the instant
        // and session index are copied unconditionally.
        if (ctx.getAuthMethod() != null)
          assertionFactory.setAuthenticationMethod( ctx.getAuthMethod() );
        authenticationStatement.setAuthenticationInstant( ctx.getAuthnInstant() );
        authenticationStatement.setSessionIndex( ctx.getSessionIndex() );
        if(ctx.getSourceSite() != null)
            authenticationStatement.setSourceSite( ctx.getSourceSite() );
        if(ctx.getDestinationSite() != null)
            authenticationStatement.setDesitnationSite( ctx.getDestinationSite() );
        
        if(ctx.getSubjectDNS() != null)
        authenticationStatement.setSubjectDNS( ctx.getSubjectDNS() );
        if (ctx.getSubjectIP() != null)
          authenticationStatement.setSubjectIP( ctx.getSubjectIP() );
        // Each statement receives the factory's builder factory before it is handed to
        // createAssertionStatement.
        authenticationStatement.setBuilderFactory( assertionFactory.getOpenSAMLBuilderFactory() );
        authenticationStatement.setAuthenticationContextClassReferenceList( ctx.getAuthenticationContextClassRef() );

        assertionFactory.setSubject( subject );
        assertionFactory.createAssertionStatement( authenticationStatement ); // add the
                                                                              // AuthnStatement
                                                                              // to the assertion
                                                                              // factory
        // Now create the attribute statements...
        this.attributeStatement = new AttributeStatement();
        // The attribute statement object is created in every case, but it is only added when the
        // attribute list is non-null and non-empty. Here the site, DNS and IP values are copied
        // even when null, unlike on the authentication statement.
        if ((ctx.getAttributesList() != null) && !ctx.getAttributesList().isEmpty())
          {
            attributeStatement.setSourceSite( ctx.getSourceSite() );
            attributeStatement.setDestinationSite( ctx.getDestinationSite() );
            attributeStatement.setSubjectDNS( ctx.getSubjectDNS() );
            attributeStatement.setSubjectIP( ctx.getSubjectIP() );

            attributeStatement.setSubject( subject );
            attributeStatement.setAttributes( ctx.getAttributesList() );
            attributeStatement.setAttributesOpenSaml( ctx.getAttributeOpenSamlList() );
			assertionFactory.setAssertionType("ATTRIBUTE");
            attributeStatement.setBuilderFactory( assertionFactory.getOpenSAMLBuilderFactory() );
            // add the attribute statement
            assertionFactory.createAssertionStatement( attributeStatement );
          }

        // Now create the policy statements...
        this.policyStatement = new PolicyStatement();
        // Unlike attributes, an empty but non-null policy list still adds a policy statement.
        if (ctx.getPolicyList() != null)
          {
            assertionFactory.setAssertionType("POLICY");
            policyStatement.setPoliciesList( ctx.getPolicyList() );
            policyStatement.setBuilderFactory( assertionFactory.getOpenSAMLBuilderFactory() );
            assertionFactory.createAssertionStatement( policyStatement );
          }

        // These run only after every statement has been added. The Element they produce is stored
        // in a final field and is not rebuilt by this class.
        assertionFactory.create();
        this.domRepresentation = assertionFactory.createDOM();

      }

    public Element getDOM()
      {
        return this.domRepresentation;
      }

    /**
     * Returns the factory's assertion, which the constructor has already built.
     */
    public Assertion getAssertion()
      {
        return assertionFactory.getAssertion();
      }

  }

package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.nameid.Subject;
import com.lanbelor.saml.assertion.builders.statements.AttributeStatement;
import com.lanbelor.saml.assertion.builders.statements.AuthenticationStatement;

import java.net.URISyntaxException;

import org.w3c.dom.Element;

/**
 *
 *
 * This module builds the Assertion from the SessionContext.
 *
 * The actual assertion builder will be handled by AssertionContextImpl.
 * The builders get managed in this class.
 */
public class AssertionBuilder {

	// Assertion with builders and helpers
	protected final AssertionContextImpl assertionFactory;
	protected final Subject subject;
	protected final AuthenticationStatement  authenticationStatement;
	protected final AttributeStatement attributeStatement;

	private Element domRepresentation;

	public AssertionBuilder(SessionContext ctx) throws com.lanbelor.saml.signer.GeneralSAMLException, URISyntaxException {

		// Initialise the assertion factory with the data from the SessionContext
		assertionFactory = new AssertionContextImpl(ctx.getIssuerNameQualifier(),
					     ctx.getIssuerSPNameQualifier(),
					     null,
					     ctx.getIssuerValue(),
					     ctx.getIssuerFormat(),
					     null,
					     null,
					     null,
					     ctx.getPrivateKey(),
					     ctx.getCertificates());

		// Subject
		subject = new Subject();
		subject.setSubjectName(ctx.getSubject());
		subject.setSubjectNameQualifier(ctx.getSubjectNameQualifier());
		subject.setSPSubjectNameQualifier(ctx.getSPSubjectNameQualifier());
		subject.setFormat(ctx.getSubjectFormat());
		subject.setSPProvidedID(ctx.getSubjectSPProvidedID());

		assertionFactory.setAssertionType("AUTHENTICATION");

		// Authentication statement
		authenticationStatement = new AuthenticationStatement();
		assertionFactory.setAuthenticationMethod(ctx.getAuthMethod());
		authenticationStatement.setAuthenticationInstant(ctx.getAuthnInstant());
		authenticationStatement.setSessionIndex(ctx.getSessionIndex());
		authenticationStatement.setSourceSite(ctx.getSourceSite());
		authenticationStatement.setDesitnationSite(ctx.getDestinationSite());
		authenticationStatement.setSubjectDNS(ctx.getSubjectDNS());
		authenticationStatement.setSubjectIP(ctx.getSubjectIP());
		authenticationStatement.setBuilderFactory(assertionFactory.getOpenSAMLBuilderFactory());
		// AuthnStatement might have multiple AuthnContextClassRef
		authenticationStatement.setAuthenticationContextClassReferenceList( ctx.getAuthenticationContextClassRef() );

		// Subject to be set here!
		assertionFactory.setSubject(subject);
		assertionFactory.createAssertionStatement(authenticationStatement);

		// Attribute statement
		attributeStatement = new AttributeStatement();
		attributeStatement.setSourceSite(ctx.getSourceSite());
		attributeStatement.setDestinationSite(ctx.getDestinationSite());
		attributeStatement.setSubjectDNS(ctx.getSubjectDNS());
		attributeStatement.setSubjectIP(ctx.getSubjectIP());
		attributeStatement.setSubject(subject);
		attributeStatement.setAttributes(ctx.getAttributesList());
		assertionFactory.setAssertionType("ATTRIBUTE");
		attributeStatement.setBuilderFactory(assertionFactory.getOpenSAMLBuilderFactory());
		// Create this statement; it is added to the assertion in create()
		assertionFactory.createAssertionStatement(attributeStatement);

		// Assemble the assertion
		assertionFactory.create();

		// DOM Creation
		domRepresentation = assertionFactory.createDOM();

	}

	/**
	 * Returns the Assertion with details and signed as an Element object
	 * @return Element
	 */
	public Element getDOM(){
		return domRepresentation;
	}

}

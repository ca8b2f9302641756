/*
 * Builds an OpenSAML AuthnStatement from values supplied through setters. create() builds the
 * statement with instant and session index, then an AuthnContext holding authenticating
 * authorities, a class reference and a declaration reference. It adds a SubjectLocality when a
 * subject DNS name or IP is set, and finally sets context, instant, session index and session
 * expiry. setBuilderFactory must be called first, since every element comes from builderFactory.
 * Source and destination site are stored and returned but never used by create().
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import java.net.URI;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.saml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextDecl;
import org.opensaml.saml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.SubjectLocality;
import org.opensaml.saml.saml2.core.impl.AuthenticatingAuthorityBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextDeclBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextDeclRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectLocalityBuilder;

/**
 * Encapsulates the logic necessary to generate a SAML 2.0 &lt;AuthnStatement&gt;.
 */
public class AuthenticationStatement implements SAMLStatement {
    /**
     * Authentication assertion type
     */
    public static final String ASSERTION_TYPE = "AUTHENTICATION";

    /**
     * Singleton class instance
     */
    protected volatile AuthenticationStatement authStateFactory;

    /**
     * Registry for every element built here; create() fails on its first lookup if this was not
     * set.
     */
    private XMLObjectBuilderFactory builderFactory;

    /**
     * Either this or subjectDNS being non-null causes a SubjectLocality to be created, and both
     * values are copied into it even if one is null.
     */
    private String subjectIP;

    private String subjectDNS;

    private String destinationSite;

    private String sourceSite;

    private DateTime authenticationInstant;

    private String sessionIndex;

    /**
     * Each URI becomes one AuthenticatingAuthority, in list order; null means none are added.
     */
    private LinkedList<URI> authenticatingAuthoritiesList;

    private URI authenticationContextClassReference;

    private URI authenticationContextDecl;

    private DateTime sessionNotOnOrAfter;
    /**
     * OpenSAML AuthnStatement element object
     */
    private AuthnStatement samlAuthStat;

    /**
     * Gets a singleton instance of the AuthenticationStatement
     * 
     * @return the AuthenticationStatement instance
     */
    public AuthenticationStatement getInstance() {
        // Lazily creates an instance held in this object's own field, with double-checked locking
        // on the class object; each AuthenticationStatement keeps its own.
        if (authStateFactory == null) {
            synchronized (AuthenticationStatement.class) {
                if (authStateFactory == null) {
                    try {
                        authStateFactory = new AuthenticationStatement();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException("Unable to instantiate the AuthenticationStatement: " + e.getMessage(), e);
                    }
                }
            }
        }
        return authStateFactory;
    }

    /**
     * Creates the AuthenticationStatement
     */
    public void create() throws GeneralSAMLException {
        // The statement is created first, because the SubjectLocality and AuthnContext are
        // attached to it afterwards.
        samlAuthStat = createAuthnStatement();

        AuthnContext authnContext = createAuthnContext();
        
        // With both DNS name and IP null, no SubjectLocality element is added.
        if (this.subjectDNS != null || this.subjectIP != null) {
            SubjectLocality subjectLocality = createSubjectLocality();
            samlAuthStat.setSubjectLocality(subjectLocality);
        }

        samlAuthStat.setAuthnContext(authnContext);
        // Instant and session index are set again here with the values createAuthnStatement
        // already applied.
        samlAuthStat.setAuthnInstant(getAuthenticationInstant());
        samlAuthStat.setSessionIndex(this.sessionIndex);
        samlAuthStat.setSessionNotOnOrAfter(this.sessionNotOnOrAfter);

    }

    public AuthnStatement getSAMLAuthenticationStatement() {
        return samlAuthStat;
    }

    private SubjectLocality createSubjectLocality() {
        SubjectLocalityBuilder slb = (SubjectLocalityBuilder) builderFactory.getBuilder(SubjectLocality.DEFAULT_ELEMENT_NAME);
        SubjectLocality subjectLocality = slb.buildObject();
        subjectLocality.setDNSName(this.subjectDNS);
        subjectLocality.setAddress(this.subjectIP);
        return subjectLocality;
    }

    /**
     * Builds the context from whichever of authorities, class reference and declaration reference
     * are set; with none set, an empty AuthnContext is returned.
     */
    private AuthnContext createAuthnContext() {
        @SuppressWarnings("unchecked")
        AuthnContextBuilder acb = (AuthnContextBuilder) builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContext authnContext = acb.buildObject();
        
        if (this.authenticatingAuthoritiesList != null) {
            for (int i = 0; i < this.authenticatingAuthoritiesList.size(); i++) {
    
                @SuppressWarnings("unchecked")
                AuthenticatingAuthorityBuilder authorityBuilder = (AuthenticatingAuthorityBuilder) builderFactory
                        .getBuilder(AuthenticatingAuthority.DEFAULT_ELEMENT_NAME);
                AuthenticatingAuthority authority = authorityBuilder.buildObject();
                // toASCIIString percent-escapes non-ASCII characters before the URI is stored as
                // the authority.
                authority.setURI(this.authenticatingAuthoritiesList.get(i).toASCIIString());
                authnContext.getAuthenticatingAuthorities().add(authority);
    
            }
        }
        
        if (this.authenticationContextClassReference != null) {
    
            @SuppressWarnings("unchecked")
            AuthnContextClassRefBuilder classRefBuilder = (AuthnContextClassRefBuilder) builderFactory.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
            AuthnContextClassRef classRef = classRefBuilder.buildObject();
            // Only a single class reference is supported, and it is written as its ASCII form.
            classRef.setAuthnContextClassRef(this.authenticationContextClassReference.toASCIIString());
            authnContext.setAuthnContextClassRef(classRef);
    
        }
        
        // The declaration URI goes in as the content of AuthnContextDeclRef.
        if (this.authenticationContextDecl != null) {
    
            @SuppressWarnings("unchecked")
            AuthnContextDeclRefBuilder declBuilder = (AuthnContextDeclRefBuilder) builderFactory.getBuilder(AuthnContextDeclRef.DEFAULT_ELEMENT_NAME);
            AuthnContextDeclRef decl = declBuilder.buildObject();
            decl.setAuthnContextDeclRef(this.authenticationContextDecl.toASCIIString());
            authnContext.setAuthnContextDeclRef(decl);
    
        }

        return authnContext;
    }

    /**
     * Reads the instant through its synchronized getter, so a concurrent setAuthenticationInstant
     * is seen consistently.
     */
    private AuthnStatement createAuthnStatement() {

        /* Building the AuthnStatement Object. */
        @SuppressWarnings("unchecked")
        AuthnStatementBuilder asb = (AuthnStatementBuilder) builderFactory.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
        AuthnStatement authnStatement = asb.buildObject();
        authnStatement.setAuthnInstant(getAuthenticationInstant());
        authnStatement.setSessionIndex(getSessionIndex());
        return authnStatement;
    }

    public void setSourceSite(String sourceSite) {
        // Stored only; create() does not put this value into the statement.
        this.sourceSite = sourceSite;

    }

    public void setDesitnationSite(String destinationSite) {
        this.destinationSite = destinationSite;

    }

    public String getSourceSite() {
        return this.sourceSite;
    }

    public String getDesitnationSite() {
        return this.destinationSite;
    }

    public void setSubjectDNS(String subjectDNS) {
        this.subjectDNS = subjectDNS;

    }

    public void setSubjectIP(String subjectIP) {
        this.subjectIP = subjectIP;

    }

    public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
        this.builderFactory = openSAMLBuilderFactory;

    }

    /**
     * @return the authenticationInstant
     */
    public synchronized DateTime getAuthenticationInstant() {
        // This getter and its setter are synchronized so the instant is read and written under
        // this object's lock; the other fields are not.
        return authenticationInstant;
    }

    /**
     * @param authnInstant
     *            the authenticationInstant to set
     */
    public synchronized void setAuthenticationInstant(DateTime authnInstant) {
        this.authenticationInstant = authnInstant;

    }

    public void setSessionIndex(String sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    public void setSessionNotOnOrAfter(DateTime sessionNotOnOrAfter) {
        this.sessionNotOnOrAfter = sessionNotOnOrAfter;
    }

    public void setAuthenticatingAuthorities(LinkedList<URI> authenticatingAuthorities) {
        this.authenticatingAuthoritiesList = authenticatingAuthorities;

    }

    /**
     * Takes one URI and replaces any earlier one; a null value leaves the class reference out of
     * the context.
     */
    public void setAuthenticationContextClassReferenceList(URI authenticationContextClassReferences) {
        this.authenticationContextClassReference = authenticationContextClassReferences;

    }

    /**
     * Takes one URI and replaces any earlier one; null leaves the declaration reference out of the
     * context.
     */
    public void setAuthenticationContextDeclReferenceList(URI authenticationContextDeclReferences) {
        this.authenticationContextDecl = authenticationContextDeclReferences;

    }

}

package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import java.net.URI;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.SubjectLocality;
import org.opensaml.saml2.core.impl.AuthenticatingAuthorityBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnContextDeclRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.SubjectLocalityBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * The Class AuthenticationStatement.
 */
public class AuthenticationStatement implements SAMLStatement {
	/** The Constant ASSERTION_TYPE. */
	public final static String ASSERTION_TYPE = "AUTHENTICATION";

	/**
	 * Get the only one. protected volatile AuthenticationStatement instance
	 */
	protected volatile AuthenticationStatement authStateFactory;

	/** The builder factory. */
	private XMLObjectBuilderFactory builderFactory;

	/** The subject ip. */
	private String subjectIP;

	/** The subject dns. */
	private String subjectDNS;

	/** The destination site. */
	private String destinationSite;

	/** The source site. */
	private String sourceSite;

	/** The authentication instant. */
	private DateTime authenticationInstant;

	/** The session index. */
	private String sessionIndex;

	/** The authenticating authorities list. */
	private LinkedList<URI> authenticatingAuthoritiesList;

	/** The authentication context class reference. */
	private URI authenticationContextClassReference;

	/** The authentication context decl reference. */
	private URI authenticationContextDecl;

	/** The session not on or after. */
	private DateTime sessionNotOnOrAfter;

	/** The saml authentication statement. */
	private org.opensaml.saml2.core.AuthnStatement samlAuthStat;

	/**
	 * Gets the single instance of AuthenticationStatement.
	 *
	 * @return single instance of AuthenticationStatement
	 */
	public AuthenticationStatement getInstance() {
		// The field is volatile so that a thread seeing it non-null also sees the fully built
		// object. The returned object is a fresh AuthenticationStatement with all fields null;
		// nothing set on this object is carried over.
		if (authStateFactory == null) {
			synchronized (AuthenticationStatement.class) {
				// This second check, made while holding the lock, stops two threads that both
				// passed the first check from each creating an instance.
				if (authStateFactory == null) {
					try {
						authStateFactory = new AuthenticationStatement();
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException(
								"Unable to instantiate the AuthenticationStatement: "
										+ e.getMessage(), e);
					} // end try
				}
			}
		}
		return authStateFactory;
	}

	/**
	 * Create the authentication statement.
	 *
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#create()
	 */
	public void create() throws GeneralSAMLException {
		// setBuilderFactory must be called first, because every builder here comes from that
		// factory. Each call replaces any statement built earlier.
		samlAuthStat = createAuthnStatement();
		AuthnContext authnContext = createAuthnContext();
		// A SubjectLocality is added only when a DNS name or an address is set. If only one is
		// set, the other stays null on that element.
		if ((subjectDNS != null) || (subjectIP != null)) {
			SubjectLocality subjectLocality = createSubjectLocality();
			samlAuthStat.setSubjectLocality(subjectLocality);
		}
		// The context is always attached, even when it holds no authorities, class reference or
		// declaration.
		samlAuthStat.setAuthnContext(authnContext);
		samlAuthStat.setAuthnInstant(getAuthenticationInstant());
		samlAuthStat.setSessionIndex(sessionIndex);
		// The value is copied as is, null included.
		samlAuthStat.setSessionNotOnOrAfter(sessionNotOnOrAfter);
	}

	/**
	 * Gets the sAML authentication statement.
	 *
	 * @return the sAML authentication statement
	 */
	public AuthnStatement getSAMLAuthenticationStatement() {
		return samlAuthStat;
	}

	/**
	 * Creates the subject locality.
	 *
	 * @return the org.opensaml.saml2.core. subject locality
	 */
	private SubjectLocality createSubjectLocality() {
		SubjectLocalityBuilder subjectLocalityBuilder = (SubjectLocalityBuilder) builderFactory
				.getBuilder(SubjectLocality.DEFAULT_ELEMENT_NAME);
		SubjectLocality subjectLocality = (SubjectLocality) subjectLocalityBuilder
				.buildObject();
		subjectLocality.setDNSName(subjectDNS);
		subjectLocality.setAddress(subjectIP);
		return subjectLocality;
	}

	/**
	 * Creates the authn context.
	 *
	 * @return the org.opensaml.saml2.core. authn context
	 */
	private AuthnContext createAuthnContext() {
		AuthnContextBuilder authnContextBuilder = (AuthnContextBuilder) builderFactory
				.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContext authnContext = authnContextBuilder.buildObject();
		// One AuthenticatingAuthority is added per URI, in list order. A null list adds none. Each
		// element must be non-null, because toASCIIString is called on it.
		if (authenticatingAuthoritiesList != null) {
			for (int index = 0; index < authenticatingAuthoritiesList.size(); index++) {
				AuthenticatingAuthorityBuilder authorityBuilder = (AuthenticatingAuthorityBuilder) builderFactory
						.getBuilder(AuthenticatingAuthority.DEFAULT_ELEMENT_NAME);
				AuthenticatingAuthority authority = (AuthenticatingAuthority) authorityBuilder
						.buildObject();
				authority.setURI(authenticatingAuthoritiesList.get(index)
						.toASCIIString());
				authnContext.getAuthenticatingAuthorities().add(authority);
			}
		}
		// A class reference element is added only when a URI has been set.
		if (authenticationContextClassReference != null) {
			AuthnContextClassRefBuilder classRefBuilder = (AuthnContextClassRefBuilder) builderFactory
					.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			AuthnContextClassRef classRef = (AuthnContextClassRef) classRefBuilder
					.buildObject();
			classRef.setAuthnContextClassRef(authenticationContextClassReference
					.toASCIIString());
			authnContext.setAuthnContextClassRef(classRef);
		}
		if (authenticationContextDecl != null) {
			AuthnContextDeclRefBuilder declBuilder = (AuthnContextDeclRefBuilder) builderFactory
					.getBuilder(AuthnContextDeclRef.DEFAULT_ELEMENT_NAME);
			AuthnContextDeclRef decl = (AuthnContextDeclRef) declBuilder
					.buildObject();
			// The declaration URI is stored as the content of the AuthnContextDeclRef element.
			decl.setAuthnContextDeclRef(authenticationContextDecl.toASCIIString());
			authnContext.setAuthnContextDeclRef(decl);
		}
		return authnContext;
	}

	/**
	 * Creates the authentication statement.
	 *
	 * @return the org.opensaml.saml2.core. authn statement
	 */
	private AuthnStatement createAuthnStatement() {
		AuthnStatementBuilder authnStatementBuilder = (AuthnStatementBuilder) builderFactory
				.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
		AuthnStatement authnStatement = (AuthnStatement) authnStatementBuilder
				.buildObject();
		// The instant and session index are read from the fields at the moment this method runs.
		authnStatement.setAuthnInstant(getAuthenticationInstant());
		authnStatement.setSessionIndex(getSessionIndex());
		return authnStatement;
	}

	/**
	 * Sets the source site.
	 *
	 * @param sourceSite
	 *            the new source site
	 */
	public void setSourceSite(String sourceSite) {
		this.sourceSite = sourceSite;
	}

	/**
	 * Sets the desitnation site.
	 *
	 * @param destinationSite
	 *            the new desitnation site
	 */
	public void setDesitnationSite(String destinationSite) {
		this.destinationSite = destinationSite;
	}

	/**
	 * Gets the source site.
	 *
	 * @return the source site
	 */
	public String getSourceSite() {
		return sourceSite;
	}

	/**
	 * Gets the desitnation site.
	 *
	 * @return the desitnation site
	 */
	public String getDesitnationSite() {
		return destinationSite;
	}

	/**
	 * Sets the subject dns.
	 *
	 * @param subjectDNS
	 *            the new subject dns
	 */
	public void setSubjectDNS(String subjectDNS) {
		this.subjectDNS = subjectDNS;
	}

	/**
	 * Sets the subject ip.
	 *
	 * @param subjectIP
	 *            the new subject ip
	 */
	public void setSubjectIP(String subjectIP) {
		this.subjectIP = subjectIP;
	}

	/**
	 * Sets the builder factory.
	 *
	 * @param openSAMLBuilderFactory
	 *            the new builder factory
	 */
	public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
		this.builderFactory = openSAMLBuilderFactory;
	}

	/**
	 * Gets the authentication instant.
	 *
	 * @return the authentication instant
	 */
	public synchronized DateTime getAuthenticationInstant() {
		return authenticationInstant;
	}

	/**
	 * Sets the authentication instant.
	 *
	 * @param authnInstant
	 *            the new authentication instant
	 */
	public synchronized void setAuthenticationInstant(DateTime authnInstant) {
		this.authenticationInstant = authnInstant;
	}

	/**
	 * Sets the session index.
	 *
	 * @param sessionIndex
	 *            the new session index
	 */
	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/**
	 * Gets the session index.
	 *
	 * @return the session index
	 */
	public String getSessionIndex() {
		return sessionIndex;
	}

	/**
	 * Sets the session not on or after.
	 *
	 * @param sessionNotOnOrAfter
	 *            the new session not on or after
	 */
	public void setSessionNotOnOrAfter(DateTime sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	/**
	 * Sets the authenticating authorities.
	 *
	 * @param authenticatingAuthorities
	 *            the new authenticating authorities
	 */
	public void setAuthenticatingAuthorities(
			LinkedList<URI> authenticatingAuthorities) {
		this.authenticatingAuthoritiesList = authenticatingAuthorities;
	}

	/**
	 * Sets the authentication context class reference.
	 *
	 * @param authenticationContextClassReferences
	 *            the new authentication context class reference
	 */
	public void setAuthenticationContextClassReferenceList(
			URI authenticationContextClassReferences) {
		this.authenticationContextClassReference = authenticationContextClassReferences;
	}

	/**
	 * Sets the authentication context decl reference.
	 *
	 * @param authenticationContextDeclReferences
	 *            the new authentication context decl reference
	 */
	public void setAuthenticationContextDeclReferenceList(
			URI authenticationContextDeclReferences) {
		this.authenticationContextDecl = authenticationContextDeclReferences;
	}
}

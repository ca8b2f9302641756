/*
 * Builds an OpenSAML AuthnStatement from values supplied through the setters. After
 * setBuilderFactory and the other setters, create builds the statement with its instant and
 * session index. It also builds an AuthnContext holding the authenticating authorities and the
 * optional class and declaration references, plus a SubjectLocality from the subject DNS name and
 * IP address, and attaches both. getSAMLAuthenticationStatement returns the result, which is null
 * before the first create.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.signer.GeneralSAMLException;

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
 * Builds a SAML authentication statement.
 */
public class AuthenticationStatement implements SAMLStatement{

	public static final String ASSERTION_TYPE = "AUTHENTICATION"; 
	/**
	 * Cache for getInstance; it is held per instance, while the lock is taken on the class.
	 */
	protected volatile AuthenticationStatement authStateFactory;
	private XMLObjectBuilderFactory builderFactory;
	private String subjectIP;
	private String subjectDNS;
	private String destinationSite;
	private String sourceSite;
	private DateTime authenticationInstant;
	private String sessionIndex;
	private LinkedList<URI> authenticatingAuthoritiesList;
	private URI authenticationContextClassReference;
	private URI authenticationContextDecl;
	private DateTime sessionNotOnOrAfter;
	private AuthnStatement samlAuthStat;
	
	

	/**
	 * Lazily creates a separate AuthenticationStatement with double-checked locking. The volatile
	 * field lets threads skip the lock once it is set, and the inner check stops a second
	 * creation. The returned object carries none of this object's settings.
	 */
	public AuthenticationStatement getInstance() {
		if(authStateFactory == null){
			synchronized(AuthenticationStatement.class){
				if(authStateFactory == null){
					try{
						authStateFactory = new AuthenticationStatement();
					}catch(Exception e){
						e.printStackTrace();
						throw new IllegalStateException("Unable to instantiate the AuthenticationStatement: "
								+ e.getMessage(), e);
					}
				}
			}
		}
		return authStateFactory;
	}
	
	@Override
	public void create() throws GeneralSAMLException {
		// The builder factory must be set first. Each create builds new objects and replaces any
		// earlier statement.
		samlAuthStat = createAuthnStatement();
		AuthnContext authnContext = createAuthnContext();
		SubjectLocality sl = createSubjectLocality();
		samlAuthStat.setAuthnContext(authnContext);
		samlAuthStat.setAuthnInstant(authenticationInstant);
		samlAuthStat.setSessionIndex(sessionIndex);
		// Fields that were never set stay null and are passed on as null; for example, with no
		// session end time the statement gets no end time.
		samlAuthStat.setSessionNotOnOrAfter(sessionNotOnOrAfter);
		// A SubjectLocality is attached on every create, even when both the DNS name and the
		// address are null.
		samlAuthStat.setSubjectLocality(sl);

	}
	
	/**
	 * @return the samlAuthnStat
	 */
	public AuthnStatement getSAMLAuthenticationStatement() {
		return samlAuthStat;
	}

	private SubjectLocality createSubjectLocality() {
		SubjectLocalityBuilder slb = (SubjectLocalityBuilder) builderFactory.getBuilder(SubjectLocality.DEFAULT_ELEMENT_NAME);
		SubjectLocality sl = slb.buildObject(); 
		sl.setDNSName(subjectDNS); 
		sl.setAddress(subjectIP); 
		return sl;
	}

	private AuthnContext createAuthnContext() {
		AuthnContextBuilder acb = (AuthnContextBuilder) 
				builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContext ac = acb.buildObject();
		// Each URI, in list order, becomes one AuthenticatingAuthority in its ASCII form, with
		// non-ASCII characters percent-encoded. A null list adds none, and a null entry throws
		// NullPointerException.
		if( authenticatingAuthoritiesList!= null ){
			for(int i = 0; i < authenticatingAuthoritiesList.size();i++){
				AuthenticatingAuthorityBuilder aab = (AuthenticatingAuthorityBuilder) builderFactory.
						getBuilder(AuthenticatingAuthority.DEFAULT_ELEMENT_NAME);
				AuthenticatingAuthority aa = aab.buildObject();
				aa.setURI(authenticatingAuthoritiesList.get(i).toASCIIString());
				ac.getAuthenticatingAuthorities().add( aa );
			}
		}

		// The class and declaration references are each added only when set.
		if( authenticationContextClassReference != null ){
			AuthnContextClassRefBuilder aab = (AuthnContextClassRefBuilder) builderFactory.
					getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			AuthnContextClassRef aa = aab.buildObject();
			aa.setAuthnContextClassRef(authenticationContextClassReference.toASCIIString());
			ac.setAuthnContextClassRef(aa);

		}

		if( authenticationContextDecl != null ){
			AuthnContextDeclRefBuilder aab = (AuthnContextDeclRefBuilder) 
					builderFactory.getBuilder(AuthnContextDeclRef.DEFAULT_ELEMENT_NAME);
			AuthnContextDeclRef aa = aab.buildObject();
			// The declaration URI is written as the content of AuthnContextDeclRef.
			aa.setAuthnContextDeclRef(authenticationContextDecl.toASCIIString());
			ac.setAuthnContextDeclRef(aa);

		}		
		return ac;
	}

	private AuthnStatement createAuthnStatement() {
		AuthnStatementBuilder asb = (AuthnStatementBuilder) 
				builderFactory.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
		AuthnStatement as = asb.buildObject(); 
		// Reads the instant through its synchronized getter, so the read holds this object's lock.
		as.setAuthnInstant(this.getAuthenticationInstant());
		as.setSessionIndex(this.getSessionIndex());
		return as;	
	}

	
	public void setSourceSite(String sourceSite) {
		this.sourceSite = sourceSite;
	}

	public void setDesitnationSite(String destinationSite) {
		this.destinationSite = destinationSite;
	}

	@Override
	public void setSubjectDNS(String subjectDNS) {
		this.subjectDNS = subjectDNS;
	}

	@Override
	public void setSubjectIP(String subjectIP) {
		this.subjectIP = subjectIP;
		
	}
	
	@Override
	public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
		this.builderFactory = openSAMLBuilderFactory;
	}

	/**
	 * @return the authenticationInstant
	 */
	public synchronized DateTime getAuthenticationInstant() {
		return authenticationInstant;
	}

	/**
	 * @param authnInstant the authenticationInstant to set
	 */
	public synchronized void setAuthenticationInstant(DateTime authnInstant) {
		this.authenticationInstant = authnInstant;
	}

	/**
	 * @param sessionIndex the sessionIndex to set
	 */
	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/**
	 * @return the sessionIndex
	 */
	public String getSessionIndex() {
		return sessionIndex;
	}
	
	/**
	 * @param sessionNotOnOrAfter the sessionNotOnOrAfter to set
	 */
	public void setSessionNotOnOrAfter(DateTime sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	/**
	 * @param authenticatingAuthorities the authenticatingAuthorities to set
	 */
	public void setAuthenticatingAuthorities(LinkedList<URI> authenticatingAuthorities) {
		// The list is stored by reference and read only when create runs.
		this.authenticatingAuthoritiesList = authenticatingAuthorities;
	}

	/**
	 * @param authenticationContextClassReferences the authenticationContextClassReference to set
	 */
	public void setAuthenticationContextClassReferenceList(URI authenticationContextClassReferences) {
		this.authenticationContextClassReference = authenticationContextClassReferences;
	}

	/**
	 * @param authenticationContextDeclReferences the authenticationContextDecl to set
	 */
	public void setAuthenticationContextDeclReferenceList(URI authenticationContextDeclReferences) {
		this.authenticationContextDecl = authenticationContextDeclReferences;
	}

	

}

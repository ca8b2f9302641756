package com.lanbelor.saml.assertion.builders;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml.saml2.core.AuthnRequest;
import org.w3c.dom.Element;

public class AuthnRequestBuilder 
{

    protected final AuthnRequestBuilderImpl authnRequestFactory;
    
    private Element domRepresentation;
    
    /**
     * Builds the AuthnRequest and generates the DOM representation
     * @param sessCtx the protocol session context
     * @param cert the certificate used for the signature
     * @param key the private key used for the signature
     * @throws IllegalAccessException 
     * @throws NoSuchFieldException 
     * @throws GeneralSAMLException 
     */
    public AuthnRequestBuilder( ProtocolSessionContext sessCtx, X509Certificate cert, PrivateKey key) throws IllegalAccessException, NoSuchFieldException, GeneralSAMLException{
        // Missing algorithms are written back into the caller's session context, defaulting to
        // SHA-256 digests and RSA with SHA-256 signatures.
        if(sessCtx.getDigestReferenceSignatureAlgorithm() == null) sessCtx.setDigestReferenceSignatureAlgorithm( "http://www.w3.org/2001/04/xmlenc#sha256" );
        if (sessCtx.getSignatureAlgorithm() == null) sessCtx.setSignatureAlgorithm( "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" );
        
        this.authnRequestFactory = new AuthnRequestBuilderImpl( sessCtx, cert, key, sessCtx.isUseKeyNamesInKeyInfo(), sessCtx.isUseKeyValuesInKeyInfo(), sessCtx.isUseDetailsInKeyInfo(), sessCtx.getDigestReferenceSignatureAlgorithm(),
                                                                sessCtx.getSignatureAlgorithm() );
        // The DOM is built once, in the constructor; later changes to the session context do not
        // affect it.
        this.domRepresentation = authnRequestFactory.createDOM();
        
    }
      
    public Element getDOM(){
        return this.domRepresentation;
    }



    public AuthnRequest getAuthnRequest()
    {
        return authnRequestFactory.getAuthnRequest();
    }
    
}

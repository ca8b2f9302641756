/*
 * Builds and signs an XACML 2.0 policy query carried over SAML, all inside the constructor.
 * Settings from the session context feed an AssertionContextImpl, which supplies the Issuer, the
 * KeyInfo, the Signature and the final signing step. Before signing, the query gets a fresh ID,
 * its destination, a UTC issue instant, the issuer, and one reference per requested policy and
 * policy set. Afterwards getPolicyQueryType returns the query object and getDOM returns the signed
 * element.
 */
package com.lanbelor.saml.assertion.builders;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.xacml.policy.IdReferenceType;
import org.opensaml.xacml.policy.impl.IdReferenceTypeImplBuilder;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyQueryTypeImplBuilder;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.w3c.dom.Element;

public class PolicyQueryBuilder extends AssertionContext {
	
	 /**
	  * Taken from the inherited AssertionContext when the object is created, and used by the query
	  * and reference builders below.
	  */
	 private final XMLObjectBuilderFactory builderFactory = getOpenSAMLBuilderFactory();
	 private Element dom;
	 private XACMLPolicyQueryType policyQueryType;
	
	/**
	 * Signing is the last step, so every reference added before it is covered by the signature. A
	 * SignatureException is rethrown as GeneralSAMLException.
	 */
	public PolicyQueryBuilder(SessionContext sessCtx) throws GeneralSAMLException {
		
		XACMLPolicyQueryType policyQuery = createPolicyQuery();
		policyQuery.setDestination(sessCtx.getPolicyQueryDestination());
		policyQuery.setIssueInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		// Carries the issuer attributes, key material, KeyInfo options, algorithms and validity
		// bounds from the session context.
		AssertionContextImpl aci = new AssertionContextImpl(sessCtx.getIssuerValue(), 
				sessCtx.getIssuerSPProvidedId(),
				sessCtx.getIssuerNameQualifier(),
				sessCtx.getIssuerSPNameQualifier(),
				sessCtx.getIssuerFormat(),
				sessCtx.getPrivateKey(), 
				sessCtx.getCertificates(), 
				sessCtx.isUseKeyNamesInKeyInfo(), 
				sessCtx.isUseKeyValuesInKeyInfo(), 
				sessCtx.isUseDetailsInKeyInfo(),
				sessCtx.getSignatureAlgorithm(),
				sessCtx.getDigestReferenceSignatureAlgorithm(),
				sessCtx.getNotOnOrAfter(), sessCtx.getNotBefore());
		
		
		policyQueryType = createPolicyQuery();
		policyQueryType.setDestination(sessCtx.getPolicyQueryDestination());
		// The issue instant is converted to UTC explicitly.
		policyQueryType.setIssueInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		policyQueryType.setIssuer(aci.createIssuer());
		// Both lists must be non-null, because a for-each over null throws; an empty list simply
		// adds no references.
		List<PolicyId> policyIdList = sessCtx.getPolicyReferences();
		List<PolicySetId> policySetIdList = sessCtx.getPolicySetReferences();
		
		
		
		for(PolicyId polid : policyIdList) {
			policyQueryType.getPolicyIdReferences().add(buildPolicyIdReference(polid.getId().toASCIIString()));
		}
		
		for(PolicySetId polid : policySetIdList) {
			policyQueryType.getPolicySetIdReferences().add(buildPolicySetIdReference(polid.getId().toASCIIString()));
		}	
		
		
		// The KeyInfo is built from the whole certificate list, while the signature below takes
		// only the first entry of that list.
		KeyInfo ki = aci.generateKeyInfo(sessCtx.getCertificates());
		
		Signature signature = aci.generateSignature(ki, sessCtx.getCertificates().get(0), sessCtx.getPrivateKey());
		policyQueryType.setSignature(signature);
		// Must come after setSignature, which creates the content reference whose digest this call
		// changes.
		AuthnRequestBuilderImpl.setReferenceDigestAlgorithm(signature, sessCtx.getDigestReferenceSignatureAlgorithm());
		try {
			dom = aci.signAndConvert(policyQueryType, signature);
		} catch (SignatureException e) {
			throw new GeneralSAMLException(e);
		}
		
		
	}
	
	
	 
	 /**
	  * The element is XACMLPolicyQuery in the XACML 2.0 SAML protocol namespace, with prefix
	  * xacml-samlp. The ID gets an underscore prefix so it cannot start with a digit.
	  */
	 private XACMLPolicyQueryType createPolicyQuery(){

	        XACMLPolicyQueryTypeImplBuilder xacmlPolicyTypeQueryBuilder = 
	        		(XACMLPolicyQueryTypeImplBuilder) builderFactory.getBuilder(XACMLPolicyQueryType.DEFAULT_ELEMENT_NAME_XACML20);
	        
	        XACMLPolicyQueryType xacmlQuery = 
	        		xacmlPolicyTypeQueryBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:protocol", "XACMLPolicyQuery", "xacml-samlp");
	        
	        UUID uuid = UUID.randomUUID();
			xacmlQuery.setID("_" + uuid.toString());
			xacmlQuery.setVersion(SAMLVersion.VERSION_20);
	        return xacmlQuery;
	    }


	    /**
	     * Builds a PolicyIdReference in the XACML 2.0 policy namespace with prefix xacml, holding
	     * the policy URI as its text.
	     */
	    private IdReferenceType buildPolicyIdReference(String policyId) {
	        IdReferenceTypeImplBuilder idRefTypeImplBuilder =
	                (IdReferenceTypeImplBuilder) builderFactory
	                        .getBuilder(IdReferenceType.POLICY_ID_REFERENCE_ELEMENT_NAME);

	        IdReferenceType id = idRefTypeImplBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "PolicyIdReference",
	                "xacml");
	        id.setValue(policyId);

	        return id;
	    }

	    /**
	     * Same as buildPolicyIdReference but for a PolicySetIdReference. It is protected, so
	     * subclasses can use or override it.
	     */
	    protected IdReferenceType buildPolicySetIdReference(String policyId) {
	        IdReferenceTypeImplBuilder idRefTypeImplBuilder =
	                (IdReferenceTypeImplBuilder) builderFactory
	                        .getBuilder(IdReferenceType.POLICY_SET_ID_REFERENCE_ELEMENT_NAME);

	        IdReferenceType id = idRefTypeImplBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "PolicySetIdReference",
	                "xacml");
	        id.setValue(policyId);

	        return id;
	    }


		/**
		 * @return the policyQueryType
		 */
		public XACMLPolicyQueryType getPolicyQueryType() {
			return policyQueryType;
		}


		/**
		 * @return the dom
		 */
		public Element getDOM() {
			// The signed element set by the constructor; it is never null once construction has
			// returned.
			return dom;
		}

}

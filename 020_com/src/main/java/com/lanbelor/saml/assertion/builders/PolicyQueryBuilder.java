/*
 * Builds a signed XACML 2.0 policy query for the SAML 2.0 profile entirely inside the constructor
 * and keeps the result as a DOM element for getDOM. The query gets a fresh underscore-prefixed
 * UUID as its ID, SAML version 2.0, the session's destination, a UTC issue instant and an issuer
 * made by an AssertionContextImpl. One PolicyIdReference is added per policy reference and one
 * PolicySetIdReference per policy set reference, in list order. The same AssertionContextImpl then
 * builds the KeyInfo and signature from the session's certificates and private key, and signs the
 * query and converts it to DOM.
 */
package com.lanbelor.saml.assertion.builders;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.common.SAMLVersion;
import org.opensaml.xacml.policy.IdReferenceType;
import org.opensaml.xacml.policy.impl.IdReferenceTypeImplBuilder;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyQueryTypeImplBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

/**
 * <p>
 * This builder creates a signed XACML 2.0 policy query for SAML 2.0. 
 * The object includes a generated ID as well as a valid SAML Issuer element.
 * </p>
 *
 * <p>
 * The element can be accessed by calling <code>getDOM()</code> on the initialized
 * object.
 * </p>
 *
 */
public class PolicyQueryBuilder extends AssertionContext {

    /**
     * Shared builder factory inherited from AssertionContext; createPolicyQuery and both reference
     * builders read it.
     */
    private final XMLObjectBuilderFactory builderFactory;
    /**
     * Set only once signing succeeds; if signing fails, the constructor throws and no instance
     * exists.
     */
    private Element dom;

    public PolicyQueryBuilder(final SessionContext sessCtx) throws GeneralSAMLException {
        // Must run before any createPolicyQuery or reference-builder call, because those read
        // builderFactory and would throw NullPointerException on null.
        this.builderFactory = this.getOpenSAMLBuilderFactory();

        XACMLPolicyQueryType policyQuery = createPolicyQuery();
        policyQuery.setDestination(sessCtx.getPolicyQueryDestination());
        policyQuery.setIssueInstant(new DateTime().toDateTime(DateTimeZone.UTC));

        AssertionContextImpl aci = new AssertionContextImpl(
                sessCtx.getIssuerValue(),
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
                sessCtx.getNotOnOrAfter(),
                sessCtx.getNotBefore()
                );

        XACMLPolicyQueryType policyQueryType = createPolicyQuery();
        policyQueryType.setDestination(sessCtx.getPolicyQueryDestination());
        policyQueryType.setIssueInstant(new DateTime().toDateTime(DateTimeZone.UTC));
        policyQueryType.setIssuer(aci.createIssuer());

        // Both lists are iterated directly: an empty list adds no references, and a null list
        // throws NullPointerException.
        List<PolicyId> policyIdList = sessCtx.getPolicyReferences();
        List<PolicySetId> policySetIdList = sessCtx.getPolicySetReferences();

        for(PolicyId polid : policyIdList){
            // Each reference carries the ASCII string form of the id.
            policyQueryType.getPolicyIdReferences().add(buildPolicyIdReference(polid.getId().toASCIIString()));
        }

        for(PolicySetId polid : policySetIdList){
            policyQueryType.getPolicySetIdReferences().add(buildPolicySetIdReference(polid.getId().toASCIIString()));
        }

        KeyInfo ki = aci.generateKeyInfo(sessCtx.getCertificates());
        // The first certificate in the list signs the query, so an empty list throws
        // IndexOutOfBoundsException and a non-X509 entry throws ClassCastException.
        Signature signature = aci.generateSignature(ki, (X509Certificate) sessCtx.getCertificates().get(0), sessCtx.getPrivateKey());

        // The signature is attached to the query before signAndConvert, which is given the same
        // Signature object to compute.
        policyQueryType.setSignature(signature);

        try {
            this.dom = aci.signAndConvert(policyQueryType, signature);
        } catch (SignatureException e) {
            // Wrapping keeps GeneralSAMLException as the constructor's only checked exception.
            throw new GeneralSAMLException(e);
        }

    }

    private XACMLPolicyQueryType createPolicyQuery() {

        XACMLPolicyQueryTypeImplBuilder xacmlPolicyTypeQueryBuilder = (XACMLPolicyQueryTypeImplBuilder)builderFactory
                .getBuilder(XACMLPolicyQueryType.DEFAULT_ELEMENT_NAME_XACML20);

        // The element uses the XACML 2.0 SAML protocol namespace, local name XACMLPolicyQuery and
        // prefix xacml-samlp.
        XACMLPolicyQueryType xacmlQuery = xacmlPolicyTypeQueryBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:protocol",
                "XACMLPolicyQuery", "xacml-samlp");

        // The UUID will generate a new unique ID each time it's called.
        UUID uuid = UUID.randomUUID();

        // XML ID values may not start with a digit, and a UUID string can, so the leading
        // underscore keeps the ID valid.
        xacmlQuery.setID("_"+uuid.toString());

        xacmlQuery.setVersion(SAMLVersion.VERSION_20);

        return xacmlQuery;

    }

    /**
     * The PolicyIdReference is built in the XACML 2.0 policy namespace with prefix xacml, and the
     * given id becomes its text value.
     */
    private IdReferenceType buildPolicyIdReference(String policyId) {
        IdReferenceTypeImplBuilder idRefTypeImplBuilder = (IdReferenceTypeImplBuilder) builderFactory
                .getBuilder(IdReferenceType.POLICY_ID_REFERENCE_ELEMENT_NAME);

        IdReferenceType id = idRefTypeImplBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:policy:schema:os",
                "PolicyIdReference",
                "xacml");

        id.setValue(policyId);

        return id;
    }

    /**
     * Same as buildPolicyIdReference, except that the element is PolicySetIdReference.
     */
    protected IdReferenceType buildPolicySetIdReference(String policyId) {
        IdReferenceTypeImplBuilder idRefTypeImplBuilder = (IdReferenceTypeImplBuilder) builderFactory
                .getBuilder(IdReferenceType.POLICY_SET_ID_REFERENCE_ELEMENT_NAME);

        IdReferenceType id = idRefTypeImplBuilder.buildObject("urn:oasis:names:tc:xacml:2.0:policy:schema:os",
                "PolicySetIdReference",
                "xacml");

        id.setValue(policyId);
        
        return id;
    }

    /**
     * Returns a DOM representation of the signed policy query
     * @return Element the DOM representation of this policy query
     **/
    public Element getDOM(){
        // Returns the element produced by signAndConvert in the constructor.
        return dom;
    }
}

/*
 * Assembles a SAML 2.0 Response from a status code, an optional issuer, extensions and assertions.
 * It then either marshals the Response to DOM or, when both a certificate and a private key are
 * given, attaches a signature and signs it. createResponse is the entry point; it stores the
 * resulting DOM and Response in fields read by the getters, and goes through createDOM and
 * signAndConvert on the signed path. Object creation and the KeyInfo and signature setup are
 * delegated to AuthnRequestBuilderImpl.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utilities;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Extensions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public class SAMLResponseBuilder {

    private Element dom;
    private Response response;

    /**
     * A null code throws before anything is built. A null issuer omits the Issuer element, null
     * assertions add none, and a null cert or key yields an unsigned response. Marshalling and
     * signing failures are rethrown as IllegalStateException, leaving dom and response with their
     * earlier values.
     */
    public Response createResponse(Assertion[] assertions, String issuer, String consent, String destination, Extensions ext, String inResponseTo,
            String issuerFormat, String nameQualifier, String spNameQualifier, String spProvidedId, StatusCode code, X509Certificate cert, PrivateKey key,
            boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo, String referenceDigestAlgorithm, String signatureAlgorithm)
                    throws IllegalAccessException, NoSuchFieldException {
        // sanity checks
        if (code == null) {

            throw new IllegalStateException("StatusCode can't be null");

        }

        final Response samlResponse = b(Response.class);
        samlResponse.setConsent(consent);
        samlResponse.setDestination(destination);
        if (ext != null) {

            samlResponse.setExtensions(ext);

        }

        final UUID uuid = UUID.randomUUID();
        // The underscore keeps the ID a valid XML NCName, since a UUID string may begin with a
        // digit.
        samlResponse.setID("_" + uuid.toString());
        samlResponse.setVersion(SAMLVersion.VERSION_20);
        samlResponse.setIssueInstant(new DateTime());

        samlResponse.setInResponseTo(inResponseTo);

        if (issuer != null) {

            final Issuer issuerObject = b(Issuer.class);
            issuerObject.setValue(issuer);
            // Format and the qualifiers are copied as given, nulls included, so only issuer
            // decides whether an Issuer element appears.
            issuerObject.setFormat(issuerFormat);
            issuerObject.setNameQualifier(nameQualifier);
            issuerObject.setSPNameQualifier(spNameQualifier);
            issuerObject.setSPProvidedID(spProvidedId);
            samlResponse.setIssuer(issuerObject);

        }

        final Status status = b(Status.class);
        final StatusCode statusCode = code;
        // The given code is used as the top-level StatusCode, with its own value and any
        // subordinate code.
        status.setStatusCode(statusCode);
        samlResponse.setStatus(status);

        if (assertions != null) {

            // Assertions are appended in array order, and null entries are not filtered out.
            for (int i = 0; i < assertions.length; i++) {

                samlResponse.getAssertions().add(assertions[i]);

            }

        }

        // Signing needs both cert and key; with either one missing, the response is only
        // marshalled and no error is raised.
        if ((cert == null) || (key == null)) {

            // no need to sign the response
            try {

                dom = SAML2Utilities.toElement(samlResponse);

            } catch (final GeneralSAMLException e) {

                throw new IllegalStateException("Unable to marshall, ", e);

            }

        } else {

            try {

                dom = createDOM(cert, key, samlResponse, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo, referenceDigestAlgorithm, signatureAlgorithm);

            } catch (IllegalArgumentException | SecurityException | GeneralSAMLException e) {

                throw new IllegalStateException("Unable to sign, ", e);

            }

        }

        // response is recorded only after dom has been produced, so a failure leaves both fields
        // unchanged.
        this.response = samlResponse;
        return samlResponse;

    }

    /**
     * Every SAML object in this class is built through this helper; reflection failures from the
     * delegate propagate as IllegalAccessException or NoSuchFieldException.
     */
    public static <T> T b(Class<T> clazz) throws IllegalAccessException, NoSuchFieldException {
        return AuthnRequestBuilderImpl.buildSAMLObject(clazz);
    }

    /**
     * 
     * Sign a SAML Response and produce a full XML
     * 
     * @param certificate
     *            certificate used for signature
     * @param key
     *            key used for signature
     * @param samlResponse
     *            the response to sign
     * @param useKeyNamesInKeyInfo
     *            whether to Build a KeyName tag within the KeyInfo element
     * @param useKeyValuesInKeyInfo
     *            whether to Build a KeyValue tag within the KeyInfo element
     * @param useDetailsInKeyInfo
     *            whether to Build x509 data within the KeyInfo element
     * @param referenceDigestAlgorithm
     *            the algorithm the signing mechanism uses for the hash
     * @param signatureAlgorithm
     *            Signature mechanism
     * @return returns the signed Response as XML
     * @throws GeneralSAMLException
     * @throws SecurityException
     * 
     */
    public Element createDOM(X509Certificate certificate, PrivateKey key, Response samlResponse, boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo,
            boolean useDetailsInKeyInfo, String referenceDigestAlgorithm, String signatureAlgorithm)
                    throws GeneralSAMLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
        // The single certificate is wrapped in a list because the KeyInfo helper takes a list;
        // cert.get(0) below is that same certificate.
        final LinkedList<X509Certificate> cert = new LinkedList<>();
        cert.add(certificate);
        final KeyInfo ki = AuthnRequestBuilderImpl.generateKeyInfo(cert, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo);

        final Signature signature = AuthnRequestBuilderImpl.generateSignature(ki, cert.get(0), key, referenceDigestAlgorithm, signatureAlgorithm);

        // The signature must be on the response before marshalling so that its element is inside
        // the DOM that signAndConvert signs.
        samlResponse.setSignature(signature);
        AuthnRequestBuilderImpl.setReferenceDigestAlgorithm(signature, referenceDigestAlgorithm);

        try {

            return signAndConvert(samlResponse, signature);

        } catch (final SignatureException e) {

            // The SignatureException is wrapped in GeneralSAMLException, which createResponse then
            // rethrows as IllegalStateException.
            throw new GeneralSAMLException(e);

        }

    }

    /**
     * Marshalling builds the DOM first, then Signer.signObject writes the digest and
     * SignatureValue into that same tree, which is returned.
     */
    public Element signAndConvert(XMLObject xmlObject, Signature signature) throws GeneralSAMLException, SignatureException {
        Element el = null;
        el = SAML2Utilities.toElement(xmlObject);
        Signer.signObject(signature);
        return el;
    }

    // getters and setters

    public final Element getDom() {
        // null until createResponse has completed successfully or setDom is called.
        return dom;
    }

    public final void setDom(Element dom) {
        this.dom = dom;
    }

    public final Response getResponse() {
        return response;
    }

    public final void setResponse(Response response) {
        this.response = response;
    }

}

/*
 * Builds a SAML 2.0 ArtifactResponse that wraps a given SAML message with a status code, an
 * optional issuer and optional extensions, and marshals it to a DOM Element, signed when both a
 * certificate and a key are given. All signing options arrive as arguments to
 * createArtifactResponse and are forwarded to createDOM, which attaches a Signature and lets
 * signAndConvert marshal and then sign. On success the Element is stored in dom and the response
 * in artifact, and both can be read through getters.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utilities;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.Extensions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public class ArtifactResponseBuilder
  {
    private Element dom;

    private ArtifactResponse artifact;

    /**
     * 
     * @param message
     * @param consent
     * @param destination
     * @param ext
     * @param inResponseTo
     * @param issuer
     * @param issuerFormat
     * @param nameQualifier
     * @param spNameQualifier
     * @param spProvidedId
     * @param code
     * @param cert
     * @param key
     * @param useKeyNamesInKeyInfo
     * @param useKeyValuesInKeyInfo
     * @param useDetailsInKeyInfo
     * @param referenceDigestAlgorithm
     * @param signatureAlgorithm
     * @return the generated ArtifactResponse
     * @throws NoSuchFieldException 
     * @throws IllegalAccessException 
     */
    public ArtifactResponse createArtifactResponse(SAMLObject message, String consent, String destination, Extensions ext, String inResponseTo, String issuer,
                                                   String issuerFormat, String nameQualifier, String spNameQualifier, String spProvidedId, StatusCode code,
                                                   X509Certificate cert, PrivateKey key, boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo,
                                                   boolean useDetailsInKeyInfo, String referenceDigestAlgorithm,
                                                   String signatureAlgorithm) throws IllegalAccessException, NoSuchFieldException
      {

        // The status code is checked first, so a null code fails before anything is built.
        if (code == null)
          {
            throw new IllegalStateException("StatusCode can't be null");
          }

        // Build the response message
        ArtifactResponse ar = b(ArtifactResponse.class);
        // message, consent and destination are set as given even when null, whereas extensions are
        // only set when present.
        ar.setMessage(message);
        ar.setConsent(consent);
        ar.setDestination(destination);
        if (ext != null)
          {
            ar.setExtensions(ext);
          }

        UUID uuid = UUID.randomUUID();
        // The underscore prefix keeps the ID a valid XML ID, since a UUID string may begin with a
        // digit.
        ar.setID("_" + uuid.toString());

        ar.setInResponseTo(inResponseTo);
        ar.setIssueInstant(new DateTime());
        // Only the issuer value decides whether an Issuer is added. When it is, format and the
        // qualifiers are copied even if null; when it is null, they are dropped entirely.
        if (issuer != null)
          {
            Issuer i = b(Issuer.class);
            i.setValue(issuer);
            i.setFormat(issuerFormat);
            i.setNameQualifier(nameQualifier);
            i.setSPNameQualifier(spNameQualifier);
            i.setSPProvidedID(spProvidedId);
            ar.setIssuer(i);
          }
        // Set the version for the SAML object
        ar.setVersion(SAMLVersion.VERSION_20);

        // Construct the status
        Status s = b(Status.class);
        // The given code is used as the top-level StatusCode.
        StatusCode sc = code;
        // The caller's StatusCode object is attached directly, with whatever nested codes it
        // already carries; no subcodes are added here.
        s.setStatusCode(sc);
        ar.setStatus(s);

        // If either the certificate or the key is null, the response is marshalled without a
        // signature instead of being rejected.
        if ((cert != null) && (key != null))
          {
            try
              {
                // Marshall and Sign
                dom = createDOM(cert, key, ar, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo, referenceDigestAlgorithm, signatureAlgorithm);
              }
            catch (IllegalArgumentException | SecurityException | GeneralSAMLException e)
              {
                // Signing failures surface unchecked, while IllegalAccessException and
                // NoSuchFieldException from createDOM propagate as declared.
                throw new IllegalStateException("Unable to sign, ", e);
              }
          }
        else
          try
            {
              // Marshall without Signature
              dom = SAML2Utilities.toElement(ar);
            }
          catch (GeneralSAMLException e)
            {
              throw new IllegalStateException("Unable to marshall, ", e);
            }
        // This is assigned only after marshalling succeeds, so on any failure both artifact and
        // dom keep the values from an earlier call.
        artifact = ar;
        return ar;
      }

    public Element createDOM(X509Certificate certificate, PrivateKey key, ArtifactResponse ar, boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo,
                             boolean useDetailsInKeyInfo, String referenceDigestAlgorithm,
                             String signatureAlgorithm) throws GeneralSAMLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException
      {
        // The single certificate is wrapped in a list for generateKeyInfo, and cert.get(0) passes
        // that same certificate to generateSignature.
        LinkedList<X509Certificate> cert = new LinkedList<X509Certificate>();
        cert.add(certificate);
        KeyInfo ki = AuthnRequestBuilderImpl.generateKeyInfo(cert, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo);
        Signature signature = AuthnRequestBuilderImpl.generateSignature(ki, cert.get(0), key, referenceDigestAlgorithm, signatureAlgorithm);
        // Attaching the signature before marshalling places the Signature element in the DOM,
        // where signing then fills it in.
        ar.setSignature(signature);
        AuthnRequestBuilderImpl.setReferenceDigestAlgorithm(signature, referenceDigestAlgorithm);
        try
          {
            return signAndConvert(ar, signature);
          }
        catch (SignatureException e)
          {
            throw new GeneralSAMLException(e);
          }
      }

    public Element signAndConvert(XMLObject a, Signature signature) throws GeneralSAMLException, SignatureException
      {
        // Signer.signObject works on the marshalled DOM, so marshalling must happen first; the
        // signed result is the same Element that is returned.
        Element el = SAML2Utilities.toElement(a);
        Signer.signObject(signature);

        return el;
      }

    /**
     * Delegates creation of an empty SAML object of the given type to
     * AuthnRequestBuilderImpl.buildSAMLObject.
     */
    public static <T> T b(Class<T> clazz) throws IllegalAccessException, NoSuchFieldException
      {
        return AuthnRequestBuilderImpl.buildSAMLObject(clazz);
      }

    public final Element getDom()
      {
        return dom;
      }

    public final ArtifactResponse getArtifact()
      {
        return artifact;
      }
  }

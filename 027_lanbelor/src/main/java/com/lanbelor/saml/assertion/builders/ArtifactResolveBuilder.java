/*
 * Builds a SAML 2.0 ArtifactResolve request that carries a given artifact string and an optional
 * issuer, then marshals it to a DOM Element, signed when both a certificate and a private key are
 * supplied. createArtifactResolve creates the object, createDOM attaches a signature assembled
 * from this builder's KeyInfo and algorithm settings, and signAndConvert marshals and then signs.
 * The Element is kept in dom while the object itself is returned, so getDom reflects the most
 * recent successful call. The key-info and algorithm setters must be called before
 * createArtifactResolve to affect the signature.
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
import org.opensaml.saml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml.saml2.core.Artifact;
import org.opensaml.saml.saml2.core.ArtifactResolve;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public class ArtifactResolveBuilder
  {
    private Element dom;

    private static SAML2ArtifactType0004 artifact;

    private boolean useKeyNamesInKeyInfo;

    /**
     * Key values are included in the KeyInfo by default; key names and certificate details stay
     * off unless set.
     */
    private boolean useKeyValuesInKeyInfo = true;

    private boolean useDetailsInKeyInfo;

    /**
     * The defaults are SHA-256 for reference digests and RSA with SHA-256 for the signature, both
     * given as algorithm URIs.
     */
    private String referenceDigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";

    private String signatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * 
     * @param cert
     * @param key
     * @param artifact, the artifact to be resolved
     * @param issuer
     * @return the generated ArtifactResolve
     * @throws NoSuchFieldException 
     * @throws IllegalAccessException 
     * 
     */
    public ArtifactResolve createArtifactResolve(X509Certificate cert, PrivateKey key, String artifact, String issuer) throws IllegalAccessException, NoSuchFieldException
      {

        // A null artifact fails before any object is built, so no partial request is produced.
        if (artifact == null)
          throw new IllegalArgumentException("No artifact has been passed");
        ArtifactResolve ar = b(ArtifactResolve.class);
        UUID uuid = UUID.randomUUID();
        // The underscore prefix keeps the ID a valid XML ID, which must not start with a digit as
        // a UUID string may.
        ar.setID("_" + uuid.toString());
        // Set the version for the SAML object
        ar.setVersion(SAMLVersion.VERSION_20);
        ar.setIssueInstant(new DateTime());
        Artifact a = b(Artifact.class);
        a.setArtifact(artifact);
        ar.setArtifact(a);
        if (issuer != null)
          {
            Issuer i = b(Issuer.class);
            i.setValue(issuer);
            ar.setIssuer(i);
          }

        // Signing needs both parts; if either is null, the request is marshalled unsigned rather
        // than rejected.
        if ((cert != null) && (key != null))
          {
            try
              {
                // Marshall and Sign
                dom = createDOM(cert, key, ar);
              }
            catch (IllegalArgumentException | SecurityException | GeneralSAMLException e)
              {
                // Signing failures are rethrown unchecked, and dom keeps its previous value
                // because the assignment never happens. IllegalAccessException and
                // NoSuchFieldException from createDOM propagate unchanged.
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
        return ar;
      }

    /**
     * Shorthand that delegates object creation to AuthnRequestBuilderImpl.buildSAMLObject for the
     * given type.
     */
    public static <T> T b(Class<T> clazz) throws IllegalAccessException, NoSuchFieldException
      {
        return AuthnRequestBuilderImpl.buildSAMLObject(clazz);
      }

    public Element createDOM(X509Certificate certificate, PrivateKey key, ArtifactResolve ar)
            throws GeneralSAMLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException
      {

        // generateKeyInfo takes a list, so the single certificate is wrapped, and cert.get(0) is
        // that same certificate.
        LinkedList<X509Certificate> cert = new LinkedList<X509Certificate>();
        cert.add(certificate);
        KeyInfo ki = AuthnRequestBuilderImpl.generateKeyInfo(cert, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo);
        Signature signature = AuthnRequestBuilderImpl.generateSignature(ki, cert.get(0), key, referenceDigestAlgorithm, signatureAlgorithm);
        // The signature is attached before marshalling so that the marshalled element contains the
        // Signature element to be filled in.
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
        // Marshalling must come first, because Signer.signObject computes the signature over the
        // DOM already produced and writes the value into the same Element that is returned.
        Element el = SAML2Utilities.toElement(a);
        Signer.signObject(signature);

        return el;
      }

    public final boolean isUseKeyNamesInKeyInfo()
      {
        return useKeyNamesInKeyInfo;
      }

    public final void setUseKeyNamesInKeyInfo(boolean useKeyNamesInKeyInfo)
      {
        this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
      }

    public final boolean isUseKeyValuesInKeyInfo()
      {
        return useKeyValuesInKeyInfo;
      }

    public final void setUseKeyValuesInKeyInfo(boolean useKeyValuesInKeyInfo)
      {
        this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
      }

    public final boolean isUseDetailsInKeyInfo()
      {
        return useDetailsInKeyInfo;
      }

    public final void setUseDetailsInKeyInfo(boolean useDetailsInKeyInfo)
      {
        this.useDetailsInKeyInfo = useDetailsInKeyInfo;
      }

    public final String getReferenceDigestAlgorithm()
      {
        return referenceDigestAlgorithm;
      }

    public final void setReferenceDigestAlgorithm(String referenceDigestAlgorithm)
      {
        this.referenceDigestAlgorithm = referenceDigestAlgorithm;
      }

    public final String getSignatureAlgorithm()
      {
        return signatureAlgorithm;
      }

    public final void setSignatureAlgorithm(String signatureAlgorithm)
      {
        this.signatureAlgorithm = signatureAlgorithm;
      }

    public final Element getDom()
      {
        return dom;
      }

    public final void setDom(Element dom)
      {
        this.dom = dom;
      }

    public static final SAML2ArtifactType0004 getArtifact()
      {
        return artifact;
      }
  }

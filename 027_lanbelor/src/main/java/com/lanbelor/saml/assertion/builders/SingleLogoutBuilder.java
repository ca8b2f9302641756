package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utilities;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import net.shibboleth.utilities.java.support.security.RandomIdentifierGenerationStrategy;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * Builds SAML 2.0 LogoutRequest messages, optionally signed, and keeps the resulting DOM element.
 *
 */
public class SingleLogoutBuilder {
	/**
	 * These three flags are passed unchanged to AuthnRequestBuilderImpl.generateKeyInfo when a
	 * request is signed; only key values are on by default.
	 */
	private boolean useKeyNamesInKeyInfo;

	private boolean useKeyValuesInKeyInfo = true;

	private boolean useDetailsInKeyInfo;

	/**
	 * Algorithm URIs handed to generateSignature; the defaults are the SHA-256 digest and RSA with
	 * SHA-256.
	 */
	private String referenceDigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";

	private String signatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	/**
	 * Replaced on every createLogoutRequest call, so it always holds the element of the most
	 * recent request, signed or not.
	 */
	private Element dom;

	public final boolean isUseKeyNamesInKeyInfo() {
		return useKeyNamesInKeyInfo;
	}

	public final void setUseKeyNamesInKeyInfo(final boolean useKeyNamesInKeyInfo) {
		this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
	}

	public final boolean isUseKeyValuesInKeyInfo() {
		return useKeyValuesInKeyInfo;
	}

	public final void setUseKeyValuesInKeyInfo(final boolean useKeyValuesInKeyInfo) {
		this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
	}

	public final boolean isUseDetailsInKeyInfo() {
		return useDetailsInKeyInfo;
	}

	public final void setUseDetailsInKeyInfo(final boolean useDetailsInKeyInfo) {
		this.useDetailsInKeyInfo = useDetailsInKeyInfo;
	}

	public final String getReferenceDigestAlgorithm() {
		return referenceDigestAlgorithm;
	}

	public final void setReferenceDigestAlgorithm(final String referenceDigestAlgorithm) {
		this.referenceDigestAlgorithm = referenceDigestAlgorithm;
	}

	public final String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public final void setSignatureAlgorithm(final String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public final Element getDom() {
		return dom;
	}

	public final void setDom(final Element dom) {
		this.dom = dom;
	}

	/**
	 * Creates a LogoutRequest for the given principal. If both a certificate and a key are given the request is signed; the resulting DOM element is
	 * stored and available through {@link #getDom()}.
	 *
	 * @param issuer.
	 *            Can be null. The issuer of the logoutRequest
	 * @param nameID.
	 *            The name id of the one who needs to be logged out
	 * @param consent.
	 *            Can be null. A URI telling what kind of consent the user has given
	 * @param destination.
	 *            Can be null. The destination of the logoutRequest
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 *
	 */

	public LogoutRequest createLogoutRequest(final X509Certificate cert, final PrivateKey key, final DateTime notOnOrAfter, final String reason,
			final String nameID, final String sessionIndex, final String consent, final String destination, final String issuer)
			throws IllegalAccessException, NoSuchFieldException {
		/** Creating LogoutRequest */
		final LogoutRequest lr = buildObject(LogoutRequest.class);

		/** Setting NameID */
		if (nameID == null) {
			// The NameID is the only required input; a null fails here before anything is
			// marshalled or signed.
			throw new IllegalStateException("No nameID has been passed");
		}
		final NameID nid = buildObject(NameID.class);
		nid.setValue(nameID);
		lr.setNameID(nid);

		/** Setting Consent */
		if (consent != null) {
			lr.setConsent(consent);
		}
		/** Setting Destination */
		if (destination != null) {
			lr.setDestination(destination);
		}
		/** Setting IssueInstant */
		lr.setIssueInstant(new DateTime());

		/** Generating ID */
		final RandomIdentifierGenerationStrategy gen = new RandomIdentifierGenerationStrategy();
		// A new random ID is generated on every call, so two requests built from the same
		// arguments still differ.
		String id = gen.generateIdentifier();
		lr.setID(id);

		/** Setting Issuer */
		if (issuer != null) {
			final Issuer issuerObject = buildObject(Issuer.class);
			issuerObject.setValue(issuer);
			lr.setIssuer(issuerObject);
		}
		/** Setting Reason */
		if (reason != null) {
			lr.setReason(reason);
		}
		/** Setting SessionIndex */
		if (sessionIndex != null) {
			final SessionIndex si = buildObject(SessionIndex.class);
			si.setSessionIndex(sessionIndex);
			lr.getSessionIndexes().add(si);
		}
		/** Setting NotOnOrAfter */
		if (notOnOrAfter != null) {
			lr.setNotOnOrAfter(notOnOrAfter);
		}

		// Signing needs both the certificate and the key; if either is null the request is only
		// marshalled, unsigned, and no error is raised.
		if ((cert != null) && (key != null)) {
			try {
				dom = createDOM(cert, key, lr);
			} catch (IllegalArgumentException | SecurityException | GeneralSAMLException e) {
				// Signing failures are rethrown unchecked, so callers only have to handle the two
				// reflection exceptions.
				throw new IllegalStateException("Unable to sign, ", e);
			}
		} else {
			/** Marshalling, converting to dom element */
			try {
				dom = SAML2Utilities.toElement(lr);
			} catch (final GeneralSAMLException e) {
				throw new IllegalStateException("Unable to marshall, ", e);
			}
		}

		return lr;
	}

	public Element createDOM(final X509Certificate certificate, final PrivateKey key, final LogoutRequest lg)
			throws GeneralSAMLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
		// generateKeyInfo takes a list, so the single certificate is wrapped in a one-element
		// list.
		final LinkedList<X509Certificate> cert = new LinkedList<>();
		cert.add(certificate);
		/** Generating Key Info */
		final KeyInfo ki = AuthnRequestBuilderImpl.generateKeyInfo(cert, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo);

		/** Generating Signature */
		final Signature signature = AuthnRequestBuilderImpl.generateSignature(ki, cert.get(0), key, referenceDigestAlgorithm, signatureAlgorithm);
		// The signature is attached before marshalling so that its element is part of the DOM that
		// Signer fills in.
		lg.setSignature(signature);
		AuthnRequestBuilderImpl.setReferenceDigestAlgorithm(signature, referenceDigestAlgorithm);

		try {
			return signAndConvert(lg, signature);
		} catch (final SignatureException e) {
			throw new GeneralSAMLException(e);
		}

	}

	public Element signAndConvert(final XMLObject xmlObject, final Signature signature) throws GeneralSAMLException, SignatureException {
		// the object has to be marshalled before it can be signed
		final Element el = SAML2Utilities.toElement(xmlObject);
		// The returned element is the one Signer has just completed, so it carries the signature
		// value.
		Signer.signObject(signature);
		return el;
	}

	/**
	 * Exceptions come from AuthnRequestBuilderImpl.buildSAMLObject and are passed on unchanged.
	 */
	public static <T> T buildObject(final Class<T> clazz) throws IllegalAccessException, NoSuchFieldException {
		return AuthnRequestBuilderImpl.buildSAMLObject(clazz);
	}
}

/*
 * Builds a SAML 2.0 Response with a fresh ID, the current issue time, an optional Issuer and a
 * Status, then either signs and marshals it or only marshals it. createResponse drives the flow:
 * it builds each part through buildObject, and when signing it hands off to createDOM, which
 * attaches a Signature and calls signAndConvert. The marshalled element and the Response are both
 * kept in instance fields, and each call to createResponse replaces them.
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

public class ResponseBuilder {

	/**
	 * Null until the first successful createResponse call; afterwards it holds the element
	 * marshalled for the most recent Response.
	 */
	private Element dom;
	private Response response;
	
	public ResponseBuilder () {
		
	}

	/**
	 * Builds a Response carrying the given status code. The Response is signed
	 * when both a certificate and a key are given, otherwise it is only
	 * marshalled.
	 *
	 * @param issuer value of the Response's Issuer, no Issuer is set when null.
	 */
	public Response createResponse(String issuer,
			String consent, String destination, Extensions ext,
			String InResponseTo,
			String issuerFormat,
			String issuerNameQualifier,
			String issuerSpNameQualifier,
			String issuerSpProvidedId, 
			StatusCode sc, //urn:oasis:names:tc:SAML:2.0:status:Success
			X509Certificate cert, PrivateKey key, boolean useKeyNamesInKeyInfo,
			boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo,
			String referenceDigestAlgorithm, String signatureAlgorithm) throws IllegalAccessException, NoSuchFieldException {
		// Fails before any object is built, so a missing status code leaves dom and response
		// unchanged.
		if (sc == null)
			throw new IllegalStateException("StatusCode can't be null");
		Response r = buildObject(Response.class);
		r.setConsent(consent);
		r.setDestination(destination);
		if(ext != null)
			r.setExtensions(ext);
		UUID uuid = UUID.randomUUID();
		// An XML ID value cannot begin with a digit, and a UUID may, so the underscore keeps it
		// valid; for example, 3f2a... becomes _3f2a....
		r.setID("_" + uuid.toString());
		r.setVersion(SAMLVersion.VERSION_20);
		r.setIssueInstant(new DateTime());
		r.setInResponseTo(InResponseTo);
		// When issuer is null, the format and the three qualifier arguments are ignored because no
		// Issuer element is created.
		if(issuer!=null)
		{
			Issuer i = buildObject(Issuer.class);
			i.setValue(issuer);
			i.setFormat(issuerFormat);
			i.setNameQualifier(issuerNameQualifier);
			i.setSPNameQualifier(issuerSpNameQualifier);
			i.setSPProvidedID(issuerSpProvidedId);
			r.setIssuer(i);
		}
		Status s = buildObject(Status.class);
		// The given code is what goes into the Status as its top-level StatusCode.
		s.setStatusCode(sc);
		r.setStatus(s);
		// A certificate without a key, or a key without a certificate, does not raise an error;
		// the Response is then marshalled unsigned.
		if(cert!=null && key!=null)
		{
		try {
			dom = createDOM(cert,key, r,
					useKeyNamesInKeyInfo,
					useKeyValuesInKeyInfo,
					useDetailsInKeyInfo, referenceDigestAlgorithm,
					signatureAlgorithm);
		} catch (IllegalArgumentException | SecurityException
				| GeneralSAMLException e) {
			// Signing failures are rethrown unchecked, but IllegalAccessException and
			// NoSuchFieldException from createDOM still propagate as declared.
			throw new IllegalStateException("Unable to sign, ", e);
		}
		} else {
			try {
				dom = SAML2Utilities.toElement(r);
			} catch (GeneralSAMLException e) {
				throw new IllegalStateException("Unable to marshall, ", e);
			}
		}
		// Reached only after marshalling succeeds, so a failed call never stores a Response.
		setResponse(r);
		return r;
	}
	
	public static <T> T buildObject(Class<T> clazz) throws IllegalAccessException,
			NoSuchFieldException {
		return AuthnRequestBuilderImpl.buildSAMLObject(clazz);
	}
	
	public Element createDOM(
			X509Certificate cert, PrivateKey key,
			Response ar, boolean useKeyNamesInKeyInfo,
			boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo,
			String referenceDigestAlgorithm, String signatureAlgorithm)
			throws GeneralSAMLException, IllegalArgumentException,
			IllegalAccessException, NoSuchFieldException, SecurityException {
		LinkedList<X509Certificate> cert2 = new LinkedList<X509Certificate>();
		// The KeyInfo helper takes a list, so the single certificate is wrapped, and cert2.get(0)
		// is that same certificate.
		cert2.add(cert);
		KeyInfo ki = AuthnRequestBuilderImpl.generateKeyInfo(cert2, useKeyNamesInKeyInfo,
				useKeyValuesInKeyInfo, useDetailsInKeyInfo);
		Signature signature = AuthnRequestBuilderImpl.generateSignature(ki,
				cert2.get(0), key, referenceDigestAlgorithm, signatureAlgorithm);
		// The signature must be attached before marshalling so its element is part of the DOM that
		// gets signed.
		ar.setSignature(signature);
		AuthnRequestBuilderImpl.setReferenceDigestAlgorithm(signature, referenceDigestAlgorithm);
		try {
			return signAndConvert(ar, signature);
		} catch (SignatureException e) {
			// createResponse in turn wraps this in an IllegalStateException.
			throw new GeneralSAMLException(e);
		}
	}
	
	/**
	 * Marshalls the object first, since the signature is computed over the marshalled DOM.
	 */
	public Element signAndConvert(XMLObject xmlObject, Signature signature)
			throws GeneralSAMLException, SignatureException {
		Element el = SAML2Utilities.toElement(xmlObject);
		// The returned element is the one the signature value is written into, so callers receive
		// the signed form.
		Signer.signObject(signature);
		return el;
	}

	/**
	 * @return the dom
	 */
	public final Element getDom() {
		return dom;
	}

	/**
	 * @param dom the dom to set
	 */
	public final void setDom(Element dom) {
		this.dom = dom;
	}

	/**
	 * @return the response
	 */
	public final Response getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public final void setResponse(Response response) {
		this.response = response;
	}
}

/*
 * Checks a certificate's revocation status by sending an OCSP request and caches the answer per
 * certificate. Callers set the issuer (getIssuer can pick it from a chain), set the certificate,
 * optionally set a fallback responder URL, then call checkValidity; these values live in fields of
 * the shared singleton. checkValidity builds a request with a random nonce, and verify posts it to
 * the AIA URL or the configured URL. The nonce and response signature are then checked, and
 * validate reads the single response that matches the serial number. Only GOOD counts as valid,
 * and the cache TTL follows the response's nextUpdate. Checking runs only when the
 * spirit.ocsp.forceCheck system property is true.
 */
package com.lanbelor.security.certificate.ocsp;

import com.lanbelor.security.utilities.MicroCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.cert.CertificateEncodingException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class OCSPClient {
	/**
	 * Compared with the access method of the first AIA entry in getAIAEndpoint.
	 */
	private static final String OCSP_OID = "1.3.6.1.5.5.7.48.1";
	private static final Logger LOG = Logger.getLogger(OCSPClient.class);
    /**
     * TTL in seconds used when the matching response carries no nextUpdate.
     */
    private int cacheInterval = 3600;
	private HashMap<X509Certificate, MicroCache<OCSPCacheItem>> cacheMap = new HashMap<X509Certificate, MicroCache<OCSPCacheItem>>();
	private static volatile OCSPClient instance = null;
	private String url;
	private X509Certificate cert;
	/**
	 * Must be set before checkValidity: it is hashed into the CertificateID and used to verify the
	 * response signature.
	 */
	private X509Certificate issuer;
		
    private OCSPClient() {
    	LOG.trace("Starting the OCSP Client: adding the BC provider");
        // Registers BouncyCastle once, when the singleton is built.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    public static OCSPClient getInstance() {
        // Double-checked locking on the volatile instance so only one client is created.
        if (instance == null) {
            synchronized (OCSPClient.class) {
                if (instance == null) {
                    instance = new OCSPClient();
                }
            } 
        }
        return instance;
    }
	
    public void setCacheInterval(int seconds){
    	cacheInterval = seconds;
    }
    
    /*
     * Invalidate the whole cache
     */
	public synchronized void invalidateCache(){
		LOG.debug("Invalidating the cache");
		// Marks each cached entry as invalid without removing its map key; later lookups miss via
		// hasPayload.
		cacheMap.entrySet().stream().forEach(x->{
			MicroCache<OCSPCacheItem> value = x.getValue();
			value.invalidate();
		});
	}
	
    /*
     * Set the OCSP Endpoint used when the certificate has no AIA URL
     */
    public void setUrl(String ocspResponderURL) {
    	// Used only when the certificate has no AIA extension; an AIA entry that is not OCSP
    	// throws instead of falling back to this URL.
    	url = ocspResponderURL;
    }
    
	/**
	 * Threads that share the instance hold its lock from this call to checkValidity.
	 * @param x509certificate the cert to set
	 */
	public void setCertificateToCheck(X509Certificate x509certificate) {
		this.cert = x509certificate;
	}
	
	/**
	 * Issue an OCSP Request
	 * @return true if the OCSP responder returns an OK message, false otherwise
	 * @throws Exception
	 */
	public synchronized boolean checkValidity() throws Exception {
		String forceCheckValue = System.getProperty("spirit.ocsp.forceCheck");
		// Only a value of "true", in any case, enables checking; otherwise every certificate is
		// reported valid.
		if (forceCheckValue!=null && false!= Boolean.valueOf(forceCheckValue)){
			LOG.debug("Checking if the entry is in cache");
			OCSPCacheItem oci = this.getCacheFor(cert);
			if (oci!=null){
				LOG.debug("Returning the value from cache "+ oci.gestStatus() + " for certificate "+ cert.getSubjectDN() );
				return oci.gestStatus();
			}
		
			try{
				LOG.debug("Entry not cached, going to query");

				X509CertificateHolder holder = new JcaX509CertificateHolder(this.issuer); 
				JcaDigestCalculatorProviderBuilder builder = new JcaDigestCalculatorProviderBuilder();
				DigestCalculatorProvider dcb = builder.setProvider(new BouncyCastleProvider()).build();
				// The CertificateID holds SHA-1 hashes of the issuer's name and public key plus
				// the certificate's serial number; the responder uses it to identify the
				// certificate.
				CertificateID certID = new CertificateID(dcb.get(CertificateID.HASH_SHA1), holder, cert.getSerialNumber());
			
				OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
				reqBuilder.addRequest(certID);
			
				Vector objects = new Vector<>();
				Vector values = new Vector<>();

				// A 16-byte random nonce, sent as a non-critical extension, lets nonceMatches tie
				// the response to this request.
				byte [] sampleNonce = new byte [16];
				Random rand = new SecureRandom();
				rand.nextBytes(sampleNonce);
				ExtensionsGenerator extGen = new ExtensionsGenerator();
				extGen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(sampleNonce));
				reqBuilder.setRequestExtensions(extGen.generate());

				OCSPReq req = reqBuilder.build();
			
				LOG.debug("VErifying");
				// Only validate writes the cache, so a failed or mismatched response is queried
				// again next time.
				return verify(req);
			
			}catch(Exception e){
				throw e;
			}
		}else{
			LOG.debug("The forcecheck is set to false, no OCSP");
			return true;
		}
	}
	
    /*
     * Returns the cached entry for the certificate, or null on a cache miss
     */
	public synchronized OCSPCacheItem getCacheFor(X509Certificate certificate){
		LOG.debug("Checking for cache for subject: "+ certificate.getSubjectDN());
		MicroCache<OCSPCacheItem> myMc = cacheMap.get(certificate);
		if (myMc!=null && myMc.hasPayload()){
			LOG.debug("The certificate is in cache");
			return myMc.getPayload();
		}else{
			LOG.debug("Cache miss");
			// we need to requery the service
			return null;
		}
	}
	
	
	private boolean verify(OCSPReq req) throws Exception {

		try{
			// An AIA URL takes precedence; the configured URL is used only when getAIAEndpoint
			// returns null.
			URL urlConn = getAIAEndpoint(this.cert);
			if (urlConn==null){
				if (url == null){
					throw new Exception("Unable to find an OCSP responder URL either in the AIA or in the configuration");
				}
				urlConn=new URL(url);
			}

			HttpURLConnection con	= (HttpURLConnection)urlConn.openConnection();
			try {
				con.setRequestProperty("Content-Type", "application/ocsp-request");
				con.setRequestProperty("Accept", "application/ocsp-response");
				// Enabling output makes HttpURLConnection send a POST whose body is the
				// DER-encoded request.
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
				dataOut.write(req.getEncoded());
				dataOut.flush();
				// The request body is closed before the response is read.
				dataOut.close();

				try (InputStream in = (InputStream)con.getContent()) {

					OCSPResp ocspResponse = new OCSPResp(in);
					// A nonce mismatch returns false before validate, so it is neither cached nor
					// used.
					if (!nonceMatches(req, ocspResponse)) {
						LOG.debug("The OCSP response nonce does not match the request nonce");
						return false;
					}
		
					return validate(ocspResponse);
				}
			} finally {
				// Disconnects whether the response was parsed, rejected or failed.
				con.disconnect();
			}
		}catch(IOException | OCSPException e){
			throw e;
		}
	}
	
	
	private boolean nonceMatches(OCSPReq req, OCSPResp ocspResponse) throws OCSPException {
		// A response that is not SUCCESSFUL passes here because validate rejects it anyway.
		if (ocspResponse.getStatus() != OCSPResp.SUCCESSFUL) {
			return true;
		}
		BasicOCSPResp basic = (BasicOCSPResp)ocspResponse.getResponseObject();
		// A responder that omits the nonce is accepted; when it echoes one, it must equal the
		// request's.
		Extension respNonce = (basic == null) ? null : basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (respNonce == null) {
			return true;
		}
		Extension reqNonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// Example: a request with nonce N answered with nonce N matches; an answer carrying M, or
		// a request with no nonce, does not.
		return reqNonce != null && reqNonce.getExtnValue().equals(respNonce.getExtnValue());
	}
	
	private boolean validate(OCSPResp ocspResponse) throws OCSPException {
		boolean result = false;
		
		// Any status other than SUCCESSFUL (for example a responder error) returns false without
		// caching.
		if (ocspResponse.getStatus() == OCSPResp.SUCCESSFUL) {
			LOG.debug("Good, response is fine");
		} else {
			LOG.debug("The OCSP response status is " + ocspResponse.getStatus());
			return false;
		}
	   
	    BasicOCSPResp basicResponse = (BasicOCSPResp)ocspResponse.getResponseObject();
	    // The signature is checked before any status is read, so an unverified response cannot
	    // mark a certificate good or revoked.
	    if (basicResponse != null && !isSignedByIssuer(basicResponse)) {
	    	LOG.debug("The OCSP response signature could not be verified against the issuer");
	    	return false;
	    }
	    SingleResp[] responses = (basicResponse == null) ? null    : basicResponse.getResponses();
	    if (responses != null) {
	        for (SingleResp resp : responses) {
	            // Only the serial number is compared; the first matching single response decides,
	            // and the others are ignored.
	            if (!this.cert.getSerialNumber().equals(resp.getCertID().getSerialNumber())) {
	            	continue;
	            }
	            int seconds = cacheInterval;
	        	LOG.debug("Checking the next update of the response");
	            Date nextUpdate = resp.getNextUpdate();
	            // A response past its nextUpdate is rejected without caching, so the next call
	            // queries again.
	            if (nextUpdate != null && nextUpdate.before(new Date())) {
	            	LOG.debug("The OCSP response is outdated");
	            	return false;
	            }
				if (nextUpdate!=null){
					DateTime t = new DateTime(nextUpdate);
					DateTime now = new DateTime();
					try{
						// Example: a nextUpdate 30 minutes ahead gives a TTL of 1800 seconds
						// instead of the default 3600.
						seconds = Seconds.secondsBetween(now, t).getSeconds();
					}catch (NullPointerException e){}
				
				}
				
				// Revoked and unknown are both treated as not valid, and that false is cached like
				// a good answer.
				if (resp.getCertStatus() != CertificateStatus.GOOD) {
	            	LOG.debug("The certificate is either revoked or unknown");
				
					result = false;
	            }else{
	            	LOG.debug("The certificate is good");
	            	result = true;
	            }
				
				this.cache(this.cert, result, seconds);
				
				return result;
	        }
	    }
	    // Reached when no single response matches the serial number; nothing is cached.
	    LOG.debug("Invalid responses");
	    result = false;
		return result;
	}
	
	private boolean isSignedByIssuer(BasicOCSPResp basicResponse) throws OCSPException {
		try {
			JcaContentVerifierProviderBuilder vb = new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider());
			// The response is first checked against the issuer's own key, which covers responses
			// the issuer signs directly.
			if (basicResponse.isSignatureValid(vb.build(this.issuer))) {
				return true;
			}
			X509CertificateHolder[] responders = basicResponse.getCerts();
			if (responders != null) {
				for (X509CertificateHolder responder : responders) {
					if (responder.getExtensions() == null) {
						continue;
					}
					ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
					// A delegated responder certificate is accepted only if it carries the
					// OCSP-signing extended key usage, is valid now, was signed by the issuer, and
					// signed this response; the first one that passes is enough.
					if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
							&& responder.isValidOn(new Date())
							&& responder.isSignatureValid(vb.build(this.issuer))
							&& basicResponse.isSignatureValid(vb.build(responder))) {
						return true;
					}
				}
			}
		} catch (OperatorCreationException | CertException | CertificateException e) {
			// Verification errors are logged and treated as an unsigned response, so validate
			// returns false.
			LOG.error("Unable to verify the OCSP response signature", e);
		}
		return false;
	}
	
	private void cache(X509Certificate certificate, boolean status, int ttl){
		LOG.debug("Caching "+ certificate.getSubjectDN() + " with value "+ status);
		OCSPCacheItem oci = new OCSPCacheItem();
		oci.setCert(certificate);
		oci.setStatus(status);
		// Each result replaces any earlier MicroCache entry for the certificate. The method is
		// reached only from validate, within the synchronized checkValidity.
		MicroCache<OCSPCacheItem> myMc = new MicroCache<OCSPCacheItem>(ttl);
		myMc.setPayload(oci);
		cacheMap.put(certificate, myMc);
	}
	
	public void setIssuer(X509Certificate cA_X509CERTIFICATE) {
		this.issuer = cA_X509CERTIFICATE;
	}
	
	public URL getAIAEndpoint(X509Certificate cert) throws IOException{
		LOG.debug("Checking the AIA endpoint");
		final byte[] aia = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (aia!=null){
			LOG.debug("Found some AIA value");
			// parseExtensionValue strips the OCTET STRING wrapper that getExtensionValue returns,
			// leaving the AuthorityInformationAccess sequence.
			ASN1Primitive priv1 = JcaX509ExtensionUtils.parseExtensionValue(aia);
			LOG.debug("Checking if it is a DLSequence. If not, then it is a bug of the certificate (classcast)");
			DLSequence seq = (DLSequence) priv1;
			LOG.debug("Starting the AIA parser");
	        AuthorityInformationAccess aiao = AuthorityInformationAccess.getInstance(seq);
			LOG.debug("Obtaining the Access Description");
			final AccessDescription[] access = aiao.getAccessDescriptions();
	        if(access == null) {
	            throw new IllegalArgumentException("Invalid number of access description found");
	        }
	        LOG.debug("Found the access description");
			// Only the first access description is examined; if it is not the OCSP method, an
			// exception is thrown even when a later entry is OCSP.
			final AccessDescription ad = access[0];
			if(ad.getAccessMethod().toString().equals(OCSP_OID)) {
				GeneralName accesslocation = ad.getAccessLocation(); 
				LOG.debug("Found the URL: " + accesslocation.getName().toString());
           
				// The access location's name string is used directly as the responder URL.
				return new URL(accesslocation.getName().toString());
	        }else{
	        	throw new IllegalArgumentException("The first AIA endpoint is not OCSP. If you reach this exception raise a feature request");
	        }
		}else{
			LOG.debug("Not found any AIA");
			// A null here makes verify fall back to the URL given to setUrl.
			return null;
		}
	}

	public void setCertificateToCheck(javax.security.cert.X509Certificate cert2) {
		try {
			// Re-parses the legacy javax certificate's encoding into a java.security.cert
			// certificate before storing it.
			this.setCertificateToCheck((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert2.getEncoded())));
		} catch (CertificateException | CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
		
	}

	public X509Certificate getIssuer(X509Certificate[] certs,X509Certificate targetCert) throws Exception {
		String forceCheckValue = System.getProperty("spirit.ocsp.forceCheck");
		if (forceCheckValue!=null && false!= Boolean.valueOf(forceCheckValue)){
			// The issuer is found by comparing each chain certificate's subject DN with the
			// target's issuer DN; the first match in array order is returned.
			List<X509Certificate> list = Stream.of(certs).filter(x->x.getSubjectDN().equals(targetCert.getIssuerDN())).collect(Collectors.toList());
			if (list!=null && list.size()!=0){
				return list.get(0);
			}else{
				throw new Exception("Unable to find the issuer of the certificate "+targetCert.getSubjectDN());
			}
		}else{
			LOG.debug("The forcecheck is set to false, no OCSP");
			// With checking disabled, a null issuer is returned, and checkValidity does not use
			// it.
			return null;
		}

	}

	public void setIssuer(
			javax.security.cert.X509Certificate x509Certificate) {
		try {
			// Converts the legacy issuer certificate by re-encoding, like the
			// setCertificateToCheck overload.
			this.setIssuer((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(x509Certificate.getEncoded())));
		} catch (CertificateException
				| CertificateEncodingException e) {
			throw new RuntimeException (e);
		}
	}
}

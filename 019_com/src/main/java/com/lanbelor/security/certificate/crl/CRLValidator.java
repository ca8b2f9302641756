/*
 * Decides whether an X.509 certificate is revoked by downloading the CRLs its distribution-point
 * extension names, and caches each answer per certificate. A caller sets the certificate with
 * setCertificateToCheck and then calls checkValidity on the shared singleton; checkValidity reads
 * the cert field, while checkCRL and verifyCRL read it again for the issuer match and the
 * isRevoked test. Each CRL is fetched over HTTP, its signature is checked against a trust-store
 * issuer, and the earliest nextUpdate seen sets how long the cached result lives. Checking runs
 * only when the spirit.crl.forceCheck system property is true; otherwise every certificate is
 * reported valid.
 */
package com.lanbelor.security.certificate.crl;

import com.lanbelor.security.utilities.MicroCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class CRLValidator {
	private static final Logger LOG = Logger.getLogger(CRLValidator.class);
    /**
     * Default cache lifetime in seconds: 604800 = 7 × 24 × 3600, one week. It also caps the cache
     * TTL, because each query starts from now plus this value and only lowers it.
     */
    private int cacheInterval = 604800;
    /**
     * Holds the earliest CRL nextUpdate seen during the current query. It is a field rather than a
     * local so the stream lambda in checkValidity can lower it.
     */
    private Date earliestNextUpdate = new Date();

	/**
	 * X509Certificate equality compares encoded forms, so a certificate parsed again from the same
	 * bytes finds the same entry.
	 */
	private HashMap<X509Certificate, MicroCache<CRLCacheItem>> cacheMap = new HashMap<X509Certificate, MicroCache<CRLCacheItem>>();
	private static volatile CRLValidator instance = null;
	private X509Certificate cert;
		
    private CRLValidator() {
    	LOG.trace("Starting the CRLValidator Client: adding the BC provider");
        // Registers BouncyCastle once, when the singleton is built, before any CRL parsing.
        Security.addProvider(new BouncyCastleProvider());
        LOG.debug("Adding as nextUpdate a week");
		DateTime dt = new DateTime();
        this.earliestNextUpdate = dt.plusSeconds(cacheInterval).toDate();
    }
    
    public static CRLValidator getInstance() {
        // Double-checked locking: the volatile instance field makes a fully built validator
        // visible to threads that skip the synchronized block.
        if (instance == null) {
            synchronized (CRLValidator.class) {
                if (instance == null) {
                    instance = new CRLValidator();
                }
            } 
        }
        return instance;
    }
	
    /**
     * Takes effect from the next uncached query; the earliestNextUpdate computed in the
     * constructor is left unchanged.
     */
    public void setCacheInterval(int seconds){
    	cacheInterval = seconds;
    }
    
    /*
     * Invalidate the whole cache
     */
	public synchronized void invalidateCache(){
		LOG.debug("Invalidating the cache");
		// Each MicroCache is invalidated in place, but the map keys stay; getCacheFor then misses
		// because hasPayload reports no payload.
		cacheMap.entrySet().stream().forEach(x->{
			MicroCache<CRLCacheItem> value = x.getValue();
			value.invalidate();
		});
	}
	
	/**
	 * Threads that share the instance hold its lock from this call to checkValidity.
	 * @param x509certificate the cert to set
	 */
	public void setCertificateToCheck(X509Certificate x509certificate) {
		this.cert = x509certificate;
	}
	
	/**
	 * Check if the certificate is present inside any CRL
	 * @return true if the certificate is considered valid
	 * @throws Exception
	 */
	public synchronized boolean checkValidity() throws Exception {
		String forceCheckValue = System.getProperty("spirit.crl.forceCheck");
		// Boolean.valueOf is true only for "true", in any case, so a missing or other value skips
		// the CRL check and reports the certificate valid.
		if (forceCheckValue!=null && false!= Boolean.valueOf(forceCheckValue)){
			LOG.debug("Checking if the entry is in cache");
			CRLCacheItem oci = this.getCacheFor(cert);
			if (oci!=null){
				LOG.debug("Returning the value from cache "+ oci.gestStatus() + " for certificate "+ cert.getSubjectDN() );
				return oci.gestStatus();
			}
			
			try{
				LOG.debug("Entry not cached, going to query");
				// Reset for each query so that a short nextUpdate from an earlier certificate does
				// not shorten this certificate's TTL.
				earliestNextUpdate = new DateTime().plusSeconds(cacheInterval).toDate();
				List<String> crlDpUrls = this.getDistributionPointEndpoint(cert);
				
				// The stream maps each URL to "revoked?" and findAny stops at the first true, so
				// later URLs are not fetched once one CRL reports revocation. URLs not starting
				// with "http" (https also passes) count as not revoked. A fetch or verification
				// failure aborts the whole check and caches nothing.
				Boolean checks = crlDpUrls.stream().map(x->{
					if (x.startsWith("http")){
						LOG.debug("Connection with " +x+ " (certificates are from cacerts)");
						X509CRL crl=null;
						try {
							crl = getCRL(x);
						} catch (Exception e) {
							LOG.error("Exception while fetching the CRL from "+x,e);
							throw new RuntimeException(e);
						}
						Date nu = crl.getNextUpdate();
						
						// Example: with the default interval, a CRL whose nextUpdate is two hours
						// away replaces the one-week bound, giving a TTL of about 7200 seconds.
						if (nu.before(earliestNextUpdate)){
							LOG.debug("The next update of " + x + " is before the actual update. Adding it as a new nextUpdate");
							earliestNextUpdate = nu;
						}
						return checkCRL(crl, x);
					}else{
						LOG.warn("This implementation supports only http connection. URL was: "+x);
						return false;
					}
				}).filter(x->x==true).findAny().orElse(false);
				
				// With no distribution points, earliestNextUpdate keeps now plus cacheInterval, so
				// the TTL is about cacheInterval.
				int seconds = cacheInterval;
				if (earliestNextUpdate!=null){
					DateTime nextUpdateTime = new DateTime(earliestNextUpdate);
					DateTime now = new DateTime();
					try{
						seconds = Seconds.secondsBetween(now, nextUpdateTime).getSeconds();
					}catch(NullPointerException e){}
				}
				
				// checks is true only when some CRL listed the certificate; an empty URL list
				// therefore yields valid, and that result is cached too.
				if (checks==false){
					LOG.debug("The certificate is not revoked, so it is considered valid!");
					this.cache(cert, true, seconds);
					return true;
				}else{
					LOG.debug("The certificate is revoked");
					this.cache(cert, false, seconds);
					return false;
				}
				
				
			}catch(Exception e){
				LOG.error("Generic error received");
				throw e;
			}
		}else{
			LOG.debug("The forcecheck is set to false, no CRL");
			return true;
		}
	}
	
	private X509CRL getCRL(String x) throws Exception {
		LOG.debug("Connecting to "+x);
		// A new client is built for each download, and try-with-resources closes both the response
		// and the client.
		try (CloseableHttpClient hc = HttpClientBuilder.create().build()) {
		HttpGet getRequest = new HttpGet(x);
		try (CloseableHttpResponse response = hc.execute(getRequest)) {
	    // Any status other than 200 throws, and checkValidity's stream turns that into a
	    // RuntimeException.
	    if (response.getStatusLine().getStatusCode() != 200)
	        throw new Exception ("Invalid status"+ response.getStatusLine());
	    LOG.debug("Response is "+response.getStatusLine());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509CRL crl = (X509CRL) cf.generateCRL(response.getEntity().getContent());
		LOG.debug("Retrieved CRL!!!!  :)");
		return crl;
		}
		}
	}

	private boolean checkCRL(X509CRL crl, String url) {
		// Verification runs first, so isRevoked is consulted only on a CRL signed by the
		// certificate's issuer.
		verifyCRL(crl, url);
		boolean value = crl.isRevoked(cert);
		LOG.debug("Is the certificate considered revoked? "+value + " (according with "+url+")");
		return value;
	}
    
	/*
	 * The CRL must be the one of the certificate's issuer, signed by it, and the issuer a
	 * certificate of the trust store (cacerts)
	 */
	private void verifyCRL(X509CRL crl, String url) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate issuer : ((X509TrustManager) tm).getAcceptedIssuers()) {
						// The trusted certificate must be named both as the certificate's issuer
						// and as the CRL's issuer; the first such match is used.
						if (issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
								&& crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
							// verify throws when the signature does not match, which the catch
							// below turns into a RuntimeException.
							crl.verify(issuer.getPublicKey());
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			// Every exception here, from loading the trust store or from the signature check, is
			// reported as a signature failure.
			throw new RuntimeException("The CRL from " + url + " is not signed by the certificate's issuer", e);
		}
		// Reached when no trusted certificate matches both issuer names.
		throw new RuntimeException("The CRL from " + url + " is not the one of a trusted issuer of the certificate");
	}

    /*
     * Returns the cached entry for the certificate, or null on a cache miss
     */
	public synchronized CRLCacheItem getCacheFor(X509Certificate certificate){
		LOG.debug("Checking for cache for subject: "+ certificate.getSubjectDN());
		MicroCache<CRLCacheItem> myMc = cacheMap.get(certificate);
		// A map entry that exists but whose payload is gone (for example after invalidateCache)
		// counts as a miss.
		if (myMc!=null && myMc.hasPayload()){
			LOG.debug("The certificate is in cache");
			return myMc.getPayload();
		}else{
			LOG.debug("Cache miss");
			// we need to requery the service
			return null;
		}
	}
	
	private void cache(X509Certificate certificate, boolean status, int ttl){
		LOG.debug("Caching "+ certificate.getSubjectDN() + " with value "+ status);
		CRLCacheItem oci = new CRLCacheItem();
		oci.setCert(certificate);
		oci.setStatus(status);
		// Each result replaces any earlier MicroCache for the certificate. The method is
		// unsynchronized and is reached only from the synchronized checkValidity.
		MicroCache<CRLCacheItem> myMc = new MicroCache<CRLCacheItem>(ttl);
		myMc.setPayload(oci);
		cacheMap.put(certificate, myMc);
	}
	
	

	public List<String> getDistributionPointEndpoint(X509Certificate cert) throws IOException
    {
    		LOG.debug("Checking the DP endpoint");
	        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so it
	        // is parsed twice: first to unwrap the octets, then to read the CRLDistPoint
	        // structure.
	        byte[] crldpExt = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
	        if (crldpExt == null)
	        {
	        		List<String> emptyList = new ArrayList<String>();
	        		LOG.debug("No distribution point found, returning an empty list");
	        		return emptyList;
	        }
	        ASN1InputStream oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
	        ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
	        DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
	        byte[] crldpExtOctets = dosCrlDP.getOctets();
	        ASN1InputStream oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
	        ASN1Primitive derObj2 = oAsnInStream2.readObject();
	        CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);
	        List<String> crlUrls = new ArrayList<String>();
	        for (DistributionPoint dp : distPoint.getDistributionPoints())
	        {
	            DistributionPointName dpn = dp.getDistributionPoint();
	            // Look for URIs in fullName
	            if (dpn != null)
	            {
	                // Distribution points named relative to the CRL issuer are skipped, as are
	                // non-URI general names below.
	                if (dpn.getType() == DistributionPointName.FULL_NAME)
	                {
	                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
	                    // Look for an URI
	                    for (int j = 0; j < genNames.length; j++)
	                    {
	                        if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier)
	                        {
	                            String url = DERIA5String.getInstance(genNames[j].getName()).getString();
	                            crlUrls.add(url);
	                            LOG.debug("Found URL: "+ crlUrls);
	                        }
	                    }
	                }
	            }
	        }
	        oAsnInStream.close();
	        oAsnInStream2.close();
	        
	        
	        if (crlUrls.size()==0){
	        	LOG.debug("No valid CRL Distribution Points found");
	        }
	        LOG.debug("Returning: "+crlUrls+" endpoints" );
	        
	        return crlUrls;
    }

	public void setCertificateToCheck(javax.security.cert.X509Certificate cert2) {
		try {
			// Converts a javax.security.cert certificate by re-parsing its encoding with the
			// java.security.cert factory, so both overloads store the same type.
			this.setCertificateToCheck((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert2.getEncoded())));
		} catch (CertificateException | CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
	}
    
}

package com.lanbelor.security.certificate.crl;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CRLCacheItem{
	
	private X509Certificate cert;
	private boolean status;
	
	
	/**
	 * @return the cert
	 */
	public synchronized X509Certificate getCert() {
		return cert;
	}
	/**
	 * @param cert the cert to set
	 */
	public synchronized void setCert(X509Certificate cert) {
		this.cert = cert;
	}
	/**
	 * @return the status
	 */
	public synchronized boolean gestStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public synchronized void setStatus(boolean status) {
		this.status = status;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CRLCacheItem){
			CRLCacheItem oci = (CRLCacheItem) obj;
			if (oci.gestStatus() == this.gestStatus() &&   Arrays.equals(oci.getCert().getSignature(),this.getCert().getSignature() ) ){
				return true;
			}else{
				return false;
			}
			
		}else{
			return false;
		}
	}
}

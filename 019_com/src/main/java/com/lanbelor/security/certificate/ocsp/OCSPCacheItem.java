package com.lanbelor.security.certificate.ocsp;

import com.lanbelor.security.certificate.crl.CRLCacheItem;

/**
 * A cached OCSP answer: the certificate and whether it was good. Same content as a CRL answer.
 */
public class OCSPCacheItem extends CRLCacheItem {
}

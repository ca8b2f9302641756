/*
 * Parses one X.509 CRL with the standard CertificateFactory. The File and URL overloads open a
 * stream and delegate to the InputStream overload, closing the stream even when parsing fails.
 */
package com.lanbelor.security.pki.ca.crl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * Reads an X.509 CRL (DER or PEM) from a file or a URL.
 */
public class CRLReader
{
	public static X509CRL readX509CRL(InputStream in) throws CRLException, CertificateException
	{
		// The caller's stream is left open here; only the other overloads close theirs.
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
	}

	public static X509CRL readX509CRL(File file) throws CRLException, CertificateException, IOException
	{
		try (InputStream in = new FileInputStream(file)) {
			return readX509CRL(in);
		}
	}

	public static X509CRL readX509CRL(URL url) throws CRLException, CertificateException, IOException
	{
		try (InputStream in = url.openStream()) {
			return readX509CRL(in);
		}
	}
}

package com.lanbelor.security.ssl;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

/**
 * Checks that the peer's certificate was issued to the host name: one of its DNS or IP subject
 * alternative names, or, when it has none, its common name (a leading "*." matches one label).
 * Names in acceptedNames are also taken for the host.
 */
public class SpiritHostnameVerifier implements HostnameVerifier {

	private static final Logger LOG = Logger.getLogger(SpiritHostnameVerifier.class);
	private final String[] acceptedNames;

	/**
	 * @param acceptedNames further names accepted for every host, or null
	 */
	public SpiritHostnameVerifier(String[] acceptedNames) {
		this.acceptedNames = acceptedNames == null ? new String[0] : acceptedNames;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			Certificate[] peer = session.getPeerCertificates();
			X509Certificate cert = (X509Certificate) peer[0];
			boolean hasAltNames = false;
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List<?> altName : altNames) {
					int type = (Integer) altName.get(0);
					if (type == 2 || type == 7) {
						hasAltNames = true;
						if (matches(hostname, (String) altName.get(1))) return true;
					}
				}
			}
			if (!hasAltNames) {
				for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
					if ("CN".equalsIgnoreCase(rdn.getType()) && matches(hostname, rdn.getValue().toString())) return true;
				}
			}
			LOG.warn("The certificate of " + cert.getSubjectX500Principal() + " was not issued to " + hostname);
			return false;
		} catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException e) {
			LOG.error("Unable to read the peer certificate of " + hostname, e);
			return false;
		}
	}

	private boolean matches(String hostname, String name) {
		for (String accepted : acceptedNames) {
			if (accepted.equalsIgnoreCase(name)) return true;
		}
		if (name.startsWith("*.")) {
			int dot = hostname.indexOf('.');
			return dot > 0 && hostname.substring(dot).equalsIgnoreCase(name.substring(1));
		}
		return hostname.equalsIgnoreCase(name);
	}
}

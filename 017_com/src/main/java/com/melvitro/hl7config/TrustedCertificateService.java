/*
 * Adds an uploaded X.509 certificate as a trusted entry to one of two keystores: the trusted
 * keystore held as bytes on an HL7 device record, or a keystore file in the upload folder. Both
 * paths read the certificate file through getUploadFile, which needs home_url set first, so
 * addTrustedCertificate fills it before any file access. Existing keystores are opened as JKS and,
 * failing that, as PKCS12; an upload that is neither is read as a list of certificates. The new
 * entry's alias is the CN value of the certificate's subject.
 */
package com.melvitro.hl7config;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;

public class TrustedCertificateService {

	/**
	 * Real path of the web application root; set by getDeviceManager or addTrustedCertificate and
	 * read by getUploadFile, so it holds whatever the last call on this instance stored.
	 */
	private String home_url = null;

	/**
	 * Besides building the manager, records home_url; the login-organisation connection lookup
	 * throws if the session has none.
	 */
	private HL7DeviceManager getDeviceManager(ASObject aso) throws Exception {
		home_url = ((ServletContext) aso.get("servletContext")).getRealPath(".");
		return new HL7DeviceManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	public void addTrustedCertificate(ASObject aso) throws Exception {

		String keystore = (String) aso.get("keystore");
		String password = (String) aso.get("password");
		String certificate = (String) aso.get("certificate");
		String device = (String) aso.get("device");

		// The literal keystore name BinaryData selects the device path; any other value is taken
		// as a file name under upload. keystore must not be null here.
		if (keystore.equals("BinaryData")) {

			HL7DeviceManager manager = getDeviceManager(aso);
			HL7Device dev = manager.getDeviceForName(device);

			if (dev == null)
				throw new FlashException("Device " + device + " does not exist");

			addToTrustedKeystore(dev, getCertificate(certificate));
			// The certificate was added only to the in-memory device object; this call writes the
			// changed device back through the manager.
			manager.addDevice(dev, true);

		} else {
			home_url = ((ServletContext) aso.get("servletContext")).getRealPath(".");
			addToUploadedKeystore(keystore, getUploaded(keystore, password), password, getCertificate(certificate));
		}
	}

	/**
	 * Builds upload/name under home_url and rejects any name whose canonical path is not strictly
	 * inside that folder: "../x" or "." raise IOException.
	 */
	private File getUploadFile(String name) throws IOException {
		File base = new File(home_url + File.separator + "upload");
		File file = new File(base, name);
		if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	private X509Certificate getCertificate(String certificate) throws CertificateException, IOException {

		FileInputStream in = new FileInputStream(getUploadFile(certificate));
		X509Certificate cert;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) factory.generateCertificate(in);
		} finally {
			in.close();
		}

		return cert;
	}

	private void addToTrustedKeystore(HL7Device device, X509Certificate cert) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException, FlashException {

		KeyStore store = getTrustedKeystore(device);

		// Alias is the text between "CN=" and the next comma or the end of the name: for
		// "CN=alice,O=Org" start is 0, end is 8 and the alias is "alice"; "CN=alice" also gives
		// end 8. A subject without CN raises FlashException.
		int start = cert.getSubjectDN().getName().indexOf("CN=");
		int end = cert.getSubjectDN().getName().indexOf(",", start);
		if (end == -1)
			end = cert.getSubjectDN().getName().length();

		if (start != -1 && end != -1) {

			String alias = cert.getSubjectDN().getName().substring(start + 3, end);
			store.setCertificateEntry(alias, cert);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			store.store(baos, device.getHL7TrustedKeystorePassword().toCharArray());

			baos.close();

			// The device keeps only the serialised bytes, opened and re-serialised with the same
			// device password.
			device.setHL7TrustedKeystore(baos.toByteArray());
		} else {
			throw new FlashException("");
		}
	}

	/**
	 * Any failure while loading as JKS, including a wrong password, triggers a second attempt as
	 * PKCS12, whose exception is the one that reaches the caller.
	 */
	private KeyStore getTrustedKeystore(HL7Device device) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {

		KeyStore store;

		try {
			store = getKeystore("JKS", device.getHL7TrustedKeystoreBinary(), device.getHL7TrustedKeystorePassword()
					.toCharArray());
		} catch (Exception e) {
			store = getKeystore("PKCS12", device.getHL7TrustedKeystoreBinary(), device.getHL7TrustedKeystorePassword()
					.toCharArray());
		}

		return store;
	}

	private KeyStore getKeystore(String type, byte[] data, char[] pass) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {

		KeyStore key = KeyStore.getInstance(type);
		InputStream in = new ByteArrayInputStream(data);
		key.load(in, pass);
		in.close();

		return key;
	}

	/**
	 * Tries JKS, then PKCS12; if both fail, starts an empty keystore of the platform default type
	 * and fills it with every certificate in the file.
	 */
	private KeyStore getUploaded(String keystore, String password) throws NoSuchAlgorithmException,
			CertificateException, IOException, KeyStoreException {

		KeyStore store;

		try {
			store = loadKeystore("JKS", keystore, password);
		} catch (Exception e) {

			try {
				store = loadKeystore("PKCS12", keystore, password);
			} catch (Exception e1) {

				store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, password.toCharArray());

				InputStream in = new FileInputStream(getUploadFile(keystore));
				try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Collection c = cf.generateCertificates(in);
				Iterator i = c.iterator();
				// Entries are named by their CN only when a comma follows it; "CN=alice" or a
				// subject without CN gets certificate_0, certificate_1 and so on, the counter
				// advancing only for these.
				int counter = 0;
				String alias = "certificate_";

				while (i.hasNext()) {
					X509Certificate cert = (X509Certificate) i.next();

					int start = cert.getSubjectDN().getName().indexOf("CN=");
					int end = cert.getSubjectDN().getName().indexOf(",", start);

					if (start != -1 && end != -1) {
						store.setCertificateEntry(cert.getSubjectDN().getName().substring(start + 3, end), cert);
					} else {

						store.setCertificateEntry(alias + counter++, cert);
					}
				}
				} finally {
					in.close();
				}
			}
		}

		return store;
	}

	private KeyStore loadKeystore(String type, String keystore, String password) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore key = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(getUploadFile(keystore));
		try {
			key.load(in, password.toCharArray());
		} finally {
			in.close();
		}

		return key;
	}

	/**
	 * Uses the same CN alias rule as addToTrustedKeystore, then overwrites the upload file with
	 * the store in the type it was opened or created with, so a plain certificate list is written
	 * back as a keystore.
	 */
	private void addToUploadedKeystore(String keystore, KeyStore store, String password, X509Certificate cert)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, FlashException {

		int start = cert.getSubjectDN().getName().indexOf("CN=");
		int end = cert.getSubjectDN().getName().indexOf(",", start);
		if (end == -1)
			end = cert.getSubjectDN().getName().length();

		if (start != -1 && end != -1) {

			String alias = cert.getSubjectDN().getName().substring(start + 3, end);
			store.setCertificateEntry(alias, cert);

			FileOutputStream fos = new FileOutputStream(getUploadFile(keystore));
			store.store(fos, password.toCharArray());
			fos.close();
		} else {
			throw new FlashException("");
		}
	}
}

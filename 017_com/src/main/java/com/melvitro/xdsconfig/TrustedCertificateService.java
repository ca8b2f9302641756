/*
 * Adds an uploaded X.509 certificate to a trust store. The target is either the trust keystore
 * kept as binary data on an XDS device entry in LDAP, or a keystore file in the web application's
 * upload directory. The request map supplies servletContext, keystore, password, certificate and
 * device. For a device, the entry is looked up by name and built as the class matching its
 * xdsDeviceType. Its keystore bytes are loaded, the certificate is added, and the bytes are
 * written back through the manager for that type. For a file, the keystore is loaded, the
 * certificate is added and the file is overwritten.
 */
package com.melvitro.xdsconfig;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.dataobjects.base.XdsClientDevice;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDevice;
import com.lanbelor.configuration.xds.manager.XdsBaseManager;
import com.lanbelor.configuration.xds.manager.XdsConsumerManager;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.configuration.xds.manager.XdsSourceManager;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.permission.LDAPPermissionManager;

import flashgateway.io.ASObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.servlet.ServletContext;

public class TrustedCertificateService {
	
	/**
	 * Real filesystem path of the web application. It is set at the start of every
	 * addTrustedCertificate call, and getUploadFile resolves each upload name against it, so every
	 * file helper relies on it being set first.
	 */
	private String home_url = null;
	
	private LdapConnection getLdapConnection(ASObject aso) throws Exception{
		return LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
	}
	
	public void addTrustedCertificate(ASObject aso) throws Exception{
		home_url = ((ServletContext) aso.get("servletContext")).getRealPath(".");
		
		String keystore = (String) aso.get("keystore");
		String password = (String) aso.get("password");
		String certificate = (String) aso.get("certificate");
		String device = (String) aso.get("device");
		
		// The value BinaryData selects the device's stored trust keystore. Any other value is
		// treated as a file name in the upload directory, opened with the given password.
		if(keystore.equals("BinaryData")){
			// The certificate is added to the in-memory device first. storeDevice then writes the
			// whole device back over the login organisation's connection.
			XdsClientDevice dev = (XdsClientDevice) getDevice(device);
			addToTrustedKeystore(dev, getCertificate(certificate));
			storeDevice(dev, getLdapConnection(aso));
		}
		else{
			addToUploadedKeystore(keystore, getUploaded(keystore, password), password, getCertificate(certificate));
		}
		
	}

	private Object getDevice(String device) throws NamingException, IOException, FlashException {
		XdsBaseManager manager = new XdsBaseManager();
		Hashtable<String,Attributes> entries = manager.getDevice("xdsDeviceName=" + LDAPPermissionManager.escapeFilterValue(device));
		if(entries.size() == 0){
			throw new FlashException("Device " + device + " does not exist");
		}
		// Hashtable enumeration order is unspecified, so if several entries match, an arbitrary
		// one of them is used.
		String dn = entries.keys().nextElement();
		Attributes attrs = entries.get(dn);
		return getXDSType((String) attrs.get("xdsDeviceType").get(), dn, attrs);
	}
	

	/**
	 * Maps the four xdsDeviceType strings to their data classes; any other type yields null.
	 */
	private Object getXDSType(String type, String dn, Attributes entry) throws NamingException, IOException {
		if(type.equals("Document Source")){
			return new XdsSource(dn, entry);
		}
		else if(type.equals("Document Repository")){
			return new XdsRepository(dn, entry);
		}
		
		else if(type.equals("Document Registry")){
			return new XdsRegistry(dn, entry);
		}
		
		else if(type.equals("Document Consumer")){
			return new XdsConsumer(dn, entry);
		}
		return null;
	}

	private File getUploadFile(String name) throws IOException {
		File base = new File(home_url + File.separator + "upload");
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		// Comparing canonical paths rejects names that resolve outside the upload directory; for
		// example, ../x throws IOException. The added separator also rejects the directory itself.
		if(!file.getCanonicalPath().startsWith(basePath + File.separator)){
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Parses a single certificate in DER or Base64 PEM form from the named upload file. The stream
	 * is closed even when parsing fails.
	 */
	private X509Certificate getCertificate(String certificate) throws Exception{
		FileInputStream in = new FileInputStream(getUploadFile(certificate));
		try{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) factory.generateCertificate(in);
		}
		finally{
			in.close();
		}
	}
	

	private void addToTrustedKeystore(XdsClientDevice device, X509Certificate cert) throws Exception {
		KeyStore store = getTrustedKeystore(device);
		// The alias is the CN value up to the next comma, or to the end of the name. For example,
		// CN=host1,O=Lab gives host1, and O=Lab,CN=host1 gives host1 via the length fallback. With
		// no CN= present, a bare Exception is thrown.
		int start = cert.getSubjectDN().getName().indexOf("CN=");
		int end = cert.getSubjectDN().getName().indexOf(",", start);
		if(end == -1)
			end = cert.getSubjectDN().getName().length();
		if(start != -1 && end != -1){
			String alias = cert.getSubjectDN().getName().substring(start+3, end);
			// Storing under an existing certificate alias replaces that entry.
			store.setCertificateEntry(alias, cert);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The store is re-serialized with the device's own trust password, and the bytes
			// replace the device's keystore field; nothing reaches LDAP until storeDevice runs.
			store.store(baos, device.getXdsTrustedKeystorePassword().toCharArray());
			baos.close();
			device.setXdsTrustedKeystore(baos.toByteArray());
		}
		else{
			throw new Exception();
		}
	}

	
	
	
	/**
	 * Tries JKS first and falls back to PKCS12. A PKCS12 failure propagates to the caller.
	 */
	private KeyStore getTrustedKeystore(XdsClientDevice device) throws Exception{
		KeyStore store = null;
		try{
			store = getKeystore("JKS", device.getXdsTrustedKeystoreBinary(), device.getXdsTrustedKeystorePassword().toCharArray());
		}
		catch(Exception e){
			store = getKeystore("PKCS12", device.getXdsTrustedKeystoreBinary(), device.getXdsTrustedKeystorePassword().toCharArray());
		}
		return store;
	}

	
	private KeyStore getKeystore(String type, byte[] data, char[] pass)throws Exception {
		KeyStore key = KeyStore.getInstance(type);
		InputStream in = new ByteArrayInputStream(data);
		key.load(in, pass);
		in.close();
		return key;
	}
	/**
	 * The manager is chosen by device type so the cast matches. For an unrecognised type nothing
	 * is written and no error is raised.
	 */
	private void storeDevice(Object device, LdapConnection connection) throws NamingException, IOException, ConcurrentModificationException {
		String type =((XdsDevice) device).getXdsDeviceType();
		if(type.equals("Document Source")){
			new XdsSourceManager(connection).addDevice((XdsSource)device, true);
		}
		else if(type.equals("Document Repository")){
			new XdsRepositoryManager(connection).addDevice((XdsRepository)device, true);
		}else if(type.equals("Document Registry")){
			new XdsRegistryManager(connection).addDevice((XdsRegistry)device, true);
		}else if(type.equals("Document Consumer")){
			new XdsConsumerManager(connection).addDevice((XdsConsumer)device, true);
		}
	}
	
	

	/**
	 * Reads the upload file as JKS, then as PKCS12. If both fail, it builds a fresh store from the
	 * plain certificates in the file.
	 */
	private KeyStore getUploaded(String keystore, String password) throws Exception {
		KeyStore store = null;

		try{
			store =  loadKeystore("JKS", keystore, password);
		}
		catch(Exception e){
			try{
				store = loadKeystore("PKCS12", keystore, password);
			}catch(Exception e1){
				
				store = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream initialises an empty store; setCertificateEntry would
				// fail on an uninitialised one.
				store.load(null, password.toCharArray());
				

				InputStream in = new FileInputStream(getUploadFile(keystore));
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Collection c;
				try{
					c = cf.generateCertificates(in);
				}
				finally{
					in.close();
				}
				Iterator i = c.iterator();
				int counter = 0;
				String alias = "certificate_";
				while (i.hasNext()) {
					X509Certificate cert = (X509Certificate) i.next();
					int start = cert.getSubjectDN().getName().indexOf("CN=");
					int end = cert.getSubjectDN().getName().indexOf(",", start);
					// Unlike the other alias code, this has no end-of-name fallback, so a subject
					// whose CN= has no following comma gets a numbered alias. For example, two
					// such certificates become certificate_0 and certificate_1.
					if(start != -1 && end != -1){
						store.setCertificateEntry(cert.getSubjectDN().getName().substring(start+3, end), cert);
					}
					else{
						store.setCertificateEntry(alias+(counter++), cert);
					}
				}
			}

		}
		return store;
	}

	
	
	private KeyStore loadKeystore(String type, String keystore, String password) throws Exception {
		KeyStore key = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(getUploadFile(keystore));
		try{
			key.load(in, password.toCharArray());
		}
		finally{
			in.close();
		}
		return key;
		
	}
	

	
	/**
	 * Writes back to the same upload file with the same password. A file that held only
	 * certificates is therefore replaced by a keystore in the default type.
	 */
	private void addToUploadedKeystore(String keystore, KeyStore store, String password, X509Certificate cert) throws Exception {
		int start = cert.getSubjectDN().getName().indexOf("CN=");
		int end = cert.getSubjectDN().getName().indexOf(",", start);
		if(end == -1)
			end = cert.getSubjectDN().getName().length();
		if(start != -1 && end != -1){
			String alias = cert.getSubjectDN().getName().substring(start+3, end);
			store.setCertificateEntry(alias, cert);
			FileOutputStream fos = new FileOutputStream(getUploadFile(keystore));
			store.store(fos, password.toCharArray());
			fos.close();
		}
		else{
			throw new Exception();
		}

	}
}

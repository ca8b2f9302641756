/*
 * Serves Flash client requests, passed in as ASObject maps, for LDAP setup: locating servers for a
 * DNS domain, listing base, password-policy and DICOM configuration roots from an anonymously
 * bound server, reading and changing the session's connection settings, and checking which
 * configuration object classes the server knows. The session's connection is cached in
 * LDAPConnectionMap; settings are also saved per client address as
 * WEB-INF/ldap/<ip>/ldap.properties, beside an optional cacerts truststore whose presence turns
 * SSL on. home_url is set by getLdapConnection, so setLDAPConfiguration and writeLDAPConfig depend
 * on an earlier getLDAPConfiguration or getBasePermission call on the same instance.
 */
package com.melvitro.ldap;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.dicom.manager.DicomBaseManager;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationProperties;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.connection.module.DigestMD5LdapConnection;
import com.lanbelor.ldap.connection.module.KerberosLdapConnection;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.connection.module.SimpleLdapConnection;
import com.lanbelor.ldap.dns.LdapLookup;
import com.lanbelor.user.manager.UserBase;

import flashgateway.io.ASObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

/**
 * It contains some general (global) ldap access methods.
 * 
 *
 */
public class LDAPConfigurationService {
	
	/**
	 * WEB-INF real path; null until getLdapConnection runs on this instance.
	 */
	private String home_url = null;
	
	/**
	 * returns the base ldap connection of the session, or null if none is set
	 * @param aso
	 * @return ldapConnection
	 */
	public LdapConnection getLdapConnection(ASObject aso) {
		// Sets home_url as a side effect; the returned connection is null when the session has
		// none cached.
		home_url = ((ServletContext)aso.get("servletContext")).getRealPath("/WEB-INF");
		return LDAPConnectionMap.getInstance().getBaseConnection(aso);
	}
	
	public ASObject[] findLdapServerInDomain(ASObject aso) throws NamingException {
		LdapLookup ll = new LdapLookup();
		String domain = (String)aso.get("domain");
		LdapConfiguration[] parameters;
		// Resolves servers for the domain via DNS and converts each parsed LdapConfiguration into
		// an ASObject, keeping the lookup order.
		parameters = ll.parseResult(ll.findLdapServerInDomain(domain));
		
		ASObject[] o = new ASObject[parameters.length];
		
		for (int i = 0; i < parameters.length; i++) {
			o[i] = (ASObject) new ASTranslator().toActionScript(parameters[i]);
		}
		
		return o;
	}
	
  /**
   * Gets the Base DN's
   * 
   * @param aso
   * @return ASObject with string array of base dn's
   * @throws NamingException 
   * @throws IOException 
   */
	public ASObject getBaseDNs(ASObject aso) throws NamingException, IOException {
		
		// Anonymous bind with empty base DN and no SSL, built only from the client's host and
		// port; a port that is not a decimal integer raises NumberFormatException before any
		// connection is made. getPWPRoots and getDicomConfigurationRoots follow the same pattern.
		LdapConnection connection = new SimpleLdapConnection(
				new LdapConfigurationProperties((String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), "", null, null, null, false, null));
	
		LdapContext dctx = null;
		String[] dns = null;
		
		try {
			 
			dctx = connection.connect(null);			 
			LdapActionHandler handler = new LdapActionHandler(connection);
			dns = handler.getBaseDNs(dctx);
		} finally {
			// Closing in finally releases the context even when the DN query fails; that exception
			// still propagates.
			if (dctx != null) { dctx.close(); }
		}
		
		return (ASObject) new ASTranslator().toActionScript(new LDAPConfigurationDTO(dns));
	}

	/**
	 * Gets the Password Policy Root's
	 * @param aso
	 * @return ASObject with string array of password policy dn's
	 * @throws NamingException
	 * @throws IOException
	 */
	public ASObject getPWPRoots(ASObject aso) throws NamingException, IOException {
		
		LdapConnection connection = new SimpleLdapConnection(
				new LdapConfigurationProperties((String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), "", null, null, null, false, null));
			
		LdapContext dctx = null;
		String[] dns = null;
		
		try {
			dctx = connection.connect(null);

			UserBase user_base = new UserBase(connection);
			dns = user_base.getPWPRoots(dctx);
		} finally {
			if (dctx != null) { dctx.close(); }
		}
	
		return (ASObject) new ASTranslator().toActionScript(new LDAPConfigurationDTO(dns));
	}
	
	/**
	 * Gets the Dicom Configuration Root's
	 * @param aso
	 * @return ASObject with string array of dicom configuration dn's
	 * @throws NamingException
	 * @throws IOException
	 */
	public ASObject getDicomConfigurationRoots(ASObject aso) throws NamingException, IOException {
		
		LdapConnection connection = new SimpleLdapConnection(
				new LdapConfigurationProperties((String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), "", null, null, null, false, null));
			
		LdapContext dctx = null;
		String[] dns = null;
					
		try {
			dctx = connection.connect(null);

			DicomBaseManager dicom_base = new DicomBaseManager(connection);
			dns = dicom_base.getDicomConfigurationRoots(dctx);
		} finally {
			if (dctx != null) { dctx.close(); }
		}
		
		return (ASObject) new ASTranslator().toActionScript(new LDAPConfigurationDTO(dns));
	}
	
	/**
	 * Sends all necessary ldap connection parameters to client.
	 * Datas are read from uploads and session cache.
	 * @param aso
	 * @return ASObject with current set ldap connection parameters
	 */
	public ASObject getLDAPConfiguration(ASObject aso) {
		
		// Sources are tried in order: the session cache, the per-IP ldap.properties file, then the
		// global configuration from LdapConfigurationReader; the first that yields a connection is
		// cached for the session.
		String ip = (String)aso.get("remoteAddress");
		LdapConnection connection = getLdapConnection(aso);
		
		if(connection == null){
			try{
				// A missing or unreadable file, or a configuration createLdapConnection cannot
				// turn into a connection, leaves connection null so the next source is tried.
				connection = createLdapConnection(new LdapConfigurationProperties(new FileInputStream(
										home_url + File.separator + "ldap" + File.separator + ip + 
										File.separator + "ldap.properties")));
			}catch(Exception e) {/* Do nothing (see below)*/}
			
			if(connection == null) {
				connection = createLdapConnection(LdapConfigurationReader.getInstance().readLdapConfiguration());
			}
			
			// Reached when the global configuration also fails, including a null configuration,
			// which createLdapConnection turns into null.
			if(connection == null) {
				throw new IllegalStateException("No usable LDAP configuration found");
			}
				
			LDAPConnectionMap.getInstance().putBaseConnection(aso, connection);
		}
		
		String authentication = "anonym";
		
		// A simple connection counts as "simple" only when principal and credentials are both
		// non-empty, so principal "cn=admin" with empty credentials reports "anonym"; connection
		// types not listed keep "anonym".
		if (connection instanceof SimpleLdapConnection) {
			if (((SimpleLdapConnection)connection).getLdapConfiguration().getPrincipal() != null && 
					((SimpleLdapConnection)connection).getLdapConfiguration().getPrincipal().length() != 0 && 
					((SimpleLdapConnection)connection).getLdapConfiguration().getCredentials() != null &&
					((SimpleLdapConnection)connection).getLdapConfiguration().getCredentials().length() != 0) {
				authentication = "simple";
			} else {
				authentication = "anonym";
			}
		} else if (connection instanceof DigestMD5LdapConnection) {
			authentication = "digest-md5";
		} else if (connection instanceof KerberosLdapConnection) {
			authentication = "kerberos";
		}
		
		// Array order is host, port as text, actual base DN, principal, credentials,
		// authentication label.
		return (ASObject)new ASTranslator().toActionScript(
				new LDAPConfigurationDTO(new String[]{ connection.getLdapConfiguration().getHost(),
								connection.getLdapConfiguration().getPort()+"", connection.getActualBaseDN(), 
								connection.getLdapConfiguration().getPrincipal(), 
								connection.getLdapConfiguration().getCredentials(),
								authentication }));
	}

	/**
	 * This method is called if user changes ldap connection parameter in properties dialog.
	 * @param aso
	 */
	public void setLDAPConfiguration(ASObject aso) {
		
		String ip = (String)aso.get("remoteAddress");
		File cacerts = new File(home_url + File.separator + "ldap" + File.separator + ip + 
				File.separator + "cacerts");
		String truststore = null;
		
		// The path itself is not passed on; only the file's existence matters, as the SSL flag of
		// the new connection.
		if(cacerts.exists())
			truststore = cacerts.getAbsolutePath();
		
		LdapConnection connection = null;
		
		// authentication must be present, since a null value throws NullPointerException here;
		// values other than digest-md5 and kerberos, including anonym, fall to the simple branch.
		if(aso.get("authentication").equals("digest-md5")){
			connection = new DigestMD5LdapConnection(new LdapConfigurationProperties(
									(String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), 
									(String)aso.get("base_dn"), (String)aso.get("root_dn"), (String)aso.get("root_password"), 
									null, truststore != null, null));
		} else if(aso.get("authentication").equals("kerberos")) {
			connection = new KerberosLdapConnection(new LdapConfigurationProperties(
									(String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), 
									(String)aso.get("base_dn"), (String)aso.get("root_dn"), (String)aso.get("root_password"), 
									null, truststore != null, null));
		} else {
			// Anonymous only when both root_dn and root_password are absent; if just one is given,
			// both are passed as they are.
			if ((String)aso.get("root_dn") == null && (String)aso.get("root_password") == null) {
				connection = new SimpleLdapConnection(new LdapConfigurationProperties(
										(String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), 
										(String)aso.get("base_dn"), null, null, 
										null, truststore != null, null));
			} else {
				connection = new SimpleLdapConnection(new LdapConfigurationProperties(
										(String)aso.get("host"), new Integer((String)aso.get("port")).intValue(), 
										(String)aso.get("base_dn"), (String)aso.get("root_dn"), (String)aso.get("root_password"), 
										null, truststore != null, null));
			}
		}
		
		// putBaseConnection also replaces the session's home and login organisation connections;
		// the settings are then saved for this client address.
		LDAPConnectionMap.getInstance().putBaseConnection(aso, connection);
		writeLDAPConfig(aso);
	}
	
	/**
	 * creates a new ldap connection with given ldap configuration properties
	 * @param ldap_configuration
	 * @return an ldap connection object, or null if none could be created
	 */
	private LdapConnection createLdapConnection(LdapConfiguration ldap_configuration) {
		
		// Maps the configured authentication method to a connection class; the result stays null
		// for an unknown method such as "ntlm" and for any RuntimeException, including a null
		// ldap_configuration.
		LdapConnection temp = null;
		
		try {							
			// A null method is treated like simple or anonym, and those two are told apart by
			// whether principal and plain credentials are both non-empty.
			if (ldap_configuration.getAuthenticationMethod() != null && 
					!ldap_configuration.getAuthenticationMethod().equals("simple") && 
					!ldap_configuration.getAuthenticationMethod().equals("anonym")) {
				if (ldap_configuration.getAuthenticationMethod().equals("digest-md5")) {
					temp = new DigestMD5LdapConnection(new LdapConfigurationProperties(
									ldap_configuration.getHost(), ldap_configuration.getPort(),
			    				ldap_configuration.getBaseDN(), ldap_configuration.getPrincipal(), ldap_configuration.getCredentials(),
			    				null, ldap_configuration.isSSL(), null));
				} else if (ldap_configuration.getAuthenticationMethod().equals("kerberos")) {
					temp = new KerberosLdapConnection(new LdapConfigurationProperties(
									ldap_configuration.getHost(), ldap_configuration.getPort(),
			    				ldap_configuration.getBaseDN(), ldap_configuration.getPrincipal(), ldap_configuration.getCredentials(),
			    				null, ldap_configuration.isSSL(), null));
				}
			} else if (ldap_configuration.getPrincipal() != null && 
					ldap_configuration.getPrincipal().length() != 0 && 
					ldap_configuration.getCredentialsPlain() != null &&
					ldap_configuration.getCredentialsPlain().length() != 0) {				
				temp = new SimpleLdapConnection(new LdapConfigurationProperties(
									ldap_configuration.getHost(), ldap_configuration.getPort(),
	    						ldap_configuration.getBaseDN(), ldap_configuration.getPrincipal(), 
	    						ldap_configuration.getCredentials(), null, ldap_configuration.isSSL(), null));
			} else {				
				temp = new SimpleLdapConnection(new LdapConfigurationProperties(
									ldap_configuration.getHost(), ldap_configuration.getPort(),
	    						ldap_configuration.getBaseDN(), null, null, null, ldap_configuration.isSSL(), null));
			}
		} catch (RuntimeException e) {
			// Do nothing (see below)
			// temp has not been assigned anything -> return null
		}		
		
		return temp;
	}
	
	/**
	 * writes ldap configuration for given ip address to file system
	 * @param as
	 */
	private void writeLDAPConfig(ASObject as) {
		
		// Persists the client's request values as sent, not the connection built from them.
		String ip = (String)as.get("remoteAddress");
		
		String host = (String)as.get("host");
		String port = (String)as.get("port");
		String base_dn = (String)as.get("base_dn");
		String root_dn = (String)as.get("root_dn");
		String root_password = (String)as.get("root_password");
		String authentication = (String)as.get("authentication");
		
		String truststore = null;
		
		File cacerts = new File(home_url + File.separator + "ldap" + File.separator + ip + 
				File.separator + "cacerts");
		
		if(cacerts.exists()){
			truststore = cacerts.getAbsolutePath();
		}
		
		// Properties is a Hashtable, so host, port, base_dn and authentication must be non-null or
		// put throws NullPointerException.
		Properties p = new Properties();
		p.put("host",host);
		p.put("port",port);
		p.put("base_dn",base_dn);
		p.put("authentication",authentication);
		
		// The truststore is saved as an absolute path and only when cacerts exists for this
		// address.
		if(truststore != null) {
			p.put("truststore",truststore);
		}
		
		// Credentials are written only as a pair; if either is null, neither is saved.
		if(root_dn != null && root_password != null) {
			p.put("root_dn",root_dn);
			p.put("root_password",root_password);
		}
		
		try {
			
			// Creates WEB-INF/ldap/<ip> if needed so the FileOutputStream can open the file.
			File f = new File(home_url + File.separator + "ldap" + File.separator + ip);
			if(!f.exists()) {
				f.mkdirs();
			}
			
			FileOutputStream out = new FileOutputStream(home_url + File.separator + "ldap" + File.separator + ip + 
					File.separator + "ldap.properties");
			
			try {
				p.store(out,null);
			} finally {
				out.close();
			}
			
		} catch(FileNotFoundException e) {
			// Write failures surface as unchecked IllegalStateException, which
			// setLDAPConfiguration does not catch; by then the session cache has already been
			// updated.
			throw new IllegalStateException("Could not store LDAP configuration", e);
		} catch(IOException e) {
			throw new IllegalStateException("Could not store LDAP configuration", e);
		}
	}
	
	public ASObject getBasePermission(ASObject aso) {
		
		// Slots hold dicomConfigurationRoot, hl7ConfigurationRoot, xdsConfigurationRoot, a fixed
		// true, then the fifth object class; unset slots default to false.
		boolean[] results = new boolean[5];
		LdapContext dctx = null;
		
		try {
			
			LdapConnection connection = getLdapConnection(aso);
			LdapActionHandler action = new LdapActionHandler(connection);
			dctx = action.openConnection();
			
			results[0]=action.fetchObjectClass(dctx,"dicomConfigurationRoot");
			results[1]=action.fetchObjectClass(dctx,"hl7ConfigurationRoot");			
			results[2]=action.fetchObjectClass(dctx,"xdsConfigurationRoot");			
			results[3]=true;
			results[4]=action.fetchObjectClass(dctx,"tianiAuthorization");			
			
		} catch (Exception e) {
			// Failures are printed, not rethrown, so slots not reached stay false, including the
			// fixed slot when an earlier fetch throws.
			e.printStackTrace();
		}
		finally {
			if(dctx != null){
				try {
					dctx.close();
				} catch (NamingException e) {
					e.printStackTrace();
				}
			}
		}
		
		return (ASObject)
			new ASTranslator().toActionScript(
				new LDAPConfigurationDTO(results));
	}
}

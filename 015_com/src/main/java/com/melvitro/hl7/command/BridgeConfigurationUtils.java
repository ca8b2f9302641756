/*
 * Builds the device settings the HL7 v2-v3 bridge components run with, and loads the bridge's
 * mapper configuration file. Each role-specific getter picks one network connection from the
 * device through GetURLS and hands it to getDeviceConfiguration. getDeviceConfiguration copies the
 * device name, the audit settings, the endpoint and SSL keystores, and the ID-normalization
 * settings into a new DeviceConfiguration. Two static values are read from system properties once,
 * when the class loads: the config file path and the normalizeIDs flag.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.AuditClientConfiguration;
import com.lanbelor.hl7v3.mapping.configuration.ConfigurationParser;
import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BridgeConfigurationUtils {	
	
	/**
	 * Resolved once at class load from the spiritCfgDir system property, which defaults to
	 * "spiritCfg". Changing the property later has no effect.
	 */
	private final static String CONFIGURATION_FILE_PATH = System.getProperty("spiritCfgDir", "spiritCfg") + "/hl7/mapping/mapperConf.xml";
	

	/**
	 * Boolean.parseBoolean gives true only for "true", in any case. Any other value, or a missing
	 * property, gives false.
	 */
	private static boolean normalizeIDs = Boolean.parseBoolean(System.getProperty("normalizeIDs", "false"));
	
	/**
	 * All four role getters pass null as the second GetURLS argument. The connection they pick may
	 * be null, and getDeviceConfiguration handles that.
	 */
	public static DeviceConfiguration getPixConsumerConfiguration(HL7Device config) throws ApplicationException{		
		return getDeviceConfiguration(config, new GetURLS(config, null).getPixConsumerConnection());
	}
	
	public static DeviceConfiguration getPeConsumerConfiguration(HL7Device config) throws ApplicationException{
		return getDeviceConfiguration(config, new GetURLS(config, null).getPeConsumerConnection());
	}
	
	public static DeviceConfiguration getPdqSupplierConfiguration(HL7Device config) throws ApplicationException{
		return getDeviceConfiguration(config, new GetURLS(config, null).getPdqSupplierConnection());
	}

	public static DeviceConfiguration getPixManagerConfiguration(HL7Device config) throws ApplicationException{
		return getDeviceConfiguration(config, new GetURLS(config, null).getPixManagerConnection());
	}
	
	public static DeviceConfiguration getDeviceConfiguration(HL7Device config, HL7NetworkConnection connection){
		DeviceConfiguration ret = new DeviceConfiguration();		
		
		ret.setDeviceName( config.getHL7DeviceName() );
		
		// Audit settings are set only when the device enables audit logging. The audit source
		// identifier reuses the device name.
		if (config.isHL7AuditLog()) {
			ret.setAuditEnabled(true);
			
			AuditClientConfiguration auditConfiguration = new  AuditClientConfiguration();
			auditConfiguration.setAuditSourceIdentifier( config.getHL7DeviceName() );
			auditConfiguration.setEntrepriseIdentifier( "Example Vendor Corp" );
			auditConfiguration.setUseV2format(false);
			auditConfiguration.setAuditRepositoryConfiguration( AuditRepositoryClientConfiguration.getInstance() );
			ret.setAuditClientConfiguration(auditConfiguration);
		}
		
		// A null connection leaves the endpoint and the SSL configuration unset, but name, audit
		// and normalization settings are still filled.
		if (connection != null) {
			ret.setEndpoint(connection.getHL7HostnameTranslated() );
			
			// Cipher suites come from the connection, while both keystores and their passwords
			// come from the device itself.
			if (connection.isHL7Encrypted() ) {				
				SSLConfiguration secureConfiguration = new SSLConfiguration();
				secureConfiguration.setCiphersuites( connection.getHL7CipherSuite() );
				secureConfiguration.setPrivateCertificate( config.getHL7PrivateKeystoreBinary() );
				secureConfiguration.setPrivateCertificatePassword( config.getHL7PrivateKeystorePassword() );
				secureConfiguration.setTrustedCertificate( config.getHL7TrustedKeystoreBinary() );
				secureConfiguration.setTrustedCertificatePassword (config.getHL7TrustedKeystorePassword() );
			
				ret.setSslConfiguration(secureConfiguration);
			}			
		}

		ret.setNormalizeIDs( normalizeIDs );
		
		// Source domains are collected only when normalization is on and the device has a PIX
		// extension. There is one matching value per identity source, in array order.
		if (normalizeIDs && (config.getPixExtension() != null) ) {
			List<String> sourceDomains = new ArrayList<String>();
			
			Arrays.asList( config.getPixExtension().getPixIdentitySources() ).stream().
				forEach( x -> {
					sourceDomains.add( x.getPixMatchingValue() );
				}
			);
			
			ret.setSourceDomains(sourceDomains);
		}
		
		return ret;
	}
	

	/**
	 * Returns null when the file does not exist. Any parse failure is rethrown as an
	 * ApplicationException with the cause attached.
	 */
	public static MapperConfiguration getMapperConfiguration() throws ApplicationException {
		MapperConfiguration ret = null;
		
		File configFile = new File( CONFIGURATION_FILE_PATH );
			
		if (configFile.exists()) {
			try {
				ret = ConfigurationParser.parseConfigurationFile( CONFIGURATION_FILE_PATH );
			} catch (Exception e) {
				throw new ApplicationException("An Error occured when loading the Bridge Configuration file.", e);
			}
		}
		
		return ret;
	}


}

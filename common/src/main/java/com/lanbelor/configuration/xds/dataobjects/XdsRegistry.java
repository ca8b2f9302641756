package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDomainDevice;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * An XDS document registry device: its data source, service URLs and the key store it signs
 * SOAP responses with.
 */
public class XdsRegistry extends XdsDomainDevice {
	private static final long serialVersionUID = 4785016655287131003L;

	public static final String TYPE = "Document Registry";

	public XdsRegistry(String name) {
		super(name, TYPE);
	}

	public XdsRegistry(String dn, Attributes attributes) throws NamingException, IOException {
		super(dn, attributes);
	}

	/**
	 * @return the URL metadata updates (Update Document Set) go to: the registry's web service URL
	 */
	public String getUpdateDocumentSetUrl() {
		return getXdsRegistryWsdlURLTranslated();
	}

	/**
	 * @return the TLS URL metadata updates go to: the registry's secure web service URL
	 */
	public String getUpdateDocumentSetSSLUrl() {
		return getXdsRegistryWsdlSecureURLTranslated();
	}

	public boolean isXdsMetadataVerification() {
		return getFlag("xdsMetadataVerification");
	}

	public void setXdsMetadataVerification(boolean value) {
		setFlag("xdsMetadataVerification", value);
	}

	public boolean isXdsCheckHL7PatientID() {
		return getFlag("xdsCheckHL7PatientID");
	}

	public void setXdsCheckHL7PatientID(boolean value) {
		setFlag("xdsCheckHL7PatientID", value);
	}

	public boolean isXdsSecureMode() {
		return getFlag("xdsSecureMode");
	}

	public void setXdsSecureMode(boolean value) {
		setFlag("xdsSecureMode", value);
	}

	public String getXdsRunningNode() {
		return getValue("xdsRunningNode");
	}

	public void setXdsRunningNode(String value) {
		getLdapAttributes().put("xdsRunningNode", value);
	}

	public void clearXdsRunningNode() {
		clear("xdsRunningNode");
	}

	public String getXdsDataSource() {
		return getValue("xdsDataSource");
	}

	public void setXdsDataSource(String value) {
		getLdapAttributes().put("xdsDataSource", value);
	}

	public void clearXdsDataSource() {
		clear("xdsDataSource");
	}

	public String getXdsRegistryDatabaseUser() {
		return getValue("xdsRegistryDatabaseUser");
	}

	public void setXdsRegistryDatabaseUser(String value) {
		getLdapAttributes().put("xdsRegistryDatabaseUser", value);
	}

	public void clearXdsRegistryDatabaseUser() {
		clear("xdsRegistryDatabaseUser");
	}

	public String getXdsRegistryURL() {
		return getValue("xdsRegistryURL");
	}

	public void setXdsRegistryURL(String value) {
		getLdapAttributes().put("xdsRegistryURL", value);
	}

	public void clearXdsRegistryURL() {
		clear("xdsRegistryURL");
	}

	public String getXdsRegistrySecureURL() {
		return getValue("xdsRegistrySecureURL");
	}

	public void setXdsRegistrySecureURL(String value) {
		getLdapAttributes().put("xdsRegistrySecureURL", value);
	}

	public void clearXdsRegistrySecureURL() {
		clear("xdsRegistrySecureURL");
	}

	public String getXdsRegistryWsdlURL() {
		return getValue("xdsRegistryWsdlURL");
	}

	public void setXdsRegistryWsdlURL(String value) {
		getLdapAttributes().put("xdsRegistryWsdlURL", value);
	}

	/**
	 * @return the value with its configuration variables replaced
	 */
	public String getXdsRegistryWsdlURLTranslated() {
		return CfgMapper.rplc(getXdsRegistryWsdlURL());
	}

	public void clearXdsRegistryWsdlURL() {
		clear("xdsRegistryWsdlURL");
	}

	public String getXdsRegistryWsdlSecureURL() {
		return getValue("xdsRegistryWsdlSecureURL");
	}

	public void setXdsRegistryWsdlSecureURL(String value) {
		getLdapAttributes().put("xdsRegistryWsdlSecureURL", value);
	}

	/**
	 * @return the value with its configuration variables replaced
	 */
	public String getXdsRegistryWsdlSecureURLTranslated() {
		return CfgMapper.rplc(getXdsRegistryWsdlSecureURL());
	}

	public void clearXdsRegistryWsdlSecureURL() {
		clear("xdsRegistryWsdlSecureURL");
	}

	public boolean isXdsSignSoapResponse() {
		return getFlag("xdsSignSoapResponse");
	}

	public void setXdsSignSoapResponse(boolean value) {
		setFlag("xdsSignSoapResponse", value);
	}

	public boolean isXdsIsRunning() {
		return getFlag("xdsIsRunning");
	}

	public void setXdsIsRunning(boolean value) {
		setFlag("xdsIsRunning", value);
	}

	public boolean isXdsUseXua() {
		return getFlag("xdsUseXua");
	}

	public void setXdsUseXua(boolean value) {
		setFlag("xdsUseXua", value);
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsSignatureKeystoreBinary() {
		return getBase64("xdsSignatureKeystore");
	}

	public void setXdsSignatureKeystore(byte[] data) {
		setBase64("xdsSignatureKeystore", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsSignatureKeystore() {
		return getBase64Name("xdsSignatureKeystore");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsSignatureKeystore(String name) {
		setBase64Name("xdsSignatureKeystore", name);
	}

	public void clearXdsSignatureKeystore() {
		clearBase64("xdsSignatureKeystore");
	}

	public String getXdsSignatureKeystorePassword() {
		return getValue("xdsSignatureKeystorePassword");
	}

	public void setXdsSignatureKeystorePassword(String value) {
		getLdapAttributes().put("xdsSignatureKeystorePassword", value);
	}

	public void clearXdsSignatureKeystorePassword() {
		clear("xdsSignatureKeystorePassword");
	}
}

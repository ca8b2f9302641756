/*
 * Describes a document repository device as directory attributes: its unique ID, storage settings,
 * data source, flags, and plain, secure and WSDL service URLs. Strings go straight into the LDAP
 * attribute set, booleans go through setFlag and getFlag, and the two numeric settings are stored
 * as decimal strings and parsed back on read. The WSDL URLs also come in a translated form through
 * CfgMapper.rplc. getXdsRepositorySubmitURL combines those translated URLs with the secure checks
 * of this repository and a given XdsSource to pick where a submission goes.
 */
package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDomainClientDevice;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * An XDS document repository device: its unique ID, storage, data source and service URLs.
 */
public class XdsRepository extends XdsDomainClientDevice {
	private static final long serialVersionUID = -5232480135094640285L;

	public static final String TYPE = "Document Repository";

	public XdsRepository(String name) {
		super(name, TYPE);
	}

	public XdsRepository(String dn, Attributes attributes) throws NamingException, IOException {
		super(dn, attributes);
	}

	public String getXdsRepositoryUniqueID() {
		return getValue("xdsRepositoryUniqueID");
	}

	public void setXdsRepositoryUniqueID(String value) {
		getLdapAttributes().put("xdsRepositoryUniqueID", value);
	}

	public void clearXdsRepositoryUniqueID() {
		clear("xdsRepositoryUniqueID");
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

	public String getXdsRepositoryDocumentContainer() {
		return getValue("xdsRepositoryDocumentContainer");
	}

	public void setXdsRepositoryDocumentContainer(String value) {
		getLdapAttributes().put("xdsRepositoryDocumentContainer", value);
	}

	public void clearXdsRepositoryDocumentContainer() {
		clear("xdsRepositoryDocumentContainer");
	}

	public String getXdsRepositoryRetrieveDocumentNodeName() {
		return getValue("xdsRepositoryRetrieveDocumentNodeName");
	}

	public void setXdsRepositoryRetrieveDocumentNodeName(String value) {
		getLdapAttributes().put("xdsRepositoryRetrieveDocumentNodeName", value);
	}

	public void clearXdsRepositoryRetrieveDocumentNodeName() {
		clear("xdsRepositoryRetrieveDocumentNodeName");
	}

	/**
	 * @return the number, null when there is none
	 */
	public Integer getXdsRepositoryStorageMode() {
		// Reads the attribute twice, once for the null test and once to parse it. Integer.valueOf
		// throws NumberFormatException for a stored value that is not a decimal integer: "2" gives
		// 2, but "two" fails.
		return getValue("xdsRepositoryStorageMode") == null ? null : Integer.valueOf(getValue("xdsRepositoryStorageMode"));
	}

	public void setXdsRepositoryStorageMode(int value) {
		// Stored as its decimal string, so 3 becomes "3"; no int value means unset, and only clear
		// removes the attribute.
		getLdapAttributes().put("xdsRepositoryStorageMode", String.valueOf(value));
	}

	public void clearXdsRepositoryStorageMode() {
		clear("xdsRepositoryStorageMode");
	}

	public String getXdsRepositorySunStorageTekNode() {
		return getValue("xdsRepositorySunStorageTekNode");
	}

	public void setXdsRepositorySunStorageTekNode(String value) {
		getLdapAttributes().put("xdsRepositorySunStorageTekNode", value);
	}

	public void clearXdsRepositorySunStorageTekNode() {
		clear("xdsRepositorySunStorageTekNode");
	}

	/**
	 * @return the number, null when there is none
	 */
	public Integer getXdsRepositorySunStorageTekPort() {
		// Parses the same way as the storage mode: null when unset, and a port stored as "8080"
		// comes back as 8080.
		return getValue("xdsRepositorySunStorageTekPort") == null ? null : Integer.valueOf(getValue("xdsRepositorySunStorageTekPort"));
	}

	public void setXdsRepositorySunStorageTekPort(int value) {
		// The int goes in as its decimal string, and no range check is made here before it is
		// stored.
		getLdapAttributes().put("xdsRepositorySunStorageTekPort", String.valueOf(value));
	}

	public void clearXdsRepositorySunStorageTekPort() {
		clear("xdsRepositorySunStorageTekPort");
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

	public boolean isXdsMetadataVerification() {
		return getFlag("xdsMetadataVerification");
	}

	public void setXdsMetadataVerification(boolean value) {
		setFlag("xdsMetadataVerification", value);
	}

	public boolean isXdsSecureMode() {
		return getFlag("xdsSecureMode");
	}

	public void setXdsSecureMode(boolean value) {
		setFlag("xdsSecureMode", value);
	}

	public String getXdsRepositoryURL() {
		return getValue("xdsRepositoryURL");
	}

	public void setXdsRepositoryURL(String value) {
		getLdapAttributes().put("xdsRepositoryURL", value);
	}

	public void clearXdsRepositoryURL() {
		clear("xdsRepositoryURL");
	}

	public String getXdsRepositorySecureURL() {
		return getValue("xdsRepositorySecureURL");
	}

	public void setXdsRepositorySecureURL(String value) {
		getLdapAttributes().put("xdsRepositorySecureURL", value);
	}

	public void clearXdsRepositorySecureURL() {
		clear("xdsRepositorySecureURL");
	}

	public String getXdsRepositoryWsdlURL() {
		return getValue("xdsRepositoryWsdlURL");
	}

	public void setXdsRepositoryWsdlURL(String value) {
		getLdapAttributes().put("xdsRepositoryWsdlURL", value);
	}

	/**
	 * @return the value with its configuration variables replaced
	 */
	public String getXdsRepositoryWsdlURLTranslated() {
		return CfgMapper.rplc(getXdsRepositoryWsdlURL());
	}

	public void clearXdsRepositoryWsdlURL() {
		clear("xdsRepositoryWsdlURL");
	}

	public String getXdsRepositoryWsdlSecureURL() {
		return getValue("xdsRepositoryWsdlSecureURL");
	}

	public void setXdsRepositoryWsdlSecureURL(String value) {
		getLdapAttributes().put("xdsRepositoryWsdlSecureURL", value);
	}

	/**
	 * @return the value with its configuration variables replaced
	 */
	public String getXdsRepositoryWsdlSecureURLTranslated() {
		return CfgMapper.rplc(getXdsRepositoryWsdlSecureURL());
	}

	/**
	 * The secure URL is used only if both the source and this repository allow it and it is
	 * non-empty. Otherwise the plain WSDL URL is used.
	 */
	public String getXdsRepositorySubmitURL(XdsSource source) {
		// Starts from the plain translated WSDL URL, which is the result whenever the secure
		// branch below does not replace it.
		String url = getXdsRepositoryWsdlURLTranslated();
		// Both the source and this repository must report secure as possible, or the secure URL is
		// not read at all. source is dereferenced unconditionally, so a null source throws
		// NullPointerException.
		if (source.isSecurePossible() && isSecurePossible()) {
			String secure = getXdsRepositoryWsdlSecureURLTranslated();
			// A null or empty translated secure URL leaves the plain one in place. So if both
			// sides allow secure but the secure value is empty, the plain WSDL URL is still
			// returned.
			if (secure != null && secure.length() != 0)
				url = secure;
		}
		return url;
	}

	public void clearXdsRepositoryWsdlSecureURL() {
		clear("xdsRepositoryWsdlSecureURL");
	}

	/**
	 * Single-valued here, unlike the preferred registry list of a consumer, which is a String
	 * array.
	 */
	public String getXdsPreferredRegistry() {
		return getValue("xdsPreferredRegistry");
	}

	public void setXdsPreferredRegistry(String value) {
		getLdapAttributes().put("xdsPreferredRegistry", value);
	}

	public void clearXdsPreferredRegistry() {
		clear("xdsPreferredRegistry");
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
}

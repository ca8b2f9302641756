package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Rdn;

/**
 * An XDS affinity domain (object class xdsAffinityDomain): its patient ID assigning authority and
 * the code files its documents use (each kept in Base64). Its entry xdsDomainName=&lt;name&gt; lies
 * below the XDS configuration root.
 */
public class XdsDomain extends LdapObject {
	private static final long serialVersionUID = -3826113452196440075L;

	public XdsDomain(String name) {
		super("xdsAffinityDomain", "xdsDomainName", name);
	}

	public XdsDomain(String dn, Attributes attributes) throws NamingException, IOException {
		super(dn, attributes);
	}

	/**
	 * Places the domain below the XDS configuration root.
	 */
	public void createDN(String parentDN) {
		setDN("xdsDomainName=" + Rdn.escapeValue(getXdsDomainName()) + "," + parentDN);
	}

	public String getXdsDomainName() {
		return getValue("xdsDomainName");
	}

	public void setXdsDomainName(String value) {
		getLdapAttributes().put("xdsDomainName", value);
	}

	public String getXdsDomainNamespace() {
		return getValue("xdsDomainNamespace");
	}

	public void setXdsDomainNamespace(String value) {
		getLdapAttributes().put("xdsDomainNamespace", value);
	}

	public void clearXdsDomainNamespace() {
		clear("xdsDomainNamespace");
	}

	public String getXdsDomainUniversalID() {
		return getValue("xdsDomainUniversalID");
	}

	public void setXdsDomainUniversalID(String value) {
		getLdapAttributes().put("xdsDomainUniversalID", value);
	}

	public void clearXdsDomainUniversalID() {
		clear("xdsDomainUniversalID");
	}

	public String getXdsDomainUniversalIDType() {
		return getValue("xdsDomainUniversalIDType");
	}

	public void setXdsDomainUniversalIDType(String value) {
		getLdapAttributes().put("xdsDomainUniversalIDType", value);
	}

	public void clearXdsDomainUniversalIDType() {
		clear("xdsDomainUniversalIDType");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsClassCodesBinary() {
		return getBase64("xdsClassCodes");
	}

	public void setXdsClassCodes(byte[] data) {
		setBase64("xdsClassCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsClassCodes() {
		return getBase64Name("xdsClassCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsClassCodes(String name) {
		setBase64Name("xdsClassCodes", name);
	}

	public void clearXdsClassCodes() {
		clearBase64("xdsClassCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsConfidentialityCodesBinary() {
		return getBase64("xdsConfidentialityCodes");
	}

	public void setXdsConfidentialityCodes(byte[] data) {
		setBase64("xdsConfidentialityCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsConfidentialityCodes() {
		return getBase64Name("xdsConfidentialityCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsConfidentialityCodes(String name) {
		setBase64Name("xdsConfidentialityCodes", name);
	}

	public void clearXdsConfidentialityCodes() {
		clearBase64("xdsConfidentialityCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsContentTypeCodesBinary() {
		return getBase64("xdsContentTypeCodes");
	}

	public void setXdsContentTypeCodes(byte[] data) {
		setBase64("xdsContentTypeCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsContentTypeCodes() {
		return getBase64Name("xdsContentTypeCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsContentTypeCodes(String name) {
		setBase64Name("xdsContentTypeCodes", name);
	}

	public void clearXdsContentTypeCodes() {
		clearBase64("xdsContentTypeCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsEventCodesBinary() {
		return getBase64("xdsEventCodes");
	}

	public void setXdsEventCodes(byte[] data) {
		setBase64("xdsEventCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsEventCodes() {
		return getBase64Name("xdsEventCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsEventCodes(String name) {
		setBase64Name("xdsEventCodes", name);
	}

	public void clearXdsEventCodes() {
		clearBase64("xdsEventCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsExternalIdentifiersBinary() {
		return getBase64("xdsExternalIdentifiers");
	}

	public void setXdsExternalIdentifiers(byte[] data) {
		setBase64("xdsExternalIdentifiers", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsExternalIdentifiers() {
		return getBase64Name("xdsExternalIdentifiers");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsExternalIdentifiers(String name) {
		setBase64Name("xdsExternalIdentifiers", name);
	}

	public void clearXdsExternalIdentifiers() {
		clearBase64("xdsExternalIdentifiers");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsFormatCodesBinary() {
		return getBase64("xdsFormatCodes");
	}

	public void setXdsFormatCodes(byte[] data) {
		setBase64("xdsFormatCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsFormatCodes() {
		return getBase64Name("xdsFormatCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsFormatCodes(String name) {
		setBase64Name("xdsFormatCodes", name);
	}

	public void clearXdsFormatCodes() {
		clearBase64("xdsFormatCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsHealthcareFacilityTypeCodesBinary() {
		return getBase64("xdsHealthcareFacilityTypeCodes");
	}

	public void setXdsHealthcareFacilityTypeCodes(byte[] data) {
		setBase64("xdsHealthcareFacilityTypeCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsHealthcareFacilityTypeCodes() {
		return getBase64Name("xdsHealthcareFacilityTypeCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsHealthcareFacilityTypeCodes(String name) {
		setBase64Name("xdsHealthcareFacilityTypeCodes", name);
	}

	public void clearXdsHealthcareFacilityTypeCodes() {
		clearBase64("xdsHealthcareFacilityTypeCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsMimeTypesBinary() {
		return getBase64("xdsMimeTypes");
	}

	public void setXdsMimeTypes(byte[] data) {
		setBase64("xdsMimeTypes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsMimeTypes() {
		return getBase64Name("xdsMimeTypes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsMimeTypes(String name) {
		setBase64Name("xdsMimeTypes", name);
	}

	public void clearXdsMimeTypes() {
		clearBase64("xdsMimeTypes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsPracticeSettingCodesBinary() {
		return getBase64("xdsPracticeSettingCodes");
	}

	public void setXdsPracticeSettingCodes(byte[] data) {
		setBase64("xdsPracticeSettingCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsPracticeSettingCodes() {
		return getBase64Name("xdsPracticeSettingCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsPracticeSettingCodes(String name) {
		setBase64Name("xdsPracticeSettingCodes", name);
	}

	public void clearXdsPracticeSettingCodes() {
		clearBase64("xdsPracticeSettingCodes");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsTypeCodesBinary() {
		return getBase64("xdsTypeCodes");
	}

	public void setXdsTypeCodes(byte[] data) {
		setBase64("xdsTypeCodes", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsTypeCodes() {
		return getBase64Name("xdsTypeCodes");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsTypeCodes(String name) {
		setBase64Name("xdsTypeCodes", name);
	}

	public void clearXdsTypeCodes() {
		clearBase64("xdsTypeCodes");
	}
}

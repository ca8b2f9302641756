package com.lanbelor.configuration.hl7.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * An HL7 device (object class hl7Device): an HL7 actor with its identification, message types,
 * versions and character sets, keystores, network connections and PIX settings. Its entry
 * hl7DeviceName=&lt;name&gt; lies below the HL7 configuration root; keystores are kept in Base64.
 */
public class HL7Device extends LdapObject {
	private static final long serialVersionUID = -4400311512687429874L;

	private final List<HL7NetworkConnection> networkConnections = new ArrayList<HL7NetworkConnection>();
	private PixExtension pixExtension;
	private String privateKeystoreName;
	private String trustedKeystoreName;

	/**
	 * A new device, not yet stored.
	 * @param type the actor the device plays, such as "Cross Reference Manager"
	 */
	public HL7Device(String name, String type) {
		super("hl7Device", "hl7DeviceName", name);
		setHL7DeviceType(type);
	}

	public HL7Device(String dn, Attributes attributes, HL7NetworkConnection[] networkConnections, PixExtension pixExtension) {
		super(dn, attributes);
		for (HL7NetworkConnection c : networkConnections)
			this.networkConnections.add(c);
		this.pixExtension = pixExtension;
	}

	/**
	 * Places the device below the HL7 configuration root.
	 */
	public void createDN(String parentDN) {
		setDN("hl7DeviceName=" + javax.naming.ldap.Rdn.escapeValue(getHL7DeviceName()) + "," + parentDN);
	}

	public String getHL7DeviceName() {
		return getValue("hl7DeviceName");
	}

	public void setHL7DeviceName(String name) {
		getLdapAttributes().put("hl7DeviceName", name);
	}

	public String getHL7DeviceType() {
		return getValue("hl7DeviceType");
	}

	public void setHL7DeviceType(String type) {
		getLdapAttributes().put("hl7DeviceType", type);
	}

	public String[] getHL7ApplicationName() {
		return getValues("hl7ApplicationName");
	}

	public void setHL7ApplicationName(String[] values) {
		set("hl7ApplicationName", values);
	}

	public void clearHL7ApplicationName() {
		clear("hl7ApplicationName");
	}

	public String[] getHL7ReceiversApplications() {
		return getValues("hl7ReceiversApplications");
	}

	public void setHL7ReceiversApplications(String[] values) {
		set("hl7ReceiversApplications", values);
	}

	public void clearHL7ReceiversApplications() {
		clear("hl7ReceiversApplications");
	}

	public String[] getHL7ReceiversFacilities() {
		return getValues("hl7ReceiversFacilities");
	}

	public void setHL7ReceiversFacilities(String[] values) {
		set("hl7ReceiversFacilities", values);
	}

	public void clearHL7ReceiversFacilities() {
		clear("hl7ReceiversFacilities");
	}

	public String[] getHL7MessageTypes() {
		return getValues("hl7MessageTypes");
	}

	public void setHL7MessageTypes(String[] values) {
		set("hl7MessageTypes", values);
	}

	public void clearHL7MessageTypes() {
		clear("hl7MessageTypes");
	}

	public String[] getHL7Version() {
		return getValues("hl7Version");
	}

	public void setHL7Version(String[] values) {
		set("hl7Version", values);
	}

	public void clearHL7Version() {
		clear("hl7Version");
	}

	public String[] getHL7NotValidated() {
		return getValues("hl7NotValidated");
	}

	public void setHL7NotValidated(String[] values) {
		set("hl7NotValidated", values);
	}

	public void clearHL7NotValidated() {
		clear("hl7NotValidated");
	}

	public String[] getHL7SupportedCharset() {
		return getValues("hl7SupportedCharset");
	}

	public void setHL7SupportedCharset(String[] values) {
		set("hl7SupportedCharset", values);
	}

	public void clearHL7SupportedCharset() {
		clear("hl7SupportedCharset");
	}

	public String[] getHL7NotificationDomain() {
		return getValues("hl7NotificationDomain");
	}

	public void setHL7NotificationDomain(String[] values) {
		set("hl7NotificationDomain", values);
	}

	public void clearHL7NotificationDomain() {
		clear("hl7NotificationDomain");
	}

	public String getHL7FacilityName() {
		return getValue("hl7FacilityName");
	}

	public void setHL7FacilityName(String value) {
		getLdapAttributes().put("hl7FacilityName", value);
	}

	public void clearHL7FacilityName() {
		clear("hl7FacilityName");
	}

	public String getHL7LogLevel() {
		return getValue("hl7LogLevel");
	}

	public void setHL7LogLevel(String value) {
		getLdapAttributes().put("hl7LogLevel", value);
	}

	public void clearHL7LogLevel() {
		clear("hl7LogLevel");
	}

	public String getHL7PrivateKeystorePassword() {
		return getValue("hl7PrivateKeystorePassword");
	}

	public void setHL7PrivateKeystorePassword(String value) {
		getLdapAttributes().put("hl7PrivateKeystorePassword", value);
	}

	public void clearHL7PrivateKeystorePassword() {
		clear("hl7PrivateKeystorePassword");
	}

	public String getHL7TrustedKeystorePassword() {
		return getValue("hl7TrustedKeystorePassword");
	}

	public void setHL7TrustedKeystorePassword(String value) {
		getLdapAttributes().put("hl7TrustedKeystorePassword", value);
	}

	public void clearHL7TrustedKeystorePassword() {
		clear("hl7TrustedKeystorePassword");
	}

	public boolean isHL7XMLMessages() {
		return "TRUE".equalsIgnoreCase(getValue("hl7XMLMessages"));
	}

	public void setHL7XMLMessages(boolean value) {
		getLdapAttributes().put("hl7XMLMessages", value ? "TRUE" : "FALSE");
	}

	public boolean isHL7AuditLog() {
		return "TRUE".equalsIgnoreCase(getValue("hl7AuditLog"));
	}

	public void setHL7AuditLog(boolean value) {
		getLdapAttributes().put("hl7AuditLog", value ? "TRUE" : "FALSE");
	}

	/**
	 * @return the keystore, an empty array when the device has none
	 */
	public byte[] getHL7PrivateKeystoreBinary() {
		String value = getValue("hl7PrivateKeystore");
		return value == null ? new byte[0] : Base64.getMimeDecoder().decode(value);
	}

	public void setHL7PrivateKeystore(byte[] keystore) {
		if (keystore == null || keystore.length == 0)
			clear("hl7PrivateKeystore");
		else
			getLdapAttributes().put("hl7PrivateKeystore", Base64.getEncoder().encodeToString(keystore));
	}

	/**
	 * @return the name the keystore is shown under, null when none was set
	 */
	public String getHL7PrivateKeystore() {
		return privateKeystoreName;
	}

	/**
	 * Names the keystore for display (e.g. the file it was written to); the stored keystore stays.
	 */
	public void setHL7PrivateKeystore(String name) {
		privateKeystoreName = name;
	}

	/**
	 * Drops the keystore and its name from this object; writing the device removes it.
	 */
	public void clearHL7PrivateKeystore() {
		clear("hl7PrivateKeystore");
		privateKeystoreName = null;
	}

	/**
	 * @return the keystore, an empty array when the device has none
	 */
	public byte[] getHL7TrustedKeystoreBinary() {
		String value = getValue("hl7TrustedKeystore");
		return value == null ? new byte[0] : Base64.getMimeDecoder().decode(value);
	}

	public void setHL7TrustedKeystore(byte[] keystore) {
		if (keystore == null || keystore.length == 0)
			clear("hl7TrustedKeystore");
		else
			getLdapAttributes().put("hl7TrustedKeystore", Base64.getEncoder().encodeToString(keystore));
	}

	/**
	 * @return the name the keystore is shown under, null when none was set
	 */
	public String getHL7TrustedKeystore() {
		return trustedKeystoreName;
	}

	/**
	 * Names the keystore for display (e.g. the file it was written to); the stored keystore stays.
	 */
	public void setHL7TrustedKeystore(String name) {
		trustedKeystoreName = name;
	}

	/**
	 * Drops the keystore and its name from this object; writing the device removes it.
	 */
	public void clearHL7TrustedKeystore() {
		clear("hl7TrustedKeystore");
		trustedKeystoreName = null;
	}

	public HL7NetworkConnection[] getNetworkConnectionList() {
		return networkConnections.toArray(new HL7NetworkConnection[0]);
	}

	public void addNetworkConnection(HL7NetworkConnection connection) {
		networkConnections.add(connection);
	}

	/**
	 * @return the PIX settings, null when the device has none
	 */
	public PixExtension getPixExtension() {
		return pixExtension;
	}

	public void setPixExtension(PixExtension pixExtension) {
		this.pixExtension = pixExtension;
	}

	public void removePixExtension() {
		this.pixExtension = null;
	}
}

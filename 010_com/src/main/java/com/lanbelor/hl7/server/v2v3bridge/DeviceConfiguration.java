package com.lanbelor.hl7.server.v2v3bridge;

import com.lanbelor.hl7v3.clients.AuditClientConfiguration;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;

import java.util.List;

/**
 * What a bridge application needs of its device: its name, the HL7 v3 endpoint it sends to (with
 * the TLS settings for an https endpoint), whether it audits, and the identifier domains it takes
 * (CX strings ^^^name&amp;root&amp;type^idType) when it normalizes patient IDs.
 */
public class DeviceConfiguration {

	private String deviceName;
	private String endpoint;
	private SSLConfiguration sslConfiguration;
	private boolean auditEnabled;
	private AuditClientConfiguration auditClientConfiguration;
	private boolean normalizeIDs;
	private List<String> sourceDomains;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public SSLConfiguration getSslConfiguration() {
		return sslConfiguration;
	}

	public void setSslConfiguration(SSLConfiguration sslConfiguration) {
		this.sslConfiguration = sslConfiguration;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public void setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	public AuditClientConfiguration getAuditClientConfiguration() {
		return auditClientConfiguration;
	}

	public void setAuditClientConfiguration(AuditClientConfiguration auditClientConfiguration) {
		this.auditClientConfiguration = auditClientConfiguration;
	}

	public boolean isNormalizeIDs() {
		return normalizeIDs;
	}

	public void setNormalizeIDs(boolean normalizeIDs) {
		this.normalizeIDs = normalizeIDs;
	}

	public List<String> getSourceDomains() {
		return sourceDomains;
	}

	public void setSourceDomains(List<String> sourceDomains) {
		this.sourceDomains = sourceDomains;
	}
}

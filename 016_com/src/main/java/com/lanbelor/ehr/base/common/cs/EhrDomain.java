/*
 * Serializable holder of one patient identifier domain as the clients show it: display text,
 * domain and its type, namespace, ID prefix, ID type and a list of types. All are read and written
 * through plain accessors with no checks.
 */
package com.lanbelor.ehr.base.common.cs;

import java.io.Serializable;

/**
 * A patient identifier domain for the clients.
 */
public class EhrDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	private String display;
	private String domain;
	private String domainType;
	private String nameSpace;
	private String patientIDPrefix;
	private String patientIDType;
	/**
	 * Stored and returned as the same array reference, so a caller that changes the array changes
	 * this object.
	 */
	private String[] types;

	public String getDisplay() { return display; }
	public void setDisplay(String display) { this.display = display; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getDomainType() { return domainType; }
	public void setDomainType(String domainType) { this.domainType = domainType; }
	public String getNameSpace() { return nameSpace; }
	public void setNameSpace(String nameSpace) { this.nameSpace = nameSpace; }
	public String getPatientIDPrefix() { return patientIDPrefix; }
	public void setPatientIDPrefix(String patientIDPrefix) { this.patientIDPrefix = patientIDPrefix; }
	public String getPatientIDType() { return patientIDType; }
	public void setPatientIDType(String patientIDType) { this.patientIDType = patientIDType; }
	public String[] getTypes() { return types; }
	public void setTypes(String[] types) { this.types = types; }
}

/*
 * Ties a patient id domain and its name to one HL7 forward and a filter object; the domain and
 * name can be changed after construction, while the forward and filter stay fixed.
 */
package com.lanbelor.adapter.config;

/**
 * The patient id domains (comma separated) whose messages an HL7 forward takes.
 */
public class SpiritHl7ForwardDomain {

	private String domainID, name;
	private final SpiritHl7Forward hl7Fw;
	/**
	 * Held as a plain Object and returned unchanged by getFilter.
	 */
	private final Object filter;

	public SpiritHl7ForwardDomain(String domainID, String name, SpiritHl7Forward hl7Fw, Object filter) {
		this.domainID = domainID;
		this.name = name;
		this.hl7Fw = hl7Fw;
		this.filter = filter;
	}

	public String getDomainID() { return domainID; }
	public void setDomainID(String domainID) { this.domainID = domainID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public SpiritHl7Forward getHl7Fw() { return hl7Fw; }
	public Object getFilter() { return filter; }
}

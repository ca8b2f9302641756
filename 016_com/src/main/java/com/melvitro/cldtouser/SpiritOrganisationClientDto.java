/*
 * Serializable bean implementing IOrganization, holding an OID, a name and an array of business
 * categories. The constructor sets all three at once, or the setters set them one by one; the
 * no-argument constructor leaves all three null.
 */
package com.melvitro.cldtouser;

import java.io.Serializable;

/**
 * An organisation as the client sees it: OID, name and business categories (healthcare facility
 * type codes).
 */
public class SpiritOrganisationClientDto implements IOrganization, Serializable {

	private static final long serialVersionUID = 1L;

	private String oid;
	private String organisationName;
	private String[] businessCategory;

	public SpiritOrganisationClientDto() {
	}

	public SpiritOrganisationClientDto(String oid, String organisationName, String[] businessCategory) {
		this.oid = oid;
		this.organisationName = organisationName;
		this.businessCategory = businessCategory;
	}

	public String getOid() { return oid; }
	public void setOid(String oid) { this.oid = oid; }
	public String getOrganisationName() { return organisationName; }
	public void setOrganisationName(String organisationName) { this.organisationName = organisationName; }
	/**
	 * Returns the stored array itself, so the caller's changes to its elements show in this
	 * object.
	 */
	public String[] getBusinessCategory() { return businessCategory; }
	public void setBusinessCategory(String[] businessCategory) { this.businessCategory = businessCategory; }
}

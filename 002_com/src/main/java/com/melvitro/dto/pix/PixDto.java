/*
 * Holds one pix row: the owning patient's key, the domain key, and the identifier with its type.
 * identityDom is filled later by IdentityDomainDtoHandle.relate, using domainID.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;

/**
 * One identifier of a PIX patient in a domain, with its type (PI local, RRI the XDS affinity
 * domain's).
 */
public class PixDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	/**
	 * patientPK and domainID are the row's foreign keys to pix_patient and identity_domain.
	 */
	private Long pk, patientPK, domainID;
	private String patientID, patientIDType;
	private IdentityDomainDto identityDom;

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public Long getPatientPK() { return patientPK; }
	public void setPatientPK(Long patientPK) { this.patientPK = patientPK; }
	public Long getDomainID() { return domainID; }
	public void setDomainID(Long domainID) { this.domainID = domainID; }
	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public String getPatientIDType() { return patientIDType; }
	public void setPatientIDType(String patientIDType) { this.patientIDType = patientIDType; }
	public IdentityDomainDto getIdentityDom() { return identityDom; }
	public void setIdentityDom(IdentityDomainDto identityDom) { this.identityDom = identityDom; }

	public String toString() {
		// Prints the domain key rather than the domain object, so the output is complete even
		// before relate has run.
		return "PixDto[pk=" + pk + ", pat=" + patientPK + ", id=" + patientID + ", type=" + patientIDType + ", domain=" + domainID + "]";
	}
}

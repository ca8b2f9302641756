/*
 * Holds one identity_domain row as plain fields; IdentityDomainDtoHandle fills it and hangs it on
 * PixDto objects.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;

/**
 * A patient identifier domain (assigning authority): namespace, universal ID and its type.
 */
public class IdentityDomainDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the row is read or inserted; the handle's insert sets it from the generated key.
	 */
	private Long pk;
	private String authNamespaceID, authUniversalID, authUniversalIDType;

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public String getAuthNamespaceID() { return authNamespaceID; }
	public void setAuthNamespaceID(String authNamespaceID) { this.authNamespaceID = authNamespaceID; }
	public String getAuthUniversalID() { return authUniversalID; }
	public void setAuthUniversalID(String authUniversalID) { this.authUniversalID = authUniversalID; }
	public String getAuthUniversalIDType() { return authUniversalIDType; }
	public void setAuthUniversalIDType(String authUniversalIDType) { this.authUniversalIDType = authUniversalIDType; }

	public String toString() {
		// Joins the authority parts with '&': pk 5 with parts A, B, C prints as
		// IdentityDomainDto[pk=5, A&B&C].
		return "IdentityDomainDto[pk=" + pk + ", " + authNamespaceID + "&" + authUniversalID + "&" + authUniversalIDType + "]";
	}
}

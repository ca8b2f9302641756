/*
 * Holds the five parts of an HL7 v2 CX patient identifier, each set through its own setter with no
 * checks, and tests and renders them; a part left unset counts as empty text when rendered.
 */
package com.melvitro.hl7.util;

/**
 * A patient identifier (HL7 v2 CX): ID, assigning authority (namespace, universal ID and its
 * type) and identifier type.
 */
public class PatientID {

	private String id;
	private String domainNamespaceId;
	private String domainUniversalId;
	private String domainUniversalIdType;
	private String idType;

	/**
	 * @return whether the identifier has an ID and a domain
	 */
	public boolean isValid() {
		// Needs a non-empty ID and at least one non-empty domain part, namespace or universal ID;
		// neither type is checked. An ID "X1" with no domain is invalid.
		return id != null && id.length() > 0 && (domainNamespaceId != null && domainNamespaceId.length() > 0
				|| domainUniversalId != null && domainUniversalId.length() > 0);
	}

	public String toHL7String() {
		return text(id) + "^^^" + text(domainNamespaceId) + "&" + text(domainUniversalId) + "&" + text(domainUniversalIdType) + "^" + text(idType);
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDomainNamespaceId() {
		return domainNamespaceId;
	}

	public void setDomainNamespaceId(String domainNamespaceId) {
		this.domainNamespaceId = domainNamespaceId;
	}

	public String getDomainUniversalId() {
		return domainUniversalId;
	}

	public void setDomainUniversalId(String domainUniversalId) {
		this.domainUniversalId = domainUniversalId;
	}

	public String getDomainUniversalIdType() {
		return domainUniversalIdType;
	}

	public void setDomainUniversalIdType(String domainUniversalIdType) {
		this.domainUniversalIdType = domainUniversalIdType;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}
}

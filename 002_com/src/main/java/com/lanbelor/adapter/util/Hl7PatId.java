package com.lanbelor.adapter.util;

/**
 * A patient ID in its domain (HL7 CX: ID^^^namespace&universal ID&universal ID type), with its
 * position among the IDs of the patient and its identifier type code (e.g. PI).
 */
public class Hl7PatId {

	private final String patId, domainId, domainType;
	private String nameSpace;
	private final int pos;
	private final String idTypeCode;

	public Hl7PatId(String patId, String domainId, String domainType, String nameSpace, int pos, String idTypeCode) {
		this.patId = patId;
		this.domainId = domainId;
		this.domainType = domainType;
		this.nameSpace = nameSpace;
		this.pos = pos;
		this.idTypeCode = idTypeCode;
	}

	/** @return the ID of a CX (ID^^^namespace&universal ID&type[^type code]) */
	public static Hl7PatId createHl7PatIdFromXdsPatID(String cx) {
		String[] comp = cx.split("\\^", -1);
		String[] auth = comp.length > 3 ? comp[3].split("&", -1) : new String[0];
		return new Hl7PatId(comp[0], auth.length > 1 ? auth[1] : null, auth.length > 2 ? auth[2] : null,
				auth.length > 0 && auth[0].length() > 0 ? auth[0] : null, 0,
				comp.length > 4 && comp[4].length() > 0 ? comp[4] : null);
	}

	/** @return the ID as XDS patient ID: ID^^^&universal ID&type */
	public String createXdsPatId() {
		return patId + "^^^&" + domainId + "&" + domainType;
	}

	/** @return the ID as HL7 CX with the name space */
	public String toCX() {
		return patId + "^^^" + (nameSpace == null ? "" : nameSpace) + "&" + domainId + "&" + domainType;
	}

	public String getPatId() { return patId; }
	public String getDomainId() { return domainId; }
	public String getDomainType() { return domainType; }
	public String getNameSpace() { return nameSpace; }
	public void setNameSpace(String nameSpace) { this.nameSpace = nameSpace; }
	public int getPos() { return pos; }
	public String getIdTypeCode() { return idTypeCode; }

	public String toString() { return toCX(); }
}

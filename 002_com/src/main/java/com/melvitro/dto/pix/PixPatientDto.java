/*
 * Holds a pix_patient row and its identifiers. PixDtoHandle.relate fills the list through addPix,
 * IdentityDomainDtoHandle can then set each identifier's domain, and toStringDto prints both.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A patient of the PIX tables: demographics and identifiers in their domains.
 */
public class PixPatientDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	private String familyName, givenName, birthdate, sex;
	/**
	 * A raw list of PixDto. getPix hands out this list itself, so changes made by callers land
	 * here.
	 */
	private final ArrayList pix = new ArrayList();

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public String getFamilyName() { return familyName; }
	public void setFamilyName(String familyName) { this.familyName = familyName; }
	public String getGivenName() { return givenName; }
	public void setGivenName(String givenName) { this.givenName = givenName; }
	public String getBirthdate() { return birthdate; }
	public void setBirthdate(String birthdate) { this.birthdate = birthdate; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	/** @return the PixDtos */
	public ArrayList getPix() { return pix; }
	public void addPix(PixDto dto) { pix.add(dto); }

	/**
	 * Reports the identifiers as this dto's children to DtoBase.
	 */
	protected List<?> childs() { return pix; }

	public String toString() {
		return "PixPatientDto[pk=" + pk + ", " + familyName + "^" + givenName + ", " + birthdate + ", " + sex + "]";
	}

	/** @return the patient, with its identifiers and their domains as asked */
	public String toStringDto(boolean withPix, boolean withDomains) {
		StringBuilder sb = new StringBuilder(toString());
		// Adds one line per identifier after the summary, such as a newline, two spaces and then
		// pix 123. With withDomains the domain follows, printed as null until relate sets it.
		for (int i = 0; withPix && i < pix.size(); i++) {
			PixDto p = (PixDto) pix.get(i);
			sb.append("\n  pix ").append(p.getPatientID());
			if (withDomains)
				sb.append(" ").append(p.getIdentityDom());
		}
		return sb.toString();
	}
}

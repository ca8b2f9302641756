/*
 * Holds a patient's identifying and demographic fields and a list of its studies, which callers
 * fill through getStudies.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.List;

/** A patient with the studies of it. */
public class PatientDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	private String patID, issuerOfPatID, familyName, givenName, middleName, birthDate, sex;
	/**
	 * Final, and getStudies and childs both return it as is, so they hand out this same list and
	 * changes made through either show in the patient.
	 */
	private final ArrayList<StudyDto> studies = new ArrayList<StudyDto>();

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public String getPatID() { return patID; }
	public void setPatID(String patID) { this.patID = patID; }
	public String getIssuerOfPatID() { return issuerOfPatID; }
	public void setIssuerOfPatID(String issuer) { this.issuerOfPatID = issuer; }
	public String getFamilyName() { return familyName; }
	public void setFamilyName(String familyName) { this.familyName = familyName; }
	public String getGivenName() { return givenName; }
	public void setGivenName(String givenName) { this.givenName = givenName; }
	public String getMiddleName() { return middleName; }
	public void setMiddleName(String middleName) { this.middleName = middleName; }
	public String getBirthDate() { return birthDate; }
	public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public ArrayList<StudyDto> getStudies() { return studies; }

	/** @return the name as DICOM writes it, family^given^middle */
	public String getDicomName() {
		// Each null part becomes empty, then trailing carets are cut. Family X, given Y and middle
		// null gives X^Y^ and then X^Y. A leading gap stays: family null and given Y gives ^Y. All
		// parts null gives an empty string.
		String n = (familyName == null ? "" : familyName) + "^" + (givenName == null ? "" : givenName) + "^"
				+ (middleName == null ? "" : middleName);
		return n.replaceAll("\\^+$", "");
	}

	protected List<?> childs() { return studies; }

	public String toString() {
		// Uses getDicomName, so a patient with no name parts shows an empty name.
		return "PatientDto[pk=" + pk + ", id=" + patID + ", issuer=" + issuerOfPatID + ", name=" + getDicomName()
				+ ", birthDate=" + birthDate + ", sex=" + sex + "]";
	}
}

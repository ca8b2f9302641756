/*
 * Holds a study's identifying fields, date, time, accession number, description and referring
 * physician as plain strings, with a list of its series that callers fill through getSeries.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;
import java.util.List;

/** A study with the series of it. */
public class StudyDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	/**
	 * Date and time are kept as the text given; nothing here parses them or checks their format.
	 */
	private String studyUID, studyID, studyDate, studyTime, accessionNumber, studyDescription, referringPhysician;
	/**
	 * Final, and getSeries and childs both return it as is, so series added through either one
	 * belong to the study.
	 */
	private final ArrayList<SeriesDto> series = new ArrayList<SeriesDto>();

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public String getStudyUID() { return studyUID; }
	public void setStudyUID(String studyUID) { this.studyUID = studyUID; }
	public String getStudyID() { return studyID; }
	public void setStudyID(String studyID) { this.studyID = studyID; }
	public String getStudyDate() { return studyDate; }
	public void setStudyDate(String studyDate) { this.studyDate = studyDate; }
	public String getStudyTime() { return studyTime; }
	public void setStudyTime(String studyTime) { this.studyTime = studyTime; }
	public String getAccessionNumber() { return accessionNumber; }
	public void setAccessionNumber(String accessionNumber) { this.accessionNumber = accessionNumber; }
	public String getStudyDescription() { return studyDescription; }
	public void setStudyDescription(String studyDescription) { this.studyDescription = studyDescription; }
	public String getReferringPhysician() { return referringPhysician; }
	public void setReferringPhysician(String referringPhysician) { this.referringPhysician = referringPhysician; }
	public ArrayList<SeriesDto> getSeries() { return series; }

	/**
	 * Returns the series list itself, not a copy.
	 */
	protected List<?> childs() { return series; }

	public String toString() {
		// Leaves out studyTime and referringPhysician, and shows no series.
		return "StudyDto[pk=" + pk + ", uid=" + studyUID + ", id=" + studyID + ", date=" + studyDate + ", accession="
				+ accessionNumber + ", description=" + studyDescription + "]";
	}
}

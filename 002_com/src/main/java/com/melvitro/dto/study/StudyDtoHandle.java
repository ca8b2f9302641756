/*
 * Maps study rows to StudyDto and links each one to its patient through patient_fk, with attach
 * appending the study to the PatientDto's list. Field 2 is the only number resolved here; other
 * numbers go to the base handle.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.patient.PatientDto;

import java.sql.ResultSet;

/**
 * Reads studies (table study) under their patient. Field 2: the study instance UID.
 */
public class StudyDtoHandle extends DtoHandle {

	public String getTable() { return "study"; }
	public String getParentTable() { return "patient"; }
	public String getParentColumn() { return "patient_fk"; }

	public String column(int field) {
		// For example, field 2 becomes study_iuid, which is how ForwardGroup filters on a study
		// UID.
		return field == 2 ? "study_iuid" : super.column(field);
	}

	public void attach(DtoBase parent, DtoBase dto) {
		((PatientDto) parent).getStudies().add((StudyDto) dto);
	}

	public DtoBase read(ResultSet rs) throws Exception {
		// Date and time are read as separate strings, copied as the database holds them.
		StudyDto d = new StudyDto();
		d.setPk(rs.getLong("pk"));
		d.setStudyUID(rs.getString("study_iuid"));
		d.setStudyID(rs.getString("study_id"));
		d.setStudyDate(rs.getString("study_date"));
		d.setStudyTime(rs.getString("study_time"));
		d.setAccessionNumber(rs.getString("accession_no"));
		d.setStudyDescription(rs.getString("study_desc"));
		d.setReferringPhysician(rs.getString("ref_physician"));
		return d;
	}
}

/*
 * Builds one PatientDto from a single dataset and nests children only as deep as the dataset's
 * UIDs reach. The patient attributes are always set. A study is added only with a Study Instance
 * UID, a series under it only with a Series Instance UID, and an instance under that only with a
 * SOP Instance UID. Each level adds one child to its parent's list, so the result holds at most
 * one study, series and instance.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Turns a dataset (e.g. a C-FIND response) into a patient with the study, series and instance it
 * names, as far as it names them.
 */
public class DatasetToDto {

	public PatientDto __convert(Dataset ds) {
		PatientDto pat = new PatientDto();
		pat.setPatID(ds.getString(Tags.PatientID));
		pat.setIssuerOfPatID(ds.getString(Tags.IssuerOfPatientID));
		// The person name is split at each caret: DOE^JOHN gives family DOE, given JOHN and no
		// middle name, while a missing name gives an empty array, so all three stay null.
		String[] name = ds.getString(Tags.PatientName) == null ? new String[0] : ds.getString(Tags.PatientName).split("\\^");
		pat.setFamilyName(name.length > 0 ? name[0] : null);
		pat.setGivenName(name.length > 1 ? name[1] : null);
		pat.setMiddleName(name.length > 2 ? name[2] : null);
		pat.setBirthDate(ds.getString(Tags.PatientBirthDate));
		pat.setSex(ds.getString(Tags.PatientSex));
		if (ds.getString(Tags.StudyInstanceUID) == null)
			return pat;
		StudyDto sty = new StudyDto();
		sty.setStudyUID(ds.getString(Tags.StudyInstanceUID));
		sty.setStudyID(ds.getString(Tags.StudyID));
		sty.setStudyDate(ds.getString(Tags.StudyDate));
		sty.setStudyTime(ds.getString(Tags.StudyTime));
		sty.setAccessionNumber(ds.getString(Tags.AccessionNumber));
		sty.setStudyDescription(ds.getString(Tags.StudyDescription));
		sty.setReferringPhysician(ds.getString(Tags.ReferringPhysicianName));
		pat.getStudies().add(sty);
		if (ds.getString(Tags.SeriesInstanceUID) == null)
			return pat;
		SeriesDto ser = new SeriesDto();
		ser.setSeriesUID(ds.getString(Tags.SeriesInstanceUID));
		ser.setModality(ds.getString(Tags.Modality));
		sty.getSeries().add(ser);
		if (ds.getString(Tags.SOPInstanceUID) == null)
			return pat;
		InstanceDto inst = new InstanceDto();
		inst.setSopInstanceUID(ds.getString(Tags.SOPInstanceUID));
		inst.setSopClassUID(ds.getString(Tags.SOPClassUID));
		inst.setInstanceNumber(ds.getString(Tags.InstanceNumber));
		ser.getInstances().add(inst);
		return pat;
	}
}

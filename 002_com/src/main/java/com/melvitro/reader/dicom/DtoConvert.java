package com.melvitro.reader.dicom;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Fills DTOs from the patient attributes of a dataset.
 */
public class DtoConvert {

	/** @return the PIX patient with name (family^given), birth date and sex of the dataset */
	public DtoBase convertFromDataset(Dataset ds, PixPatientDto dto, PixPatientDtoHandle handle) {
		String name = ds.getString(Tags.PatientName);
		if (name != null) {
			String[] parts = name.split("\\^", -1);
			dto.setFamilyName(parts[0]);
			if (parts.length > 1)
				dto.setGivenName(parts[1]);
		}
		dto.setBirthdate(ds.getString(Tags.PatientBirthDate));
		dto.setSex(ds.getString(Tags.PatientSex));
		return dto;
	}
}

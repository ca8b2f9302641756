/*
 * SpiritDto of the EHR group whose value slots follow DtoInfoFacEHR.PATIENT_FIELDS, with a list of
 * patient identifiers beside them. The named setters find a field's slot from its position in that
 * array. toString prints each non-null value under its field name, then the identifiers when the
 * list is not empty.
 */
package com.melvitro.cldtoehr.pat;

import com.melvitro.cldto.base.SpiritDto;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

import java.util.ArrayList;

/**
 * A patient's demographics (values in the order of DtoInfoFacEHR.PATIENT_FIELDS) and identifiers.
 */
public class EhrPatientClientDto extends SpiritDto {

	private static final long serialVersionUID = 1L;

	private ArrayList<EhrPIDClientDto> pid = new ArrayList<EhrPIDClientDto>();

	public EhrPatientClientDto() {
		super(DtoInfoFacEHR.PATIENT_FIELDS.length);
	}

	public int getDtoGroupIndex() {
		return DtoInfoFacEHR.GROUP_INDEX;
	}

	public int getDtoDictIndex() {
		return DtoInfoFacEHR.DICT_PATIENT;
	}

	public ArrayList<EhrPIDClientDto> getPid() {
		return pid;
	}

	public void setPid(ArrayList<EhrPIDClientDto> pid) {
		this.pid = pid;
	}

	/**
	 * indexOf gives -1 for a name not in PATIENT_FIELDS, so each setter's name must match an entry
	 * exactly; e.g. "city" is at position 25, so setCity writes slot 25.
	 */
	private void set(String field, Object value) {
		setValue(java.util.Arrays.asList(DtoInfoFacEHR.PATIENT_FIELDS).indexOf(field), value);
	}

	public void setState(String v) { set("state", v); }
	public void setCity(String v) { set("city", v); }
	public void setNationality(String v) { set("nationality", v); }
	public void setCitizenship(String v) { set("citizenship", v); }
	public void setCountry(String v) { set("country", v); }

	public String toString() {
		StringBuilder sb = new StringBuilder("EhrPatientClientDto");
		Object[] values = getValues();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null)
				sb.append("\n  ").append(DtoInfoFacEHR.PATIENT_FIELDS[i]).append(" = ").append(values[i]);
		}
		if (!pid.isEmpty())
			sb.append("\n  pid = ").append(pid);
		return sb.toString();
	}
}

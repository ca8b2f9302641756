/*
 * Maps patient rows to PatientDto and resolves its one filter field itself, leaving other field
 * numbers to the base handle.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;

import java.sql.ResultSet;

/**
 * Reads patients (table patient), the root of the archive's tree. Field 6: the patient ID.
 */
public class PatientDtoHandle extends DtoHandle {

	public String getTable() { return "patient"; }

	public String column(int field) {
		return field == 6 ? "pat_id" : super.column(field);
	}

	public DtoBase read(ResultSet rs) throws Exception {
		PatientDto d = new PatientDto();
		d.setPk(rs.getLong("pk"));
		d.setPatID(rs.getString("pat_id"));
		String issuer = rs.getString("pat_id_issuer");
		// An empty issuer is stored as null, so a missing issuer and a blank issuer look the same
		// to callers.
		d.setIssuerOfPatID(issuer == null || issuer.length() == 0 ? null : issuer);
		d.setFamilyName(rs.getString("family_name"));
		d.setGivenName(rs.getString("given_name"));
		d.setMiddleName(rs.getString("middle_name"));
		d.setBirthDate(rs.getString("pat_birthdate"));
		d.setSex(rs.getString("pat_sex"));
		return d;
	}
}

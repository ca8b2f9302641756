/*
 * Maps pix rows to PixDto. insert writes the patient key, domain key, identifier and type, and
 * stores the generated key. relate loads each patient's identifiers with one query per patient.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Reads and writes patient identifiers (table pix); as a relation, gives each PIX patient its
 * identifiers.
 */
public class PixDtoHandle extends DtoHandle {

	public String getTable() { return "pix"; }

	public DtoBase read(ResultSet rs) throws Exception {
		PixDto d = new PixDto();
		d.setPk(rs.getLong("pk"));
		d.setPatientPK(rs.getLong("patient_fk"));
		d.setDomainID(rs.getLong("domain_fk"));
		d.setPatientID(rs.getString("patient_id"));
		d.setPatientIDType(rs.getString("patient_id_type"));
		return d;
	}

	public void insert(Connection c, DtoBase dto) throws Exception {
		PixDto d = (PixDto) dto;
		d.setPk(insertReturningPk(c, "INSERT INTO pix (patient_fk, domain_fk, patient_id, patient_id_type) VALUES (?,?,?,?) RETURNING pk",
				d.getPatientPK(), d.getDomainID(), d.getPatientID(), d.getPatientIDType()));
	}

	/**
	 * Every element must be a PixPatientDto. Its identifiers are added in key order after any the
	 * patient already holds.
	 */
	public void relate(Connection c, ArrayList dtos) throws Exception {
		for (Object dto : dtos)
			for (DtoBase pix : select(c, "SELECT * FROM pix WHERE patient_fk = ? ORDER BY pk", ((PixPatientDto) dto).getPk()))
				((PixPatientDto) dto).addPix((PixDto) pix);
	}
}

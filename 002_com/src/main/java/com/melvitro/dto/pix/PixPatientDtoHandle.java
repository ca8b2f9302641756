/*
 * Maps pix_patient rows to PixPatientDto and lets a caller narrow a fetch. Each
 * addToTmpReturnFields call adds a column, getReturnColumns builds the select list from those
 * columns, and read fills only those columns so that it matches the list. insert writes the four
 * demographic columns and keeps the generated key.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Reads and writes PIX patients (table pix_patient). Fields by number: 0 the key, 2 family name,
 * 3 given name, 21 birth date, 22 sex; a fetch returns the key and the fields added to its
 * return fields, or all.
 */
public class PixPatientDtoHandle extends DtoHandle {

	private static final HashMap<Integer, String> FIELDS = new HashMap<Integer, String>();
	static {
		FIELDS.put(0, "pk");
		FIELDS.put(2, "family_name");
		FIELDS.put(3, "given_name");
		FIELDS.put(21, "birthdate");
		FIELDS.put(22, "sex");
	}

	/**
	 * Keeps columns in the order they were added, without duplicates. Nothing here clears it, so a
	 * handle reused for another fetch keeps the columns added earlier.
	 */
	private final LinkedHashSet<String> returnFields = new LinkedHashSet<String>();

	public String getTable() { return "pix_patient"; }

	public void addToTmpReturnFields(int field) {
		String c = FIELDS.get(field);
		if (c == null)
			throw new IllegalArgumentException("PixPatientDtoHandle: no field " + field);
		returnFields.add(c);
	}

	public String getReturnColumns() {
		// Fields 2 then 22 give "pk, family_name, sex"; with no fields added, every column is
		// selected.
		return returnFields.isEmpty() ? "*" : "pk, " + String.join(", ", returnFields);
	}

	public DtoBase read(ResultSet rs) throws Exception {
		PixPatientDto d = new PixPatientDto();
		d.setPk(rs.getLong("pk"));
		// Reading a column left out of the select would make the JDBC getter fail, so each read is
		// guarded by the same set.
		boolean all = returnFields.isEmpty();
		if (all || returnFields.contains("family_name"))
			d.setFamilyName(rs.getString("family_name"));
		if (all || returnFields.contains("given_name"))
			d.setGivenName(rs.getString("given_name"));
		if (all || returnFields.contains("birthdate"))
			d.setBirthdate(rs.getString("birthdate"));
		if (all || returnFields.contains("sex"))
			d.setSex(rs.getString("sex"));
		return d;
	}

	public void insert(Connection c, DtoBase dto) throws Exception {
		PixPatientDto d = (PixPatientDto) dto;
		d.setPk(insertReturningPk(c, "INSERT INTO pix_patient (family_name, given_name, birthdate, sex) VALUES (?,?,?,?) RETURNING pk",
				d.getFamilyName(), d.getGivenName(), d.getBirthdate(), d.getSex()));
	}
}

/*
 * Maps identity_domain rows to IdentityDomainDto. insert stores a new domain and keeps its
 * generated key on the dto. relate runs one lookup per identifier and hangs the matching domain on
 * it.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Reads and writes identity domains (table identity_domain); as a relation, gives each patient
 * identifier its domain.
 */
public class IdentityDomainDtoHandle extends DtoHandle {

	public String getTable() { return "identity_domain"; }

	public DtoBase read(ResultSet rs) throws Exception {
		IdentityDomainDto d = new IdentityDomainDto();
		d.setPk(rs.getLong("pk"));
		d.setAuthNamespaceID(rs.getString("auth_namespace_id"));
		d.setAuthUniversalID(rs.getString("auth_universal_id"));
		d.setAuthUniversalIDType(rs.getString("auth_universal_id_type"));
		return d;
	}

	public void insert(Connection c, DtoBase dto) throws Exception {
		IdentityDomainDto d = (IdentityDomainDto) dto;
		d.setPk(insertReturningPk(c, "INSERT INTO identity_domain (auth_namespace_id, auth_universal_id, auth_universal_id_type)"
				+ " VALUES (?,?,?) RETURNING pk", d.getAuthNamespaceID(), d.getAuthUniversalID(), d.getAuthUniversalIDType()));
	}

	public void relate(Connection c, ArrayList dtos) throws Exception {
		for (Object dto : dtos) {
			// A PixPatientDto contributes all of its identifiers, and any other element is taken
			// to be a PixDto itself, so both kinds may be mixed in the list.
			ArrayList pix = new ArrayList();
			if (dto instanceof PixPatientDto)
				pix = ((PixPatientDto) dto).getPix();
			else
				pix.add(dto);
			for (Object p : pix) {
				ArrayList<DtoBase> dom = select(c, "SELECT * FROM identity_domain WHERE pk = ?", ((PixDto) p).getDomainID());
				// An identifier whose domain key matches no row keeps the domain it had before,
				// which is null if none was ever set.
				if (!dom.isEmpty())
					((PixDto) p).setIdentityDom((IdentityDomainDto) dom.get(0));
			}
		}
	}
}

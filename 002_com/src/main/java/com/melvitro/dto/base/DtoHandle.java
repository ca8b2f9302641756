package com.melvitro.dto.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * The handle of one table of DTOs: its fields by number, the columns a fetch returns, a row read
 * as its DTO, a DTO inserted, and the rows of its table hung on the DTOs fetched through another
 * handle. In a tree of tables (patient, study, series, ...) a table names its parent table and the
 * column that refers to the parent's key, and hangs its DTOs on the parent's.
 */
public abstract class DtoHandle {

	public abstract String getTable();

	/** @return the columns a fetch of this table returns */
	public String getReturnColumns() {
		return "*";
	}

	/** @return the column of the field number */
	public String column(int field) {
		throw new IllegalArgumentException(getClass().getSimpleName() + ": no field " + field);
	}

	/** @return the table of the parent DTOs in a tree of tables, null for none */
	public String getParentTable() {
		return null;
	}

	/** @return the column that refers to the parent's key */
	public String getParentColumn() {
		return null;
	}

	/** Hangs the DTO on its parent. */
	public void attach(DtoBase parent, DtoBase dto) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": no parent");
	}

	public abstract DtoBase read(ResultSet rs) throws Exception;

	/** Inserts the DTO and gives it its key. */
	public void insert(Connection c, DtoBase dto) throws Exception {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ": no insert");
	}

	/** Hangs the rows of this table that belong to the DTOs on them. */
	public void relate(Connection c, ArrayList dtos) throws Exception {
	}

	/** @return the DTOs the query selects with the values */
	protected ArrayList<DtoBase> select(Connection c, String sql, Object... values) throws Exception {
		ArrayList<DtoBase> list = new ArrayList<DtoBase>();
		try (java.sql.PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					list.add(read(rs));
			}
		}
		return list;
	}

	/** Runs the INSERT ... RETURNING pk with the values and gives back the key. */
	protected long insertReturningPk(Connection c, String sql, Object... values) throws Exception {
		try (java.sql.PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}

package com.melvitro.dto.base.connect;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.forward.ForwardDto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Fetches the DTOs a filter selects on a connection; for a distinct query, DTOs with only the
 * distinct field set. A filter of DTO handles is fetched row by row with next (all of them with
 * all), each DTO with its related rows. A filter whose further handles name a parent table is a
 * tree: the rows of the first handle that meet its conditions and have, for each further element
 * with conditions (or with such below it), a row under them that meets them; each with the rows
 * of the further elements under it (those that meet their conditions) hung on it.
 */
public class DtoSqlFetcher {

	private final DtoConnect connect;
	private final Filter filter;

	public DtoSqlFetcher(DtoConnect connect, Filter filter) {
		this.connect = connect;
		this.filter = filter;
	}

	private PreparedStatement st;
	private ResultSet rs;

	/** @return the next DTO of the filter's DTO handles, null after the last */
	public DtoBase next() throws Exception {
		ArrayList<DtoHandle> handles = filter.getHandles();
		if (st == null) {
			ArrayList<Object> params = new ArrayList<Object>();
			st = connect.getConnection().prepareStatement(filter.toHandleSql(params));
			try {
				for (int i = 0; i < params.size(); i++)
					st.setObject(i + 1, params.get(i));
				st.setFetchSize(100);
				rs = st.executeQuery();
			} catch (Exception e) {
				st.close();
				st = null;
				throw e;
			}
		}
		if (rs == null)
			return null;
		try {
			if (!rs.next()) {
				rs.close();
				st.close();
				rs = null;
				return null;
			}
			DtoBase dto = handles.get(0).read(rs);
			ArrayList<DtoBase> one = new ArrayList<DtoBase>();
			one.add(dto);
			for (int i = 1; i < handles.size(); i++)
				handles.get(i).relate(connect.getConnection(), one);
			return dto;
		} catch (Exception e) {
			rs.close();
			st.close();
			rs = null;
			throw e;
		}
	}

	private static ArrayList<FilterElement> children(ArrayList<FilterElement> els, FilterElement e) {
		ArrayList<FilterElement> list = new ArrayList<FilterElement>();
		for (FilterElement c : els)
			if (e.getHandle().getTable().equals(c.getHandle().getParentTable()))
				list.add(c);
		return list;
	}

	private static boolean hasConditions(ArrayList<FilterElement> els, FilterElement e) {
		if (!e.getGroups().isEmpty())
			return true;
		for (FilterElement c : children(els, e))
			if (hasConditions(els, c))
				return true;
		return false;
	}

	/** @return the conditions of the element at alias x<depth> and EXISTS of its children's */
	private static String where(ArrayList<FilterElement> els, FilterElement e, int depth, ArrayList<Object> params) {
		StringBuilder sql = new StringBuilder(Filter.conditions(e, "x" + depth, params));
		for (FilterElement c : children(els, e)) {
			if (!hasConditions(els, c))
				continue;
			String x = "x" + (depth + 1);
			sql.append(sql.length() == 0 ? "" : " AND ").append("EXISTS (SELECT 1 FROM ").append(c.getHandle().getTable()).append(' ')
					.append(x).append(" WHERE ").append(x).append('.').append(c.getHandle().getParentColumn()).append(" = x")
					.append(depth).append(".pk");
			String w = where(els, c, depth + 1, params);
			sql.append(w.length() > 0 ? " AND " + w : "").append(")");
		}
		return sql.toString();
	}

	private ArrayList rows(ArrayList<FilterElement> els, FilterElement e, int depth, String sql, ArrayList<Object> params) throws Exception {
		ArrayList<DtoBase> list = new ArrayList<DtoBase>();
		ArrayList<Long> pks = new ArrayList<Long>();
		try (PreparedStatement st = connect.getConnection().prepareStatement(sql + " ORDER BY x" + depth + ".pk")) {
			for (int i = 0; i < params.size(); i++)
				st.setObject(i + 1, params.get(i));
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					list.add(e.getHandle().read(rs));
					pks.add(rs.getLong("pk"));
				}
			}
		}
		for (FilterElement c : children(els, e)) {
			String x = "x" + (depth + 1);
			for (int i = 0; i < list.size(); i++) {
				ArrayList<Object> p = new ArrayList<Object>();
				p.add(pks.get(i));
				String w = where(els, c, depth + 1, p);
				for (Object child : rows(els, c, depth + 1, "SELECT " + x + ".* FROM " + c.getHandle().getTable() + " " + x + " WHERE "
						+ x + "." + c.getHandle().getParentColumn() + " = ?" + (w.length() > 0 ? " AND " + w : ""), p))
					c.getHandle().attach(list.get(i), (DtoBase) child);
			}
		}
		return list;
	}

	public ArrayList all() throws Exception {
		ArrayList<DtoHandle> handles = filter.getHandles();
		if (handles.size() > 1 && handles.get(1).getParentTable() != null) {
			ArrayList<FilterElement> els = new ArrayList<FilterElement>();
			for (FilterElement e : filter.getElements())
				if (e.getHandle() != null)
					els.add(e);
			ArrayList<Object> params = new ArrayList<Object>();
			String where = where(els, els.get(0), 0, params);
			return rows(els, els.get(0), 0, "SELECT x0.* FROM " + els.get(0).getHandle().getTable() + " x0"
					+ (where.length() > 0 ? " WHERE " + where : ""), params);
		}
		if (handles.isEmpty())
			return new ArrayList<DtoBase>();
		if (!(filter.getElement().getHandle() instanceof ForwardDtoHandle)) {
			ArrayList<DtoBase> list = new ArrayList<DtoBase>();
			for (DtoBase dto; (dto = next()) != null;)
				list.add(dto);
			return list;
		}
		ArrayList<Object> params = new ArrayList<Object>();
		String sql = filter.toSql(params);
		ArrayList<Object> list = new ArrayList<Object>();
		try (PreparedStatement st = connect.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++)
				st.setObject(i + 1, params.get(i));
			try (ResultSet rs = st.executeQuery()) {
				boolean distinct = rs.getMetaData().getColumnCount() == 1;
				while (rs.next()) {
					if (distinct) {
						ForwardDto dto = new ForwardDto();
						String column = rs.getMetaData().getColumnName(1);
						if (column.equals("forward_group"))
							dto.setForwardGroup(rs.getString(1));
						else if (column.equals("creation_node"))
							dto.setCreationNode(rs.getString(1));
						else
							throw new Exception("DtoSqlFetcher: no distinct values of " + column);
						list.add(dto);
					} else {
						list.add(filter.getElement().getHandle().read(rs));
					}
				}
			}
		}
		return list;
	}
}

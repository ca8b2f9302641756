package com.melvitro.dto.base.connect;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.forward.ForwardDto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Fetches the DTOs a filter selects on a connection; for a distinct query, DTOs with only the
 * distinct field set. A filter of DTO handles is fetched row by row with next (all of them with
 * all), each DTO with its related rows.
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
			st = connect.getConnection().prepareStatement(filter.toHandleSql());
			st.setFetchSize(100);
			rs = st.executeQuery();
		}
		if (rs == null)
			return null;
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
	}

	public ArrayList all() throws Exception {
		if (filter.getElement() == null) {
			ArrayList<DtoBase> list = new ArrayList<DtoBase>();
			for (DtoBase dto; (dto = next()) != null;)
				list.add(dto);
			return list;
		}
		ArrayList<Object> params = new ArrayList<Object>();
		String sql = filter.toSql(params);
		ArrayList<ForwardDto> list = new ArrayList<ForwardDto>();
		try (PreparedStatement st = connect.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++)
				st.setObject(i + 1, params.get(i));
			try (ResultSet rs = st.executeQuery()) {
				boolean distinct = rs.getMetaData().getColumnCount() == 1;
				while (rs.next()) {
					if (distinct) {
						ForwardDto dto = new ForwardDto();
						dto.setForwardGroup(rs.getString(1));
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

package com.melvitro.dto.base.connect;

import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.forward.ForwardDto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Fetches the DTOs a filter selects on a connection; for a distinct query, DTOs with only the
 * distinct field set.
 */
public class DtoSqlFetcher {

	private final DtoConnect connect;
	private final Filter filter;

	public DtoSqlFetcher(DtoConnect connect, Filter filter) {
		this.connect = connect;
		this.filter = filter;
	}

	public ArrayList all() throws Exception {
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

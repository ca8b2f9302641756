package com.melvitro.dto.filter;

import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.forward.ForwardDtoHandle;

import java.util.ArrayList;

/**
 * A query of DTOs: the rows of a handle's table its element selects, as SQL with parameters; or
 * the rows of the first of several DTO handles (at most stopJdbcRow of them, 0 all), each with
 * the rows the further handles relate to it.
 */
public class Filter {

	private FilterElement element;
	private final ArrayList<DtoHandle> handles = new ArrayList<DtoHandle>();
	private int stopJdbcRow;

	public FilterElement createFetchResultAndRelation(ForwardDtoHandle handle) {
		element = new FilterElement(handle);
		return element;
	}

	public void createFetchResultAndRelation(DtoHandle handle) {
		handles.add(handle);
	}

	public ArrayList<DtoHandle> getHandles() {
		return handles;
	}

	public void setStopJdbcRow(int stopJdbcRow) {
		this.stopJdbcRow = stopJdbcRow;
	}

	public int getStopJdbcRow() {
		return stopJdbcRow;
	}

	/** @return the SQL of the rows of the first handle */
	public String toHandleSql() {
		DtoHandle h = handles.get(0);
		return "SELECT " + h.getReturnColumns() + " FROM " + h.getTable() + " ORDER BY pk" + (stopJdbcRow > 0 ? " LIMIT " + stopJdbcRow : "");
	}

	public FilterElement getElement() {
		return element;
	}

	/**
	 * @param params gets the values of the conditions
	 * @return the SQL of the query
	 */
	public String toSql(ArrayList<Object> params) {
		ForwardDtoHandle h = element.getHandle();
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(element.getDistinctField() >= 0 ? "DISTINCT " + h.column(element.getDistinctField()) : "*");
		sql.append(" FROM ").append(ForwardDtoHandle.TABLE);
		String and = " WHERE ";
		for (FilterGroup g : element.getGroups()) {
			sql.append(and).append("(");
			for (int i = 0; i < g.getOrValues().size(); i++)
				sql.append(i == 0 ? "" : " OR ").append(condition(h, g.getOrValues().get(i), params));
			sql.append(")");
			for (FilterValue v : g.getAndValues())
				sql.append(" AND ").append(condition(h, v, params));
			and = " AND ";
		}
		if (element.getOrderField() >= 0)
			sql.append(" ORDER BY ").append(h.column(element.getOrderField())).append(element.isOrderAsc() ? " ASC" : " DESC");
		return sql.toString();
	}

	private static String condition(ForwardDtoHandle h, FilterValue v, ArrayList<Object> params) {
		params.add(v.getValue());
		return h.column(v.getField()) + " " + v.getOperator() + " ?";
	}
}

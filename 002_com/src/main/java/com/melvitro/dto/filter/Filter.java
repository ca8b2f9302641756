package com.melvitro.dto.filter;

import com.melvitro.dto.base.DtoHandle;

import java.util.ArrayList;

/**
 * A query of DTOs: the rows of a handle's table its element selects, as SQL with parameters. With
 * several elements, either a tree of tables (see DtoSqlFetcher) or the rows of the first handle
 * that its element selects (at most stopJdbcRow of them, 0 all), each with the rows the further
 * handles relate to it.
 */
public class Filter {

	private FilterElement element;
	private final ArrayList<FilterElement> elements = new ArrayList<FilterElement>();
	private int stopJdbcRow;

	/**
	 * @param handle null for a table the database does not keep: its element selects nothing
	 */
	public FilterElement createFetchResultAndRelation(DtoHandle handle) {
		return createFetchResultAndRelationJoin(null, handle);
	}

	public FilterElement createFetchResultAndRelationJoin(FilterElement parent, DtoHandle handle) {
		FilterElement e = new FilterElement(handle, parent);
		if (element == null)
			element = e;
		elements.add(e);
		return e;
	}

	public ArrayList<FilterElement> getElements() {
		return elements;
	}

	/** @return the handles of the elements, in their order, without those of no table */
	public ArrayList<DtoHandle> getHandles() {
		ArrayList<DtoHandle> handles = new ArrayList<DtoHandle>();
		for (FilterElement e : elements)
			if (e.getHandle() != null)
				handles.add(e.getHandle());
		return handles;
	}

	public void setStopJdbcRow(int stopJdbcRow) {
		this.stopJdbcRow = stopJdbcRow;
	}

	public int getStopJdbcRow() {
		return stopJdbcRow;
	}

	/**
	 * @param params gets the values of the conditions
	 * @return the SQL of the rows of the first handle that meet its element's conditions, in its
	 * order (else by pk)
	 */
	public String toHandleSql(ArrayList<Object> params) {
		FilterElement e = element;
		for (int i = 1; e.getHandle() == null; i++)
			e = elements.get(i);
		DtoHandle h = e.getHandle();
		String where = conditions(e, h.getTable(), params);
		return "SELECT " + h.getReturnColumns() + " FROM " + h.getTable() + (where.length() > 0 ? " WHERE " + where : "") + " ORDER BY "
				+ (e.getOrderField() >= 0 ? h.column(e.getOrderField()) + (e.isOrderAsc() ? " ASC" : " DESC") : "pk") + (stopJdbcRow > 0 ? " LIMIT " + stopJdbcRow : "");
	}

	public FilterElement getElement() {
		return element;
	}

	/**
	 * @param params gets the values of the conditions
	 * @return the SQL of the query
	 */
	public String toSql(ArrayList<Object> params) {
		DtoHandle h = element.getHandle();
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(element.getDistinctField() >= 0 ? "DISTINCT " + h.column(element.getDistinctField()) : "*");
		sql.append(" FROM ").append(h.getTable());
		String where = conditions(element, h.getTable(), params);
		if (where.length() > 0)
			sql.append(" WHERE ").append(where);
		if (element.getOrderField() >= 0)
			sql.append(" ORDER BY ").append(h.column(element.getOrderField())).append(element.isOrderAsc() ? " ASC" : " DESC");
		return sql.toString();
	}

	/**
	 * @return the element's groups of conditions on the columns of the table alias, ANDed, "" for
	 * none; params gets their values
	 */
	public static String conditions(FilterElement e, String alias, ArrayList<Object> params) {
		StringBuilder sql = new StringBuilder();
		for (FilterGroup g : e.getGroups()) {
			sql.append(sql.length() == 0 ? "(" : " AND (");
			for (int i = 0; i < g.getOrValues().size(); i++)
				sql.append(i == 0 ? "" : " OR ").append(condition(e.getHandle(), alias, g.getOrValues().get(i), params));
			sql.append(")");
			for (FilterValue v : g.getAndValues())
				sql.append(" AND ").append(condition(e.getHandle(), alias, v, params));
		}
		return sql.toString();
	}

	private static String condition(DtoHandle h, String alias, FilterValue v, ArrayList<Object> params) {
		params.add(v.getValue());
		return alias + "." + h.column(v.getField()) + " " + v.getOperator() + " ?";
	}
}

package com.melvitro.dto.filter;

import com.melvitro.dto.base.DtoHandle;

import java.util.ArrayList;

/**
 * What a filter fetches from the table of a handle: all rows or the distinct values of a field,
 * under its groups of conditions, in the order of a field.
 */
public class FilterElement {

	private final DtoHandle handle;
	private final FilterElement parent;
	private final ArrayList<FilterGroup> groups = new ArrayList<FilterGroup>();
	private int distinctField = -1;
	private int orderField = -1;
	private boolean orderAsc = true;

	FilterElement(DtoHandle handle, FilterElement parent) {
		this.handle = handle;
		this.parent = parent;
	}

	public void setDistinctField(int field) { distinctField = field; }

	public void createOrderBy(int field, boolean asc) {
		orderField = field;
		orderAsc = asc;
	}

	public FilterGroup createORFilterGroup(FilterValue value) {
		FilterGroup g = new FilterGroup(value);
		groups.add(g);
		return g;
	}

	/** A group of conditions all rows must meet, as all other groups. */
	public FilterGroup createANDFilterGroup(FilterValue value) {
		return createORFilterGroup(value);
	}

	/** @return the handle, null for a table the database does not keep */
	public DtoHandle getHandle() { return handle; }
	/** @return the element this one is joined to, null for a fetch result of its own */
	public FilterElement getParent() { return parent; }
	public ArrayList<FilterGroup> getGroups() { return groups; }
	int getDistinctField() { return distinctField; }
	int getOrderField() { return orderField; }
	boolean isOrderAsc() { return orderAsc; }
}

package com.melvitro.dto.filter;

import com.melvitro.dto.forward.ForwardDtoHandle;

import java.util.ArrayList;

/**
 * What a filter fetches from the table of a handle: all rows or the distinct values of a field,
 * under its groups of conditions, in the order of a field.
 */
public class FilterElement {

	private final ForwardDtoHandle handle;
	private final ArrayList<FilterGroup> groups = new ArrayList<FilterGroup>();
	private int distinctField = -1;
	private int orderField = -1;
	private boolean orderAsc = true;

	FilterElement(ForwardDtoHandle handle) {
		this.handle = handle;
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

	public ForwardDtoHandle getHandle() { return handle; }
	ArrayList<FilterGroup> getGroups() { return groups; }
	int getDistinctField() { return distinctField; }
	int getOrderField() { return orderField; }
	boolean isOrderAsc() { return orderAsc; }
}

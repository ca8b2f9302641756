package com.melvitro.dto.filter;

import java.util.ArrayList;

/**
 * Conditions of a filter: any of the OR values, and all of the AND values.
 */
public class FilterGroup {

	private final ArrayList<FilterValue> orValues = new ArrayList<FilterValue>();
	private final ArrayList<FilterValue> andValues = new ArrayList<FilterValue>();

	FilterGroup(FilterValue orValue) {
		orValues.add(orValue);
	}

	public void setORValue(FilterValue value) { orValues.add(value); }

	public void setANDValue(FilterValue value) { andValues.add(value); }

	public ArrayList<FilterValue> getOrValues() { return orValues; }
	public ArrayList<FilterValue> getAndValues() { return andValues; }
}

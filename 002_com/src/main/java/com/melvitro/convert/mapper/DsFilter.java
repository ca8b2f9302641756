package com.melvitro.convert.mapper;

/**
 * Which datasets a mapping applies to, as configured (e.g. "Modality=CT").
 */
public class DsFilter {

	private final String filter;

	public DsFilter(String filter) {
		this.filter = filter;
	}

	public String getFilter() { return filter; }

	public String toString() { return filter; }
}

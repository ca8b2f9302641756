/*
 * Holds a name and a filter fixed at construction, and a list of tag mappings that addDsTagMapping
 * appends in call order; getTagMappings hands out that same list, not a copy.
 */
package com.melvitro.convert.mapper;

import java.util.ArrayList;

/**
 * A group of tag mappings applied to the datasets its filter selects.
 */
public class DsMappingGroupCfg {

	private final String dsFitlerGrName;
	private final DsFilter filter;
	private final ArrayList<DsMappingTagCfg> tagMappings = new ArrayList<DsMappingTagCfg>();

	public DsMappingGroupCfg(String dsFitlerGrName, DsFilter filter) {
		this.dsFitlerGrName = dsFitlerGrName;
		this.filter = filter;
	}

	/**
	 * Nothing here checks for duplicates: a mapping added twice is kept twice.
	 */
	public void addDsTagMapping(DsMappingTagCfg mapping) { tagMappings.add(mapping); }

	public String getDsFitlerGrName() { return dsFitlerGrName; }
	public DsFilter getFilter() { return filter; }
	public ArrayList<DsMappingTagCfg> getTagMappings() { return tagMappings; }

	public String toString() { return dsFitlerGrName + " " + filter + " " + tagMappings; }
}

package com.melvitro.convert.mapper;

/**
 * A mapping of one tag of stored datasets to another, by a method with its settings, before or
 * after the dataset is written to disk.
 */
public class DsMappingTagCfg {

	private final String name, mappingMethod, tagFrom, tagTo, methodCfgDelim;
	private final boolean beforeWriteToDisc;
	private final DsFilter filter;

	public DsMappingTagCfg(String name, boolean beforeWriteToDisc, String mappingMethod, String tagFrom, String tagTo,
			String methodCfgDelim, DsFilter filter) {
		this.name = name;
		this.beforeWriteToDisc = beforeWriteToDisc;
		this.mappingMethod = mappingMethod;
		this.tagFrom = tagFrom;
		this.tagTo = tagTo;
		this.methodCfgDelim = methodCfgDelim;
		this.filter = filter;
	}

	public String getName() { return name; }
	public boolean isBeforeWriteToDisc() { return beforeWriteToDisc; }
	public String getMappingMethod() { return mappingMethod; }
	public String getTagFrom() { return tagFrom; }
	public String getTagTo() { return tagTo; }
	public String getMethodCfgDelim() { return methodCfgDelim; }
	public DsFilter getFilter() { return filter; }

	public String toString() { return name + " " + tagFrom + "->" + tagTo + " (" + mappingMethod + ")"; }
}

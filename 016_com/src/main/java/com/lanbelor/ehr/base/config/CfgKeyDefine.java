package com.lanbelor.ehr.base.config;

/**
 * A value of a configuration: the entry (key) in the group node of the section node.
 */
public class CfgKeyDefine {

	private final String section;
	private final String group;
	private final String entry;

	public CfgKeyDefine(String section, String group, String entry) {
		this.section = section;
		this.group = group;
		this.entry = entry;
	}

	public String[] getPath() {
		return new String[] { section, group };
	}

	public String getEntry() {
		return entry;
	}

	public String toString() {
		return section + "/" + group + "/" + entry;
	}
}

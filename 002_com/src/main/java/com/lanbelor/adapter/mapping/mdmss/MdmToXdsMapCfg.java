package com.lanbelor.adapter.mapping.mdmss;

import java.util.Properties;

/**
 * One mapping of MDM message fields to XDS metadata, read from its file.
 */
public class MdmToXdsMapCfg {

	private final String name;
	private final Properties mapping;

	public MdmToXdsMapCfg(String name, Properties mapping) {
		this.name = name;
		this.mapping = mapping;
	}

	public String getName() { return name; }

	/** @return the XDS metadata the MDM field maps to, or null */
	public String getXdsField(String mdmField) { return mapping.getProperty(mdmField); }
}

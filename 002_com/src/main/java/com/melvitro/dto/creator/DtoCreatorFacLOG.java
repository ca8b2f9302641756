package com.melvitro.dto.creator;

/**
 * The DTO group of the LOG tables and the data source they are kept in ("log" of
 * DataSources.properties).
 */
public class DtoCreatorFacLOG {

	public String getGroupName() { return "log"; }

	public String getDataSourceName() { return "log"; }
}

package com.melvitro.dto.creator;

/**
 * The DTO group of the PIX tables and the data source they are kept in ("pix" of
 * DataSources.properties).
 */
public class DtoCreatorFacPIX {

	public String getGroupName() { return "pix"; }

	public String getDataSourceName() { return "pix"; }
}

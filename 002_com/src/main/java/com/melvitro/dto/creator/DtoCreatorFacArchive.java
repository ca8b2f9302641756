package com.melvitro.dto.creator;

import com.melvitro.cfg.DataSourceCfgs;

/**
 * The DTO group of the archive (patients, studies, series, instances, file locations) and the
 * data source it is kept in.
 */
public class DtoCreatorFacArchive {

	public String getGroupName() { return "archive"; }

	public String getDataSourceName() { return DataSourceCfgs.ARCHIVE; }
}

package com.melvitro.dto.base;

import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import com.melvitro.dto.creator.DtoCreatorFacPIX;

import java.util.HashMap;

/**
 * The data source of each DTO group, as the groups' creator factories registered them.
 */
public class DtoGroupUtil {

	private static final HashMap<String, String> dataSources = new HashMap<String, String>();

	public static synchronized void init(DtoCreatorFacLOG fac) { dataSources.put(fac.getGroupName(), fac.getDataSourceName()); }

	public static synchronized void init(DtoCreatorFacPIX fac) { dataSources.put(fac.getGroupName(), fac.getDataSourceName()); }

	public static synchronized void init(DtoCreatorFacArchive fac) { dataSources.put(fac.getGroupName(), fac.getDataSourceName()); }

	/** @return the data source of the group; the group's own name when none registered */
	public static synchronized String getDataSourceName(String group) {
		String ds = dataSources.get(group);
		return ds != null ? ds : group;
	}
}

package com.lanbelor.groups.util;

import java.io.File;

/**
 * Names of the group configurations and where their files are found: a configuration NAME is the
 * JGroups stack file NAME.xml in the groups folder (system property lanbelor.groups.cfgDir, default
 * "groups" in the configuration folder -DspiritCfgDir, default spiritCfg). A member whose
 * configurations have no file there runs without a cluster.
 */
public class GroupCfgUtil {

	/** Group of the back-end services (admin console, EHR base, archive). */
	public static final String DefaultGroupCfg_Backend = "SpiritBackend";

	/** Group of the archive's forward queue and database flush. */
	public static final String DefaultGroupCfg_FQ = "SpiritFQ";

	public static File getGroupCfgDir() {
		String dir = System.getProperty("lanbelor.groups.cfgDir");
		if (dir != null)
			return new File(dir);
		return new File(System.getProperty("spiritCfgDir", "spiritCfg"), "groups");
	}

	/**
	 * @return the configuration file of the named group, or null when there is none
	 */
	public static File getGroupCfgFile(String groupCfg) {
		File f = new File(getGroupCfgDir(), groupCfg + ".xml");
		return f.isFile() ? f : null;
	}
}

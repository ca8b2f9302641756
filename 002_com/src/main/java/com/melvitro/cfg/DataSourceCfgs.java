package com.melvitro.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The JDBC data sources of the archive by name, from DataSources.properties in the configuration
 * folder (-DspiritCfgDir, default spiritCfg): NAME.url, NAME.user, NAME.password. The data source
 * "archive" defaults to the local PostgreSQL database archive of the user archive.
 */
public class DataSourceCfgs {

	/** One data source. */
	public static class DsCfg {
		private final String name, url, user, password;

		DsCfg(String name, String url, String user, String password) {
			this.name = name;
			this.url = url;
			this.user = user;
			this.password = password;
		}

		public String getName() { return name; }
		public String getUrl() { return url; }
		public String getUser() { return user; }
		public String getPassword() { return password; }

		public String toString() { return name + " " + url + " " + user; }
	}

	public static final String ARCHIVE = "archive";

	private static DataSourceCfgs instance;

	private final HashMap<String, DsCfg> cfgs = new HashMap<String, DsCfg>();

	private DataSourceCfgs() throws Exception {
		Properties p = new Properties();
		p.setProperty(ARCHIVE + ".url", "jdbc:postgresql://127.0.0.1:5432/archive");
		p.setProperty(ARCHIVE + ".user", "archive");
		p.setProperty(ARCHIVE + ".password", "archive");
		File file = new File(System.getProperty("spiritCfgDir", "spiritCfg"), "DataSources.properties");
		if (file.isFile()) {
			FileInputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.endsWith(".url")) {
				String name = key.substring(0, key.length() - 4);
				cfgs.put(name, new DsCfg(name, p.getProperty(key), p.getProperty(name + ".user"), p.getProperty(name + ".password")));
			}
		}
	}

	public static synchronized DataSourceCfgs instance() throws Exception {
		if (instance == null)
			instance = new DataSourceCfgs();
		return instance;
	}

	/**
	 * @return the data source, null when none has the name
	 */
	public DsCfg getDsCfgForDsName(String name) {
		return name == null ? null : cfgs.get(name);
	}
}

package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The archive's settings by code map and key, read from ArchiveCodeMapper.properties in the
 * configuration folder (system property spiritCfgDir, default spiritCfg) as CODEMAP.KEY=VALUE.
 */
public class ArchiveCodeMapper {

	public static final String FILE_NAME = "ArchiveCodeMapper.properties";

	private static final Logger logger = Logger.getLogger(ArchiveCodeMapper.class);
	private static ArchiveCodeMapper instance = null;

	private Properties props = new Properties();

	private ArchiveCodeMapper() {
		reloadCM();
	}

	/** The archive's code maps. */
	public static ArchiveCodeMapper getCodeMapper() {
		return instance();
	}

	public static synchronized ArchiveCodeMapper instance() {
		if (instance == null)
			instance = new ArchiveCodeMapper();
		return instance;
	}

	/** Reads the settings file again. */
	public synchronized void reloadCM() {
		Properties p = new Properties();
		File f = new File(getCfgDir(), FILE_NAME);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Exception e) {
				logger.error("Cannot read " + f, e);
			}
		}
		props = p;
	}

	/**
	 * @return the settings of the code map, null when the file has none
	 */
	public synchronized CodeMap getCodeMap(String codeMap) {
		return CodeMap.codeMaps(props).get(codeMap);
	}

	/**
	 * The file or folder set under codeMap.key, else the default. A path beginning with '|' is
	 * relative to the configuration folder.
	 */
	public synchronized File getPropFile(String codeMap, String key, String defaultPath) {
		String path = props.getProperty(codeMap + "." + key, defaultPath);
		if (path.startsWith("|"))
			return new File(getCfgDir(), path.substring(1));
		return new File(path);
	}

	private static File getCfgDir() {
		return new File(System.getProperty("spiritCfgDir", "spiritCfg"));
	}
}

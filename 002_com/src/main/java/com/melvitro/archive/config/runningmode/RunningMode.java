package com.melvitro.archive.config.runningmode;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * The started and stopped flags of the device, its connections, called AEs, calling AEs and
 * services, by key. A key that was never set counts as started. The flags are kept in
 * RunningMode.properties in the configuration folder (-DspiritCfgDir, default spiritCfg), so they
 * hold across a restart.
 */
public class RunningMode {

	private static final Properties flags = new Properties();

	static File getFile() {
		return new File(System.getProperty("spiritCfgDir", "spiritCfg"), "RunningMode.properties");
	}

	/**
	 * Reads the flags from the file; without a file every key counts as started.
	 */
	public static synchronized void read(ArchiveLogMessage log) throws Exception {
		flags.clear();
		File file = getFile();
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			try {
				flags.load(in);
			} finally {
				in.close();
			}
		}
		log.addInfo("RunningMode read from " + file.getAbsolutePath() + " :" + flags);
	}

	public static synchronized boolean isStart(String key) {
		return !"stop".equals(flags.getProperty(key));
	}

	public static void setStop(String key) throws Exception {
		set(key, "stop");
	}

	public static void setStart(String key) throws Exception {
		set(key, "start");
	}

	private static synchronized void set(String key, String value) throws Exception {
		flags.setProperty(key, value);
		File file = getFile();
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			flags.store(out, "running mode of the archive device");
		} finally {
			out.close();
		}
	}
}

package com.melvitro.util;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;

/**
 * Helpers of the archive.
 */
public class Util {

	/**
	 * @return the dump of the dataset; with a level given, only when the log writes that level
	 */
	public static StringBuffer getDsDump(Dataset ds, ArchiveLogMessage log, Level level) {
		if (level != Level.ALL && !log.shouldLog(level))
			return new StringBuffer();
		return getDsDump(ds, log);
	}

	public static StringBuffer getDsDump(Dataset ds, ArchiveLogMessage log) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ds.dumpDataset(out, null);
		} catch (Exception e) {
			log.addError("dump of dataset failed", e);
		}
		return new StringBuffer(out.toString());
	}
}

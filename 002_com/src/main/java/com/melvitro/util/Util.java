package com.melvitro.util;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;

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

	/** @return the dataset as a DICOM file in the transfer syntax */
	public byte[] datesetToByteA(Dataset ds, String tsuid) throws Exception {
		Dataset file = DcmObjectFactory.getInstance().newDataset();
		file.putAll(ds);
		file.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(file, tsuid));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		file.writeFile(out, DcmEncodeParam.valueOf(tsuid));
		return out.toByteArray();
	}

	/** @return the dataset of a DICOM file's bytes */
	public Dataset byteAToDataset(byte[] b) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.readFile(new ByteArrayInputStream(b), FileFormat.DICOM_FILE, -1);
		return ds;
	}

	/** Deletes the files in the folder and its subfolders, then each folder left empty. */
	public DeleteInfo deleteAllFilesAndDirIfEmpty(java.io.File dir) {
		DeleteInfo info = new DeleteInfo();
		java.io.File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				info.getUndeletableFiles().addAll(deleteAllFilesAndDirIfEmpty(files[i]).getUndeletableFiles());
			else if (!files[i].delete())
				info.getUndeletableFiles().add(files[i]);
		}
		if (info.getUndeletableFiles().isEmpty() && dir.exists() && !dir.delete())
			info.getUndeletableFiles().add(dir);
		return info;
	}
}

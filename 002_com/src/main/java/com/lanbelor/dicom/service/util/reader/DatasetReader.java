package com.lanbelor.dicom.service.util.reader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

/**
 * Reads DICOM files.
 */
public class DatasetReader {

	/** @param withPixelData whether the pixel data is read too, else the file is read up to it */
	public Dataset readDataSet(File f, boolean withPixelData) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			ds.readFile(in, FileFormat.DICOM_FILE, withPixelData ? -1 : Tags.PixelData);
		}
		return ds;
	}
}

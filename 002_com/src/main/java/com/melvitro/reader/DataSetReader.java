package com.melvitro.reader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

/**
 * Reads a DICOM file (without its pixel data) and, if asked, prints its dump.
 */
public class DataSetReader {

	public Dataset readDataSet(File f, boolean dump) throws Exception {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			ds.readFile(in, FileFormat.DICOM_FILE, Tags.PixelData);
		}
		if (dump)
			ds.dumpDataset(System.out, null);
		return ds;
	}
}

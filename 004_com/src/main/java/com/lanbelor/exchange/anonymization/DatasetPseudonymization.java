package com.lanbelor.exchange.anonymization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;

/**
 * Provides pseudonymization methods for the SPIRIT project.
 */
public class DatasetPseudonymization extends AnonymizationBase {

	/**
	 * Pseudonymizes a dataset without performing a data-anonymization.
	 * @param in Dataset InputStream
	 * @param pseudonymization_data Contains the tag-value data to be pseudonymized.
	 * @return The pseudonymized dataset
	 * @throws IOException If the dataset cannot be read
	 */
	public Dataset pseudonymizeDataset(InputStream in, Hashtable<String, String> pseudonymization_data) throws IOException {
		DcmObjectFactory dof = DcmObjectFactory.getInstance();
		Dataset ds = dof.newDataset();
		try {
			ds.readFile(in, FileFormat.DICOM_FILE, -1);
		} catch (Exception e) {
			// As in DatasetEncrypter, a read failure is printed and rethrown, so nothing is
			// pseudonymized from a partial dataset.
			e.printStackTrace();
			throw e;
		} finally {
			try {
				in.close();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
		return pseudonymizeDataset(ds, pseudonymization_data);
	}

	/**
	 * Pseudonymizes a dataset without performing a data-anonymization.
	 * @param ds Dataset to be pseudonymized
	 * @param pseudonymization_data Contains the tag-value data to be pseudonymized. If null the internal
	 * pseuonymization data of {@link AnonymizationBase} is used.
	 * @return The pseudonymized dataset
	 */
	public Dataset pseudonymizeDataset(Dataset ds, Hashtable<String, String> pseudonymization_data) {
		if (pseudonymization_data == null) {
			pseudonymization_data = getPseudoData(ds);
		}

		Enumeration<String> e = pseudonymization_data.keys();
		while (e.hasMoreElements()) {
			// Every key must be a decimal tag string; anything else throws NumberFormatException.
			int group_element = new Integer(e.nextElement());
			// The value is looked up again by the re-formatted number. A key like "01048592"
			// parses but then misses, so it is skipped.
			String value = pseudonymization_data.get(group_element+"");
			// Only tags already present are overwritten, never added. getBytes uses the platform
			// default charset.
			if (ds.get(group_element) != null && value != null) {
				ds.putXX(group_element, ByteBuffer.wrap(value.getBytes()));
			}
		}
		return ds;
	}
}

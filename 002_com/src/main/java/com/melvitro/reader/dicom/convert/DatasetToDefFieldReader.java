package com.melvitro.reader.dicom.convert;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The rules for errors in reading received datasets: the first rule whose text the error message
 * contains decides, else the default.
 */
public class DatasetToDefFieldReader {

	private static LinkedHashMap<String, ReaderError> readerErrors = new LinkedHashMap<String, ReaderError>();
	private static ReaderError defaultReaderError;

	public static synchronized void setReaderErrors(LinkedHashMap<String, ReaderError> errors) {
		readerErrors = errors;
	}

	public static synchronized void setDefaultReaderError(ReaderError error) {
		defaultReaderError = error;
	}

	public static synchronized ReaderError getReaderError(String message) {
		for (Iterator<String> it = readerErrors.keySet().iterator(); it.hasNext();) {
			String txt = it.next();
			if (txt != null && message != null && message.contains(txt))
				return readerErrors.get(txt);
		}
		return defaultReaderError;
	}
}

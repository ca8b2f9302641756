package com.lanbelor.exchange.in.xdm.listener;

import java.io.File;

/**
 * Told, when XDM media are read, of each DICOM document (e.g. a KOS) with the media's DICOMDIR,
 * so that the images it references are imported.
 */
public interface DicomImportNotificationListener {

	/**
	 * @return the document to import instead (e.g. the KOS with the AE titles changed), null to
	 *         keep it
	 */
	public File importDicomData(File dicomdir, File document) throws Exception;
}

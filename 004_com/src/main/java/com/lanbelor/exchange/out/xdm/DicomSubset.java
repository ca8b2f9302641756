package com.lanbelor.exchange.out.xdm;

import java.io.File;

/**
 * DICOM content of an XDM export: a DICOMDIR and the directory of the files it references.
 */
public class DicomSubset {

	private File dicomDir = null;
	private File dicomFileDirectory = null;

	public DicomSubset(File dicomDir, File dicomFileDirectory) {
		this.dicomDir = dicomDir;
		this.dicomFileDirectory = dicomFileDirectory;
	}

	public File getDicomDir() { return dicomDir; }
	public File getDicomFileDirectory() { return dicomFileDirectory; }
}

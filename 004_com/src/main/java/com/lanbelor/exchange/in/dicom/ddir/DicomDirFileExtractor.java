/*
 * Reads a DICOMDIR with dcm4che and returns the files its directory records point to, as absolute
 * paths under the DICOMDIR's own folder. extractFiles calls extractFilePaths, which calls read to
 * parse the file. It then calls extract to turn each record's Referenced File ID components into a
 * relative path. Finally it keeps only the joined paths that isInsideDirectory confirms stay
 * inside that folder.
 */
package com.lanbelor.exchange.in.dicom.ddir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Tags;

/**
 * Reads a DICOMDIR file and extracts all referenced dicom files
 */
public class DicomDirFileExtractor {

	public static void main(String[] args) {
		DicomDirFileExtractor extractor = new DicomDirFileExtractor();
		File[] paths = extractor.extractFiles(new File("H:\\dicomdir"));
		for (int i = 0; i < paths.length; i++) {
			System.out.println(paths[i].getAbsoluteFile());
		}
	}
	
	/**
	 * Each relative path from extract already starts with a separator, so a parent of /data and an
	 * entry /IMG/0001 give /data//IMG/0001. The duplicate separator does not affect the canonical
	 * check, but it stays in the returned string.
	 */
	public String[] extractFilePaths(File dicomdir) {
		dicomdir = dicomdir.getAbsoluteFile();
		String[] paths = extract(read(dicomdir));
		List<String> absolute_files = new ArrayList<String>();
		File base = new File(String.valueOf(dicomdir.getParent()));
		for (int i = 0; i < paths.length; i++) {
			String absolute_file = dicomdir.getParent()+File.separator+paths[i];
			if (isInsideDirectory(base, new File(absolute_file))) {
				absolute_files.add(absolute_file);
			}
		}
		return absolute_files.toArray(new String[0]);
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
	 * The trailing separator stops /data/dirX from passing as inside /data/dir. A canonicalization
	 * failure counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public File[] extractFiles(File dicomdir) {
		String[] paths = extractFilePaths(dicomdir);
		File[] absolute_files = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			absolute_files[i] = new File(paths[i]);
		}
		return absolute_files;
	}

	/**
	 * Parsing stops before Pixel Data. On any failure the trace is printed and the dataset is
	 * still returned, empty or partly filled, so extract yields no paths when the record sequence
	 * was not reached.
	 */
	private Dataset read(File dicomdir) {
		DcmObjectFactory dof = DcmObjectFactory.getInstance();
		Dataset ds = dof.newDataset();
		try {
			FileInputStream fin = new FileInputStream(dicomdir);
			try {
				// stop reading at tag (7FE0,0010) Pixel Data
				ds.readFile(fin, FileFormat.DICOM_FILE, Tags.PixelData);
			} finally {
				fin.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ds;
	}

	/**
	 * Only items with at least one Referenced File ID value produce a path. Each component is
	 * prefixed with the platform separator, so values IMAGES and IM0001 become \IMAGES\IM0001 on
	 * Windows.
	 */
	private String[] extract(Dataset dicomdir) {
		List<String> list = new ArrayList<String>();
		// tag (0004,1220) Directory Record Sequence
		DcmElement seq = dicomdir.get(Tags.DirectoryRecordSeq);
		if (seq == null)
			return new String[0];
		SpecificCharacterSet scs = dicomdir.getSpecificCharacterSet();
		for (int i = 0; i < seq.vm(scs); i++) {
			// tag (0004,1500) Referenced File ID
			if (seq.getItem(i).getString(Tags.RefFileID) != null) {
				String path = "";
				int counter = 0;
				// Walks the multi-valued element by index until the value at counter is null. The
				// item is fetched again on each pass.
				while (seq.getItem(i).getString(Tags.RefFileID, counter) != null) {
					path+=File.separator+seq.getItem(i).getString(Tags.RefFileID, counter++);
				}
				list.add(path);
			}
		}
		return list.toArray(new String[0]);
	}
}

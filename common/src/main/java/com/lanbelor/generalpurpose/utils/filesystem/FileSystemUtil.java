package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File helpers.
 */
public class FileSystemUtil {

	/**
	 * @param recursive also the files of the sub folders
	 * @return the list, with the files of the folder added (none when it is not there)
	 */
	public static ArrayList<File> convertDirToList(File dir, ArrayList<File> list, boolean recursive) {
		File[] files = dir.listFiles();
		if (files == null)
			return list;
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					convertDirToList(f, list, true);
			} else {
				list.add(f);
			}
		}
		return list;
	}

	public static void copyInOut(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/**
	 * @param pos the position of the stream in the file
	 * @return the bytes from the position to the end of the file
	 */
	public static byte[] readRestOfFile(InputStream in, int pos, int fileLen) throws IOException {
		byte[] b = new byte[fileLen - pos];
		int off = 0;
		for (int n; off < b.length && (n = in.read(b, off, b.length - off)) > 0;)
			off += n;
		if (off != b.length)
			throw new IOException("file ended after " + (pos + off) + " of " + fileLen + " bytes");
		return b;
	}

	/** @return what was written to the output, to be read again */
	public static InputStream copyOutIn(ByteArrayOutputStream out) {
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static InputStream streamFromFile(File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * @return the file of the name in the folder, the folder created when missing
	 */
	public static File createDirAndOrFile(String dir, String name) {
		File d = new File(dir);
		d.mkdirs();
		return new File(d, name);
	}

	public static void writeBytesToFile(String dir, String name, byte[] data) throws IOException {
		try (OutputStream out = new FileOutputStream(createDirAndOrFile(dir, name))) {
			out.write(data);
		}
	}
}

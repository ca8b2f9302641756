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
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Reading, writing and copying files and streams.
 */
public class FileSystemUtil {

	/** Copies the rest of the input to the output; neither is closed. */
	public static void copyInOut(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		out.flush();
	}

	/** @return what was written to the output, to be read again */
	public static InputStream copyOutIn(ByteArrayOutputStream out) {
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static byte[] readFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static InputStream streamFromFile(File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * @param streamPos how far the stream was read already
	 * @param length the length of the whole file
	 * @return the rest of the file
	 */
	public static byte[] readRestOfFile(InputStream in, int streamPos, int length) throws IOException {
		byte[] rest = new byte[length - streamPos];
		int off = 0;
		for (int n; off < rest.length && (n = in.read(rest, off, rest.length - off)) > 0;)
			off += n;
		if (off < rest.length)
			throw new IOException("end of file after " + (streamPos + off) + " of " + length + " bytes");
		return rest;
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

	/**
	 * @return the files of the folder added to the list, with those of its sub folders when
	 *         recursive is set
	 */
	public static ArrayList<File> convertDirToList(File dir, ArrayList<File> list, boolean recursive) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (recursive)
					convertDirToList(files[i], list, true);
			} else {
				list.add(files[i]);
			}
		}
		return list;
	}

	/** @return the digest as lower case hex */
	public static String getMd5String(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}

package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Opens the instance files of a file location for reading.
 */
public class FLReader {

	/**
	 * @param log may be null
	 * @param buffered whether the stream is buffered
	 */
	public InputStream openInput(File f, ArchiveLogMessage log, boolean buffered) throws Exception {
		if (log != null)
			log.addFine("FLReader open " + f);
		InputStream in = new FileInputStream(f);
		return buffered ? new BufferedInputStream(in) : in;
	}

	public ImageInputStream openFileImageInput(File f, ArchiveLogMessage log) throws Exception {
		if (log != null)
			log.addFine("FLReader open image input " + f);
		return new FileImageInputStream(f);
	}
}

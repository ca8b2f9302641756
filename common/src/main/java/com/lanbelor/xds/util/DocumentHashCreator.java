/*
 * Hashes content in two steps: the File variant opens a stream, hands it to the InputStream
 * variant and closes it in finally, so the file is released even when reading or hashing throws.
 * The InputStream variant reads to the end but leaves the stream open for its caller.
 */
package com.lanbelor.xds.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The XDS document hash: SHA-1 of the content, as lower case hex.
 */
public class DocumentHashCreator
{
	public static String createHash(File file) throws NoSuchAlgorithmException, FileNotFoundException, IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return createHash(in);
		}
		finally
		{
			in.close();
		}
	}

	public static String createHash(InputStream in) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Reading in fixed 64 KiB chunks keeps memory use constant for any content size, and only
		// the count of bytes actually read each pass goes into the digest.
		byte[] buffer = new byte[65536];
		int bytes;
		while ((bytes = in.read(buffer)) != -1)
			sha1.update(buffer, 0, bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : sha1.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}

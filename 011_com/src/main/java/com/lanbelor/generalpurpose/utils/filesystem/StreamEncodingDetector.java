package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the character encoding of a text stream from its byte order mark, its XML declaration or
 * its HTML meta charset, else the default; the stream (which must support mark) is not consumed.
 */
public class StreamEncodingDetector {

	private static final int HEAD = 4096;
	private static final Pattern DECLARED = Pattern.compile("(?:encoding|charset)\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);

	private final String encoding;

	public StreamEncodingDetector(InputStream in, String defaultEncoding) throws IOException {
		in.mark(HEAD);
		byte[] head = new byte[HEAD];
		int len = 0;
		for (int n; len < HEAD && (n = in.read(head, len, HEAD - len)) > 0;)
			len += n;
		in.reset();
		String found = null;
		if (len >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF)
			found = "UTF-8";
		else if (len >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF)
			found = "UTF-16BE";
		else if (len >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE)
			found = "UTF-16LE";
		else {
			Matcher m = DECLARED.matcher(new String(head, 0, len, StandardCharsets.ISO_8859_1));
			if (m.find())
				found = m.group(1);
		}
		encoding = found != null ? found : defaultEncoding;
	}

	public String getEncoding() {
		return encoding;
	}
}

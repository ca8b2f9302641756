package com.lanbelor.generalpurpose.utils.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of text in the URL-safe alphabet without padding, so that the result can stand in a URL
 * as it is.
 */
public class Base64Util {

	public static String encodeB64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeB64(String b64) {
		return new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8);
	}
}

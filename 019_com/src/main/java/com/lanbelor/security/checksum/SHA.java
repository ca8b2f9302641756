/*
 * Computes the SHA-1 digest of a byte array, getting a new MessageDigest on each call.
 */
package com.lanbelor.security.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA (SHA-1) digests.
 */
public class SHA {

	public SHA() {
	}

	public byte[] encode(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA").digest(data);
	}
}

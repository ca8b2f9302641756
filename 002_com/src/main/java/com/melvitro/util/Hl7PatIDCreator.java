package com.melvitro.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * New patient IDs: the prefix, the creation time and a running number, unique within the
 * process.
 */
public class Hl7PatIDCreator {

	private static final AtomicLong counter = new AtomicLong();

	public static String createNewPatID(String prefix) {
		return prefix + System.currentTimeMillis() + "." + counter.incrementAndGet();
	}
}

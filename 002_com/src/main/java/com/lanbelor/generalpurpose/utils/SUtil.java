package com.lanbelor.generalpurpose.utils;

/**
 * Sizes as text and the memory in use.
 */
public class SUtil {

	/** @return the byte count in the largest unit it fills, e.g. "1.5 MB" */
	public static String toSizeUnitString(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double v = bytes;
		int u = 0;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return (u == 0 ? String.valueOf(bytes) : String.format(java.util.Locale.ROOT, "%.1f", v)) + " " + units[u];
	}

	/** @return the bytes of the heap in use */
	public static long usedMemory() {
		Runtime r = Runtime.getRuntime();
		return r.totalMemory() - r.freeMemory();
	}
}

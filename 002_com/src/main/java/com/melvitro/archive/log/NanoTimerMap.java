package com.melvitro.archive.log;

import java.util.LinkedHashMap;

/**
 * Durations of named steps in nanoseconds, summed per name while it is active.
 */
public class NanoTimerMap {

	private final boolean active;
	private final LinkedHashMap<String, Long> sums = new LinkedHashMap<String, Long>();

	public NanoTimerMap(boolean active) {
		this.active = active;
	}

	public synchronized void add(String name, long nanos) {
		if (active)
			sums.merge(name, nanos, Long::sum);
	}

	public synchronized String toString() {
		return sums.toString();
	}
}

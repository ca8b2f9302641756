package com.lanbelor.adapter.util;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;

/**
 * The time line of a forward order: when it was started how often, and the steps done, kept in
 * its properties so that a retry skips them. Without an order the steps are kept for this run.
 */
public class FQTimeLine {

	private final ForwardDto dto;
	private final ArchiveLogMessage log;
	private final long start = System.currentTimeMillis();

	private final java.util.HashMap<String, Object> steps = new java.util.HashMap<String, Object>();

	public FQTimeLine(ArchiveLogMessage log) {
		this(null, log);
	}

	public FQTimeLine(ForwardDto dto, ArchiveLogMessage log) {
		this.dto = dto;
		this.log = log;
	}

	/** @return whether the step of that key was done in this or an earlier run */
	public boolean isDone(String key) {
		return steps.containsKey(key) || (dto != null && dto.getPropStr("tl:" + key) != null);
	}

	/** Records the step of that key as done, with its value (null for none). */
	public void addTimeLineInfo(String key, Object value) {
		steps.put(key, value);
		if (dto != null)
			dto.setProp("tl:" + key, String.valueOf(value));
		log.addFine("FQTimeLine done " + key);
	}

	/** Records this run (start, duration, retry) in the order's properties. */
	public void writeTimeLineInfo() {
		String runs = dto.getPropStr("fqRuns");
		dto.setProp("fqRuns", String.valueOf(runs == null ? 1 : Integer.parseInt(runs) + 1));
		dto.setProp("fqLastStart", String.valueOf(start));
		dto.setProp("fqLastDuration", String.valueOf(System.currentTimeMillis() - start));
		dto.saveProps();
		log.addFine("FQTimeLine order " + dto.getPk() + " run " + dto.getPropStr("fqRuns") + ", retry " + dto.getRetry());
	}
}

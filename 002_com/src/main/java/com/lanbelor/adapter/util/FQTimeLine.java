package com.lanbelor.adapter.util;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;

/**
 * The time line of a forward order: when it was started how often, kept in its properties.
 */
public class FQTimeLine {

	private final ForwardDto dto;
	private final ArchiveLogMessage log;
	private final long start = System.currentTimeMillis();

	public FQTimeLine(ForwardDto dto, ArchiveLogMessage log) {
		this.dto = dto;
		this.log = log;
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

package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Times one step of a transaction; stopping it writes the step's duration into the log message.
 */
public class TransactionTimer {

	private final ArchiveLogMessage log;
	private final String name;
	private long start;

	public TransactionTimer(ArchiveLogMessage log, String name) {
		this.log = log;
		this.name = name;
		this.start = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public void stopTimer() {
		log.addFine(name + " in " + (System.currentTimeMillis() - start) + " ms");
		start = System.currentTimeMillis();
	}
}

package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

/**
 * The log of one transaction of an application: its entries are collected from creation and
 * written, with how long it took, when it stops.
 */
public class Transaction extends ArchiveLogMessage {

	private final long start = System.currentTimeMillis();

	public Transaction(Action action, String subject, String application) {
		super(action, subject, application);
	}

	public ArchiveLogMessage getLog() {
		return this;
	}

	public void stop() {
		addFine("done in " + (System.currentTimeMillis() - start) + " ms");
		log();
	}
}

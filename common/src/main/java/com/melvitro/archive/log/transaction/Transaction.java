package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

/**
 * The log of one transaction of an application: its entries are collected from creation and
 * written, with how long it took, when it stops.
 */
public class Transaction extends ArchiveLogMessage {

	private final long start = System.currentTimeMillis();
	private final String application;

	public Transaction(Action action, String subject, String application) {
		super(action, subject, application);
		this.application = application;
	}

	/**
	 * @return a step of this transaction, logged under its name when it stops
	 */
	public Transaction addChild(String name) {
		return new Transaction(getAction(), getSubject() + "/" + name, application);
	}

	/**
	 * @return a timer of a step, whose time goes into this transaction's log
	 */
	public TransactionTimer addTimerChild(String name) {
		return new TransactionTimer(this, name);
	}

	public ArchiveLogMessage getLog() {
		return this;
	}

	public void stop() {
		addFine("done in " + (System.currentTimeMillis() - start) + " ms");
		log();
	}
}

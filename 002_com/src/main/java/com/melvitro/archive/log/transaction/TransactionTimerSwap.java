package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * A timer of one step of a transaction; stopping it writes the step's duration to the log message
 * and starts it over, for a step that is timed again.
 */
public class TransactionTimerSwap {

	private final TransactionTimer timer;

	public TransactionTimerSwap(String name, ArchiveLogMessage log) {
		this(log.addOrCreateTransactionTimer(name), log);
	}

	public TransactionTimerSwap(TransactionTimer timer, ArchiveLogMessage log) {
		this.timer = timer;
	}

	public TransactionTimer getTransTimer() {
		return timer;
	}

	public void stopAndReset() {
		timer.stopTimer();
	}
}

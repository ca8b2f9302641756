package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Times one step of a transaction; stopping it writes the step's duration into the log message,
 * if it has one, and keeps it for toString.
 */
public class TransactionTimer {

	private final ArchiveLogMessage log;
	private final String name;
	private long start;
	private long duration = -1;
	private final java.util.List<TransactionTimer> childs = new java.util.ArrayList<TransactionTimer>();

	/** A timer of its own, without a log message. */
	public TransactionTimer(String name) {
		this(null, name);
	}

	public TransactionTimer(ArchiveLogMessage log, String name) {
		this.log = log;
		this.name = name;
		this.start = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	/**
	 * @return a timer of a step within this one, started now
	 */
	public TransactionTimer addChild(String name) {
		TransactionTimer child = new TransactionTimer(log, this.name + "/" + name);
		childs.add(child);
		return child;
	}

	public void stopTimer() {
		duration = System.currentTimeMillis() - start;
		if (log != null)
			log.addFine(name + " in " + duration + " ms");
		start = System.currentTimeMillis();
	}

	/**
	 * @return the name and the duration of the step, with those of the steps within it when
	 *         withChilds is set
	 */
	public String toString(boolean withChilds) {
		StringBuilder sb = new StringBuilder(name).append(" in ").append(duration).append(" ms");
		if (withChilds)
			for (TransactionTimer child : childs)
				sb.append("; ").append(child.toString(true));
		return sb.toString();
	}
}

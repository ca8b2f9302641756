package com.melvitro.log.util;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The log of a device or application. Messages longer than the maximum size are cut, and with
 * print output on they also go to standard output.
 */
public class AuditLogger extends Logger {

	private volatile boolean printOutput;
	private volatile int maxSize;

	protected AuditLogger(String name) {
		super(name, null);
	}

	public void setPrintOutput(boolean printOutput) {
		this.printOutput = printOutput;
	}

	/**
	 * @param maxSize the longest message kept, 0 or less for no limit
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void log(LogRecord record) {
		if (!isLoggable(record.getLevel())) {
			return;
		}
		String message = record.getMessage();
		if (message != null && maxSize > 0 && message.length() > maxSize) {
			record.setMessage(message.substring(0, maxSize));
		}
		if (printOutput) {
			System.out.println(getName() + " " + record.getLevel() + ": " + record.getMessage());
		}
		super.log(record);
	}
}

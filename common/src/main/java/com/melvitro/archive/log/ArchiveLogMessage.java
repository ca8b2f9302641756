package com.melvitro.archive.log;

import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One log message of a transaction: entries are collected while the work runs and written
 * together, under the action and subject, when log() is called.
 */
public class ArchiveLogMessage {

	private static final Logger logger = Logger.getLogger(ArchiveLogMessage.class);

	private final String type;
	private final String device;
	private final String actor;
	private final String application;
	private Action action;
	private String subject;
	private final Set<String> indexIDs = new LinkedHashSet<String>();
	private final List<Object[]> entries = new ArrayList<Object[]>();
	private final java.util.Map<String, TransactionTimer> timers = new java.util.HashMap<String, TransactionTimer>();
	private AuditLogger auditLogger;
	private STL stl;
	private TransactionTimer transactionTimer;

	public ArchiveLogMessage(Action action, String subject) {
		this(null, null, null, null, action, subject);
	}

	/**
	 * A message that is also written to the log of a device or application.
	 */
	public ArchiveLogMessage(Action action, String subject, AuditLogger auditLogger) {
		this(null, null, null, null, action, subject);
		this.auditLogger = auditLogger;
	}

	/**
	 * A message of a SOAP call, whose transaction log is the given one.
	 */
	public ArchiveLogMessage(com.lanbelor.translog.log.msg.STLSysOut stl) {
		this(new Action("SOAP"), stl.getClass().getSimpleName());
	}

	public ArchiveLogMessage(Action action, String subject, String application) {
		this(null, null, null, application, action, subject);
	}

	public ArchiveLogMessage(String type, String device, String actor, String application, Action action,
			String subject) {
		this.type = type;
		this.device = device;
		this.actor = actor;
		this.application = application;
		this.action = action;
		this.subject = subject;
	}

	/** Whether transaction logs are kept as audit logs; never: they are written through log4j. */
	public static boolean useAL() {
		return false;
	}

	/** Whether structured transaction logs are written; never: they are written through log4j. */
	public static boolean useSTL() {
		return false;
	}

	public synchronized STL stl() {
		if (stl == null) {
			stl = new STL(this);
		}
		return stl;
	}

	/** Drops the entries collected and not yet written. */
	public synchronized void clearLog() {
		entries.clear();
	}

	/** Starts a part of the transaction in its STL. */
	public void startPart(Class<?> cls, String part) {
		stl().startPart(cls, part);
	}

	/** Ends the part of the transaction started last. */
	public void stopActPart() {
		stl().stopActPart();
	}

	/**
	 * @return the timer of the step, started now when it is new
	 */
	public synchronized TransactionTimer addOrCreateTransactionTimer(String name) {
		return timers.computeIfAbsent(name, n -> new TransactionTimer(this, n));
	}

	/** @return the timer of the step the transaction is in, null before one is set */
	public TransactionTimer getTransactionTimer() {
		return transactionTimer;
	}

	public void setTransactionTimer(TransactionTimer transactionTimer) {
		this.transactionTimer = transactionTimer;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public synchronized void addIndexID(String id) {
		if (id != null) {
			indexIDs.add(id);
		}
	}

	public boolean shouldLogFinest() {
		return logger.isTraceEnabled();
	}

	public boolean shouldLogFine() {
		return logger.isDebugEnabled();
	}

	public boolean shouldLog(java.util.logging.Level level) {
		return logger.isEnabledFor(toLog4j(level));
	}

	public void addFinest(String text) {
		add(Level.TRACE, text, null);
	}

	/** Adds the text followed by the text block (e.g. a dataset dump) at finest level. */
	public void addFinest(String text, StringBuffer block) {
		addFinest(text + "\n" + block);
	}

	public void addFine(String text) {
		add(Level.DEBUG, text, null);
	}

	public void addInfo(String text) {
		add(Level.INFO, text, null);
	}

	public void addWarn(String text) {
		add(Level.WARN, text, null);
	}

	public void addWarn(String text, Throwable t) {
		add(Level.WARN, text, t);
	}

	public void addError(String text) {
		add(Level.ERROR, text, null);
	}

	public void addError(String text, Throwable t) {
		add(Level.ERROR, text, t);
	}

	/** Adds the text followed by the text block (e.g. a dataset dump) at error level. */
	public void addError(String text, StringBuffer block) {
		addError(text + "\n" + block);
	}

	public void finest(String text) {
		addFinest(text);
	}

	public void fine(String text) {
		addFine(text);
	}

	public void info(String text) {
		addInfo(text);
	}

	public void warn(String text) {
		addWarn(text);
	}

	public void warn(String text, Throwable t) {
		addWarn(text, t);
	}

	public void error(String text) {
		addError(text);
	}

	public void error(String text, Throwable t) {
		addError(text, t);
	}

	/** Keeps a long text, such as a dump, under a title */
	public void bufferTrace(String text, String title) {
		add(Level.TRACE, title + ": " + text, null);
	}

	public void bufferDebug(String text, String title) {
		add(Level.DEBUG, title + ": " + text, null);
	}

	public void bufferWarn(String text, String title) {
		add(Level.WARN, title + ": " + text, null);
	}

	private synchronized void add(Level level, String text, Throwable t) {
		if (logger.isEnabledFor(level)) {
			entries.add(new Object[] {level, text, t});
		}
	}

	/**
	 * Writes the collected entries, each headed by the action and subject, and empties the message.
	 */
	public synchronized void log() {
		String head = "[" + (type == null ? "" : type + "/" + device + "/" + actor + "/")
				+ (application == null ? "" : application + "/") + action + "] " + subject
				+ (indexIDs.isEmpty() ? "" : " " + indexIDs) + ": ";
		for (Object[] e : entries) {
			logger.log((Level) e[0], head + e[1], (Throwable) e[2]);
			if (auditLogger != null) {
				auditLogger.log(toJul((Level) e[0]), head + e[1], (Throwable) e[2]);
			}
		}
		entries.clear();
	}

	private static java.util.logging.Level toJul(Level level) {
		if (level.isGreaterOrEqual(Level.ERROR)) {
			return java.util.logging.Level.SEVERE;
		}
		if (level.isGreaterOrEqual(Level.WARN)) {
			return java.util.logging.Level.WARNING;
		}
		return level.isGreaterOrEqual(Level.INFO) ? java.util.logging.Level.INFO : java.util.logging.Level.FINE;
	}

	private static Level toLog4j(java.util.logging.Level level) {
		int v = level.intValue();
		if (v >= java.util.logging.Level.SEVERE.intValue()) {
			return Level.ERROR;
		}
		if (v >= java.util.logging.Level.WARNING.intValue()) {
			return Level.WARN;
		}
		if (v >= java.util.logging.Level.INFO.intValue()) {
			return Level.INFO;
		}
		if (v >= java.util.logging.Level.FINE.intValue()) {
			return Level.DEBUG;
		}
		return Level.TRACE;
	}
}

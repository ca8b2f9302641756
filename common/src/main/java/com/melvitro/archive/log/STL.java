package com.melvitro.archive.log;

/**
 * The structured transaction log of a log message: the contents (requests, responses) of the
 * transaction, written with the message.
 */
public class STL {

	/** Which levels of the transaction log are written. */
	public class ShouldLog {
		public boolean debug() {
			return log.shouldLogFine();
		}
	}

	private final ArchiveLogMessage log;
	private final java.util.ArrayDeque<Object[]> parts = new java.util.ArrayDeque<Object[]>();

	STL(ArchiveLogMessage log) {
		this.log = log;
	}

	public void addRequestContent(Object content) {
		log.addFine("request: " + content);
	}

	public void addResponseContent(Object content) {
		log.addFine("response: " + content);
	}

	/** The identifier of a transaction log. */
	public static class ID {
		private final String value;

		ID(String value) {
			this.value = value;
		}

		public Object value() {
			return value;
		}
	}

	private final ID id = new ID(java.util.UUID.randomUUID().toString());

	/** @return the identifier of this transaction log */
	public ID getID() {
		return id;
	}

	/** @return the identifier of the context the transaction runs in; none here */
	public String contextID() {
		return null;
	}

	public void addIndexIDs(String id) {
		log.addIndexID(id);
	}

	public ShouldLog shouldLog() {
		return new ShouldLog();
	}

	/**
	 * Starts a part of the transaction (a step of the class); stopActPart ends the part started
	 * last and writes its duration.
	 */
	public synchronized void startPart(Class<?> cls, String part) {
		parts.push(new Object[] { cls.getSimpleName() + "." + part, System.currentTimeMillis() });
	}

	public synchronized void stopActPart() {
		Object[] part = parts.poll();
		if (part != null)
			log.addFine(part[0] + " in " + (System.currentTimeMillis() - (Long) part[1]) + " ms");
	}
}

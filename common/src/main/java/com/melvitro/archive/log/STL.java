package com.melvitro.archive.log;

/**
 * The structured transaction log of a log message: the contents (requests, responses) of the
 * transaction, written with the message.
 */
public class STL {

	private final ArchiveLogMessage log;

	STL(ArchiveLogMessage log) {
		this.log = log;
	}

	public void addRequestContent(Object content) {
		log.addFine("request: " + content);
	}

	public void addResponseContent(Object content) {
		log.addFine("response: " + content);
	}
}

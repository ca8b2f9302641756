package com.melvitro.archive.util;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.net.InetAddress;
import java.util.ArrayList;

import org.dcm4che.net.Association;

/**
 * The log of an association (or of a request without one): a log message per request, all
 * written by log().
 */
public class AssocLog {

	private final String called, calling, peer;
	private final ArrayList<ArchiveLogMessage> logs = new ArrayList<ArchiveLogMessage>();

	public AssocLog(Association a) {
		this(a.getCalledAET(), a.getCallingAET(), String.valueOf(a.getSocket().getInetAddress()));
	}

	public AssocLog(String called, String calling, String peer) {
		this.called = called;
		this.calling = calling;
		this.peer = peer;
	}

	/**
	 * @return a new log message of the request
	 */
	public synchronized ArchiveLogMessage getLoggerFor(Action action, String subject, STLActor actor,
			STLActorInstance actorInstance, InetAddress address) {
		ArchiveLogMessage log = new ArchiveLogMessage(null, null, actor.name(), actorInstance.getName(), action,
				calling + "->" + called + " (" + (address != null ? address : peer) + ") " + subject);
		logs.add(log);
		return log;
	}

	public synchronized void log() {
		for (ArchiveLogMessage log : logs)
			log.log();
		logs.clear();
	}
}

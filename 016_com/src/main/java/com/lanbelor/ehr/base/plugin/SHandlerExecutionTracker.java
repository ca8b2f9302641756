/*
 * Keeps the names of running executions in a list guarded by this object's lock. The session
 * counts as busy while the list is non-empty.
 */
package com.lanbelor.ehr.base.plugin;

import java.util.ArrayList;

/**
 * The handler executions running in a session, named HANDLER_EXEC.
 */
public class SHandlerExecutionTracker {

	private final ArrayList<String> running = new ArrayList<String>();

	public synchronized void start(String method) {
		running.add(method);
	}

	public synchronized void stop(String method) {
		// Removes one occurrence only. If two executions with the same name overlap, the name
		// stays in progress until both have stopped.
		running.remove(method);
	}

	public synchronized boolean isExecutionInProgress() {
		return !running.isEmpty();
	}

	public synchronized boolean isMethodInProgress(String method) {
		return running.contains(method);
	}

	public synchronized String status() {
		return "executions in progress: " + running;
	}
}

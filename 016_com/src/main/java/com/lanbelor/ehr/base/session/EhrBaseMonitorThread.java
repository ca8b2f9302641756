/*
 * Runs a single background daemon thread that wakes on a fixed tick and runs the listeners that
 * are due, one after another. The instance, its listener list and the last-run times are shared
 * between callers and the thread; the due set is picked under the instance lock and run outside
 * it. Callers use getInstance, add listeners, then start, and stop to end it; after stop, the next
 * getInstance builds a fresh instance.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The application's monitor thread: wakes every sleepSec seconds and runs each listener whose
 * desired sleep has passed since its last run, in a transaction of its own (logged when daemon
 * logs are written, or when it failed).
 */
public class EhrBaseMonitorThread implements Runnable {

	private static final Logger logger = Logger.getLogger(EhrBaseMonitorThread.class.getName());

	private static EhrBaseMonitorThread instance = null;

	private final String applName;
	private final int sleepSec;
	private volatile boolean writeDaemonLogs;
	private final ArrayList<EhrBaseMonitorThreadListener> listeners = new ArrayList<EhrBaseMonitorThreadListener>();
	private final HashMap<EhrBaseMonitorThreadListener, Long> lastRun = new HashMap<EhrBaseMonitorThreadListener, Long>();
	private Thread thread = null;

	private EhrBaseMonitorThread(String applName, int sleepSec, boolean writeDaemonLogs) {
		this.applName = applName;
		this.sleepSec = sleepSec;
		this.writeDaemonLogs = writeDaemonLogs;
	}

	/**
	 * The arguments count only on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static synchronized EhrBaseMonitorThread getInstance(String applName, int sleepSec, boolean writeDaemonLogs) {
		if (instance == null)
			instance = new EhrBaseMonitorThread(applName, sleepSec, writeDaemonLogs);
		return instance;
	}

	public static synchronized EhrBaseMonitorThread getNullAbleInstance() {
		return instance;
	}

	public synchronized void start() {
		if (thread != null)
			return;
		thread = new Thread(this, "EhrBaseMonitorThread " + applName);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void addListener(EhrBaseMonitorThreadListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
			// A listener's clock starts when it is added. With a 10 s tick and a 60 s desired
			// sleep, its first run comes on the first tick at least 60 s later.
			lastRun.put(l, System.currentTimeMillis());
		}
	}

	public void setWriteDaemonLogs(boolean writeDaemonLogs) {
		this.writeDaemonLogs = writeDaemonLogs;
	}

	public void stop(ArchiveLogMessage log) {
		Thread t;
		// Clearing thread lets start run again on this instance, and clearing instance lets
		// getInstance create a new one. The interrupt is sent after both locks are released.
		synchronized (EhrBaseMonitorThread.class) {
			synchronized (this) {
				t = thread;
				thread = null;
			}
			if (instance == this)
				instance = null;
		}
		if (t != null)
			t.interrupt();
		log.addInfo("EhrBaseMonitorThread stopped, listeners: " + listeners.size());
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// A tick of 0 or less is raised to one second. An interrupt during the sleep, as
				// sent by stop, ends the thread.
				Thread.sleep(Math.max(1, sleepSec) * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			ArrayList<EhrBaseMonitorThreadListener> due = new ArrayList<EhrBaseMonitorThreadListener>();
			long now = System.currentTimeMillis();
			synchronized (this) {
				for (EhrBaseMonitorThreadListener l : listeners) {
					if (now - lastRun.get(l) >= l.getDesiredSleepInSec() * 1000L) {
						due.add(l);
						lastRun.put(l, now);
					}
				}
			}
			for (EhrBaseMonitorThreadListener l : due) {
				Transaction t = new Transaction(new Action("EHR_MONITOR"), "monitor " + l.getName(), applName);
				boolean failed = false;
				try {
					l.run(t);
				} catch (Throwable e) {
					failed = true;
					t.addError("EhrBaseMonitorThread: " + l.getName() + " failed", e);
				}
				if (failed || writeDaemonLogs)
					t.stop();
				else
					logger.debug("run: " + l.getName() + " done");
			}
		}
	}
}

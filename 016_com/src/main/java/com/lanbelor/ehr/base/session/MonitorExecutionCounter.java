/*
 * Daemon thread that waits until on() sets a positive period, then sleeps that long and logs how
 * many sessions in EhrApplication's session map report a handler execution in progress, with each
 * one's id and tracker status. on() wakes the waiting loop with notifyAll, while off() only takes
 * effect after the current sleep and log. An interrupt or an IllegalArgumentException from the
 * loop ends the thread.
 */
package com.lanbelor.ehr.base.session;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * While switched on, logs every sleepMillis how many sessions have a handler execution in
 * progress, and their executions.
 */
public class MonitorExecutionCounter extends Thread {

	private static final Logger logger = Logger.getLogger(MonitorExecutionCounter.class.getName());

	private volatile int sleepMillis = 0;

	public MonitorExecutionCounter() {
		super("MonitorExecutionCounter");
		setDaemon(true);
	}

	public String getLogPref() {
		return "MonitorExecutionCounter: ";
	}

	public synchronized void on(int sleepMillis) {
		this.sleepMillis = sleepMillis;
		notifyAll();
	}

	public synchronized void off() {
		sleepMillis = 0;
	}

	public void run() {
		try {
			while (!isInterrupted()) {
				int sleep;
				synchronized (this) {
					// A period of zero or less parks the thread here until on(); the period is
					// copied under the lock so the sleep uses one value.
					while (sleepMillis <= 0)
						wait();
					sleep = sleepMillis;
				}
				Thread.sleep(sleep);
				ArrayList<String> busy = new ArrayList<String>();
				EhrApplication app = EhrApplication.getInstance();
				// Holding the map's monitor keeps other code that locks the same map from changing
				// it during the scan.
				synchronized (app.getEhrSessions()) {
					for (EhrSessionBase s : app.getEhrSessions().values()) {
						if (s.getHandlerExecTracker().isExecutionInProgress())
							busy.add(s.getSessionId() + " " + s.getHandlerExecTracker().status());
					}
				}
				logger.info(getLogPref() + busy.size() + " sessions executing " + busy);
			}
		} catch (InterruptedException e) {
		} catch (IllegalArgumentException noApplication) {
			logger.info(getLogPref() + "stopped: " + noApplication.getMessage());
		}
	}
}

/*
 * A monitor-thread listener that picks the timed-out sessions from the application's session map
 * and destroys each one through the application. Its interval is fixed when it is constructed.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.ehr.base.config.EhrApplicationCfg;
import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.ArrayList;

/**
 * Destroys the sessions unused for longer than the session timeout (minutes) of the
 * application's configuration.
 */
public class EhrBaseSessionInvalidationThread implements EhrBaseMonitorThreadListener {

	private final int desiredSleepInSec;

	public EhrBaseSessionInvalidationThread(int desiredSleepInSec) {
		this.desiredSleepInSec = desiredSleepInSec;
	}

	public void run(Transaction t) throws Exception {
		EhrApplication app = EhrApplication.getInstance();
		// The configured value is a number of minutes held as a double. For example, 30 gives
		// 1,800,000 ms and 0.5 gives 30,000 ms; the cast drops any fraction of a millisecond.
		long timeoutMillis = (long) (app.getEhrApplicationCfg().getDoubleValueFor(EhrApplicationCfg.DOUBLE_sessionTimeOut) * 60000);
		long now = System.currentTimeMillis();
		ArrayList<EhrSessionBase> timedOut = new ArrayList<EhrSessionBase>();
		// Candidates are collected under the map's lock and destroyed after the lock is released,
		// so no destroy work runs while it is held.
		synchronized (app.getEhrSessions()) {
			for (EhrSessionBase s : app.getEhrSessions().values()) {
				if (s.isTimedOut(now, timeoutMillis) && !timedOut.contains(s))
					timedOut.add(s);
			}
		}
		for (EhrSessionBase s : timedOut) {
			t.addInfo("EhrBaseSessionInvalidationThread: session " + s.getSessionId() + " timed out -> destroy");
			app.destroyEhrSession(s.getSessionId());
		}
	}

	public String getName() {
		return "EhrBaseSessionInvalidationThread";
	}

	public int getDesiredSleepInSec() {
		return desiredSleepInSec;
	}
}

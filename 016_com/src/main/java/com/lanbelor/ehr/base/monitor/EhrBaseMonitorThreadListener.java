package com.lanbelor.ehr.base.monitor;

import com.melvitro.archive.log.transaction.Transaction;

/**
 * A job of the monitor thread, run every getDesiredSleepInSec seconds.
 */
public interface EhrBaseMonitorThreadListener {

	void run(Transaction t) throws Exception;

	String getName();

	int getDesiredSleepInSec();
}

/*
 * Periodic job for the monitor thread. Each run cleans all data stores with the current time as
 * the filter and with no session or application filter. The sleep interval comes from the
 * application config value dataStoreTimerCleanThreadSec. If reading that value fails, the error is
 * written to the archive log and 30 seconds is used.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler;

import com.lanbelor.ehr.base.config.EhrApplicationCfg;
import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

final class TimerCleanThreadListener implements EhrBaseMonitorThreadListener{
	public void run(Transaction trans) throws Exception {
		DataStoreHandler.checkAllForClean(null, null, System.currentTimeMillis(), getName(), trans);
	}
	
	public String getName() {
		return "TimerCleanThread";
	}
	
	public int getDesiredSleepInSec() {
		try {
			// The configured double is cast to int, which drops the fraction: 45.9 gives 45
			// seconds.
			return (int)EhrApplication.getInstance().getEhrApplicationCfg().getDoubleValueFor(EhrApplicationCfg.DOUBLE_dataStoreTimerCleanThreadSec);
		}catch(Exception e) {
			Action action = new Action("DATA_STORE_timerCleanThread");
			ArchiveLogMessage log = new ArchiveLogMessage(action, "error get dataStoreTimerCleanThreadSec from AppCfg", EhrApplication.getInstance().getApplicationName());
			log.addError("error get dataStoreTimerCleanThreadSec from AppCfg, err:" + e.getMessage(), e);
			log.addError("use 30 sec default .........");
			log.log();
			return 30;
		}
		
	}
}

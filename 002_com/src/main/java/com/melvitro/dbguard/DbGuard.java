/*
 * Runs a daemon thread that, after each wait of sleep seconds, counts for each guard of this host
 * the studies whose study_date lies more than its day count before today, and logs each count.
 * setCfgs must come before startDbGuard, which will not start with no guards. stopDbGuard clears
 * the thread field, which ends the loop, and interrupts the wait.
 */
package com.melvitro.dbguard;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dbguard.config.DbGuardCfg;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.log.base.Action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Guards the database: every sleep seconds, each guard of this host (in its order) counts the
 * studies older than its day count, and reports them (when it creates logs). It neither deletes
 * nor exports them; the guards run simulated.
 */
public class DbGuard {

	private int sleep = 60, amount;
	private boolean overwrite, createLogs;
	private ArrayList<DbGuardCfg> cfgs = new ArrayList<DbGuardCfg>();
	/**
	 * volatile, so the running thread sees the null that stopDbGuard sets and leaves its loop.
	 */
	private volatile Thread thread;

	public void setSleep(int sleep) { this.sleep = sleep; }
	public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }
	public void setCreateLogs(boolean createLogs) { this.createLogs = createLogs; }
	public void setAmount(int amount) { this.amount = amount; }

	/**
	 * Takes the guards of this host (RunHost empty or this host), in their order.
	 */
	public synchronized void setCfgs(ArrayList<DbGuardCfg> all, ArchiveLogMessage log) {
		ArrayList<DbGuardCfg> list = new ArrayList<DbGuardCfg>();
		for (DbGuardCfg cfg : all)
			if (cfg.getRunHost() == null || cfg.getRunHost().length() == 0 || cfg.getRunHost().equalsIgnoreCase(DcmDeviceCfg.getHostname()))
				list.add(cfg);
		// Ascending by ordNr; Collections.sort is stable, so guards with equal ordNr keep their
		// given order.
		Collections.sort(list, Comparator.comparingInt(DbGuardCfg::getOrdNr));
		cfgs = list;
		log.addInfo("DbGuard guards of this host :" + list);
	}

	public synchronized void startDbGuard(final ArchiveLogMessage log) {
		// A second start while one runs, or a start with no guard of this host, only logs and
		// returns.
		if (thread != null || cfgs.isEmpty()) {
			log.addInfo("DbGuard not started, guards :" + cfgs.size());
			return;
		}
		thread = new Thread("DbGuard") {
			public void run() {
				while (thread == this) {
					try {
						// Math.max keeps the wait at one second or more: sleep 0 waits 1000 ms,
						// sleep 60 waits 60000 ms.
						sleep(Math.max(1, sleep) * 1000L);
					} catch (InterruptedException e) {
						return;
					}
					guard();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		log.addInfo("DbGuard started, every " + sleep + " s");
	}

	public synchronized void stopDbGuard(ArchiveLogMessage log) {
		Thread t = thread;
		thread = null;
		if (t != null)
			t.interrupt();
		log.addInfo("DbGuard stopped");
	}

	void guard() {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("DbGuard"), "guard");
		try {
			DtoConnect con = new DtoConnect().create();
			try (PreparedStatement st = con.getConnection().prepareStatement(
					"SELECT count(*) FROM study WHERE study_date < to_char(current_date - ?::int, 'YYYYMMDD')")) {
				for (DbGuardCfg cfg : cfgs) {
					// Guards with no day count are skipped; a day count that is not a number
					// throws and ends the whole pass at the catch.
					if (cfg.getDayCnt() == null || cfg.getDayCnt().length() == 0)
						continue;
					// With dayCnt 30, studies whose YYYYMMDD study_date sorts before the date 30
					// days back are counted.
					st.setInt(1, Integer.parseInt(cfg.getDayCnt()));
					try (ResultSet rs = st.executeQuery()) {
						rs.next();
						log.addInfo("DbGuard " + cfg.getName() + ": " + rs.getLong(1) + " studies older than " + cfg.getDayCnt() + " days");
					}
				}
			} finally {
				// Runs in finally, so the connection is rolled back and closed even when a query
				// fails.
				con.remove();
			}
		} catch (Exception e) {
			log.addError("DbGuard failed", e);
		}
		// Counts and errors reach the log only when createLogs is set.
		if (createLogs)
			log.log();
	}
}

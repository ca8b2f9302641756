/*
 * Runs and supervises forward-queue group workers from one background polling thread, which
 * repeatedly selects the distinct forward groups from the database and starts a ForwardGroup for
 * each group that is not running, not in error back-off and active by configuration. Three static
 * tables share the state: tableRunningGroups maps group names to live workers, errorGroups holds
 * groups waiting for their next retry, and notNotifiedRunninGroups remembers groups that got new
 * work while their worker was busy, so a fresh search starts when that worker ends. start must run
 * first, and notify, refreshGroup and clearErrorStatusAndResearch are ignored until the thread has
 * finished its first startup wait. When a cluster is used, only the coordinator runs the loop, and
 * the inner group service starts or stops it on view changes. Per-group settings come from the
 * code map "FQ_<group>", falling back to "FQ_DEFAULT_CFG" and then to hard-coded defaults.
 */
package com.melvitro.forward.main;

import com.lanbelor.groups.cluster.group.BaseGroupMember;
import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.system.SpiritSysManag;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.log.base.Action;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;

public class ForwardManag  {

	/**
	 * The polling thread; non-null from startInternal until stop clears it, and one of the three
	 * conditions isRunning checks.
	 */
	private static Thread td = null;
	/**
	 * Loop condition of the polling thread; stop clears it, and the loop exits once its current
	 * search or sleep ends.
	 */
	private static boolean running = false;
	/**
	 * Stays true until the first polling thread has slept STARTUP_WAIT; nothing sets it back, so a
	 * restart after stop begins searching without that wait.
	 */
	private static boolean firstStart = true;
	/**
	 * Group name to ForwardGroup; also the lock that keeps the "is it running" decision and the
	 * insert or remove of a worker together.
	 */
	private static Hashtable tableRunningGroups = new Hashtable();
	private static ForwardManag instance = null;
	// if no event at all force an select = sleepTime of search thread
	private static long lastSearchTime = 0;
	/**
	 * Group names (value "") that were notified or found again by a search while their worker ran;
	 * removeFromTableRunningGroups uses membership to decide whether to search again.
	 */
	private static Hashtable notNotifiedRunninGroups = new Hashtable();
	/**
	 * Group name to ErrorGroupInfo; an entry only blocks its group until getNextRetry has passed.
	 */
	private static Hashtable errorGroups = new Hashtable();
	/**
	 * Counts polling iterations so that expired error groups are purged on every 10th one.
	 */
	private static int searchTries = 0;
	/**
	 * Configured seconds converted to milliseconds, e.g. 30 gives 30000; recomputed in
	 * startInternal so a restart picks up a changed value.
	 */
	private static long STARTUP_WAIT = DcmDeviceCfg.getInstance().getForwardManagStartWait() * 1000 ;
	private static Category sysLog = Category.getInstance("spirit.archive.FQManag");

	/**
	 * Per-group counter; removeFromTableRunningGroups removes an entry only when its value is
	 * exactly 1 and otherwise just logs it.
	 */
	public static Hashtable htGroupCnt = new Hashtable();

	/**
	 * Cluster service created once by start; while it is null, startInternal skips the coordinator
	 * check.
	 */
	private BaseGroupMember clusterMember = null;

	/**
	 * Lazily creates the single manager; being static synchronized, concurrent first calls cannot
	 * create two instances.
	 */
	public static synchronized ForwardManag  getInstance() {
		if(instance == null) 
			instance = new ForwardManag();		
		return instance;
	}

	/**
	 * Returns true when the running flag is set, the thread reference is non-null, or any group
	 * worker is still registered, so after stop times out on a stuck group it can still report
	 * true; false only when all three are idle.
	 */
	public synchronized boolean isRunning() {
		sysLog.info("#SpiritFQManag# try to start ForwardManag");
		if (! running && td == null) {
			if ( tableRunningGroups.size() > 0) {
				sysLog.info("#SpiritFQManag# already running (tableRunningGroups.size > 0)");
				return true;
			}
			else
				return false;
		}
		else {
			sysLog.info("#SpiritFQManag# already running (running || td != null || td.isAlive())");
			return true;
		}
	}
	/**
	 * Checks in order: already running, FQActive in the default code map, then builds the cluster
	 * service once, with any construction or init failure rethrown unchecked, before handing over
	 * to startInternal.
	 */
	public synchronized void start(final ArchiveLogMessage log) {
		if(isRunning())
			return; // Already running

		if (! isFQActive() ) {
			log.info("ForwardManag isFQActive from FQ CodeMap returned false - do not start ForwardManager !");
			return;
		}

		if (clusterMember == null) {
			try {
				clusterMember = new FQGroupService();
				if(clusterMember.isClusterUsed()) {
					log.info("ClusteredForwardQueueManager is used - do overwrite UseLocalHostName configuration and set value to FALSE, used clusterCfg :" + clusterMember.getUsedCluterCfg().getName());
					// Turning this off makes selectGroups drop its host-name condition when a
					// cluster is in use.
					DcmDeviceCfg.getInstance().setForwardManagerUseLocalHostName(false);
				}
				clusterMember.init();
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		startInternal(log);
	}
	/**
	 * Refuses to start on a cluster member that is not coordinator, then resets the error and
	 * notified tables and launches the polling thread.
	 */
	private void startInternal(final ArchiveLogMessage log) {
		if(isRunning())
			return; // Already running

		if(this.clusterMember != null && this.clusterMember.isClusterUsed() && !this.clusterMember.getGroup().isCoordinator()) {
			log.addInfo("ClusteredForwardQueueManager is used Do NOT start - I'm not the coordinator of the cluster");
			return;
		}

		STARTUP_WAIT = DcmDeviceCfg.getInstance().getForwardManagStartWait() * 1000 ;
		errorGroups.clear();
		notNotifiedRunninGroups.clear();
		this.running = true;
		// Zero makes the first search bypass the throttle and marks the workers it creates as
		// initial (third ForwardGroup argument).
		lastSearchTime = 0;
		this.td = new Thread() {
			public void run() {
				// Runs only on the first start; notifications arriving during this sleep are
				// ignored because firstStart is still true.
				if(firstStart) {
					try {
						sysLog.info("#SpiritFQManag# wait "+STARTUP_WAIT+" ms for start !!!!!!!!!");
						sleep(STARTUP_WAIT);
					}catch (Exception ex) {ex.printStackTrace(); }
					sysLog.info("#SpiritFQManag# start now !!!!!!!!!");
					firstStart = false;
				}
				while(running) {
					ArchiveLogMessage logMsg = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(), 
							STLActor.ForwardQueue.name(), "ForwardManager", new Action("runFwManager"), "run forward manag .."); 
					// Fallback sleep of 60 s, used when the search throws before returning a
					// value.
					long sleepTime=60000l;	
					try {
						sysLog.info("#SpiritFQManag#  *********************************** NEW MAIN THREAD SEARCH ***********************************");
						// With a null group, the result is either the configured sleep time or
						// what remains of it since the last search, e.g. 60 s configured and 45 s
						// elapsed gives 15000 ms.
						sleepTime = searchAndStartGroups(null,logMsg);
						sysLog.info("#SpiritFQManag# SLEEP :"+sleepTime);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						logMsg.addError("Error search ",ex);
					}
					finally {
						// will perform a repeat with 0 after 2147483647 iterations!!!
						if(searchTries >= Integer.MAX_VALUE)
							searchTries = 0;
						searchTries++;
						// check error groups on every 10th search
						if((searchTries % 10)==0) {
							checkErrorGroups();
						}
						logMsg.log();
					}
					// An interrupt from stop ends this sleep early and is swallowed; the while
					// test then sees running false and exits.
					try {sleep(sleepTime); }catch(Exception ex){}
				}					
			}
		};
		this.td.setPriority(Thread.NORM_PRIORITY);
		this.td.start();

		try {
			// Other nodes are told about the start; a failure is only logged and the manager stays
			// running.
			SpiritSysManag.getInstance().sendFqStartToOther(log);
		}
		catch (Exception ex) {
			log.addError("Error sendFqStartToOther :"+ex.getMessage(), ex);
		} 
		log.addInfo("#SpiritFQManag# started !!!");
	}
	/**
	 * Not synchronized; clears running, interrupts the poller, flags every worker stopped, then
	 * polls every 500 ms until the workers remove themselves. After 121 polls, about 60.5 s, it
	 * logs an error and clears the table anyway.
	 */
	public void stop(final ArchiveLogMessage log) {
		
		log.addInfo("#SpiritFQManag# try to stop ForwardManag tableRunningGroups : "+tableRunningGroups);
		
		this.running = false;

		// interrupt thread if sleeping
		if(td != null)
			td.interrupt();

		// Workers remove themselves concurrently, and Hashtable key iterators are fail-fast, so
		// iteration must hold the table lock.
		synchronized(tableRunningGroups) {
			// stop groupthreads
			Iterator it = tableRunningGroups.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next().toString();
				log.addInfo("#SpiritFQManag# send stop to ForwardGroup >"+key +" / "+((ForwardGroup)tableRunningGroups.get(key)).hashCode());
				((ForwardGroup)tableRunningGroups.get(key)).setStopped(true);
			}
		}

		// wait for stop of all groups
		int cnt=0;
		// size() is read outside the lock; Hashtable methods synchronize on the table on their
		// own.
		while(tableRunningGroups.size()>0) {
			cnt++;
			synchronized(tableRunningGroups) {
				Iterator it = tableRunningGroups.keySet().iterator();
				while(it.hasNext()) {
					String key = it.next().toString();
					log.addInfo("#SpiritFQManag# ForwardGroup not stopped >"+key);
				}
			}
			try {Thread.sleep(500);} catch (Exception ex) {}
			if (cnt > 120) {
				log.addError("Unable to stop ForwardQueueManager , tableRunningGroups :"+tableRunningGroups+" - stopping anyway - maybe we have a zombi thread");
				tableRunningGroups.clear();
				break;
			}
		}

		// Dropped even if the old thread is still inside a search; it exits its loop afterwards
		// because running is false.
		this.td = null;

		tableRunningGroups.clear();

		errorGroups.clear();

		log.addInfo("#SpiritFQManag# all ForwardGroups stopped !!!");
	}
	/**
	 * Stops the group's worker and clears its error state, waits up to about 60 s for it to leave
	 * the table, then notifies the group so a new worker can start.
	 */
	public void refreshGroup(final String group, final ArchiveLogMessage log) {
		if(firstStart || !running) {
			log.info("#SpiritFQManag# refreshGroup - FQ not started ...... ignore refreshGroup of group :"+group);  
			return;
		}

		log.info("#SpiritFQManag# refreshGroup :"+group);

		synchronized(tableRunningGroups) {
			ForwardGroup gr =(ForwardGroup)tableRunningGroups.get(group);
			log.info("#SpiritFQManag# refreshGroup - groupToRefresh :"+gr);
			if(gr != null)
				gr.setStopped(true);
			synchronized(errorGroups) {
				errorGroups.remove(group);
			}
		}

		// wait for stop of the group
		int cnt=0;
		while(tableRunningGroups.get(group) != null) {
			cnt++;
			try {Thread.sleep(500);} catch (Exception ex) {}
			if (cnt > 120) {
				log.error("#SpiritFQManag# Unable to refreshGroup "+group+"  - maybe we have a zombi thread");
				break;
			}
		}

		// Also reached after the timeout; if the old worker is still registered, notify only
		// records the group in notNotifiedRunninGroups.
		notify(group);
	}
	/**
	 * Forgets every error group and resets lastSearchTime so that the full search started here,
	 * and the next poll, are not throttled.
	 */
	public void clearErrorStatusAndResearch() {
		if(firstStart || ! running) {
			sysLog.info("#SpiritFQManag# clearErrorStatusAndResearch -> not started ...... ignore event.....");  
			return;
		}

		synchronized(tableRunningGroups) {
			errorGroups.clear();
			lastSearchTime = 0;
			sysLog.info("#SpiritFQManag# clearErrorStatusAndResearch -> start new SearchThread ......");
			new SearchThread(null);
		}
	}
	
 	/**
 	 * Work-arrived event for one group; it is ignored before start, for error groups (an expired
 	 * entry is removed on the way), and for inactive groups. Otherwise it starts a search if no
 	 * worker runs, or marks the running group for a search after its worker ends.
 	 */
 	public void notify(String groupName) {
		if(firstStart || !running) {
			sysLog.info("#SpiritFQManag# notify -> not started ...... ignore notify of group >"+groupName);  
			return;
		}

		if (isErrorGroup(groupName)) {
			sysLog.info("#SpiritFQManag# notify -> is errorGroup ...... ignore notify of group >"+groupName);  
			return;
		}
		
		try {
			if(! isGroupActive(groupName)) {
				sysLog.info("#SpiritFQManag# notify -> is NO activeGroup ...... ignore notify of group >"+groupName); 
				return;
			}
		} catch(Exception ex) {
			// A code-map lookup failure reaches the caller as an unchecked exception.
			throw new RuntimeException(ex);
		}

		sysLog.info("#SpiritFQManag# .. ForwardManag notify  groupName >"+groupName+".");  

		synchronized(tableRunningGroups) {
			// Checked and acted on under the table lock, so a worker cannot register or leave
			// between the test and the choice.
			if ( ! tableRunningGroups.containsKey(groupName)) {
				new SearchThread(groupName);
			}
			else {
				sysLog.info("#SpiritFQManag# notify -> is a already running put group "+groupName+" to notNotifiedRunninGroups ...., tableRunningGroups :"+tableRunningGroups);
				synchronized(notNotifiedRunninGroups) {
					notNotifiedRunninGroups.put(groupName,"");
				}
			}
		}
	}
	/**
	 * Blocks the group; the ErrorGroupInfo built from the DTO's retry value and the error time
	 * decides through getNextRetry when the block ends. A later call for the same group replaces
	 * the entry.
	 */
	public void addErrorGroups(ForwardDto dto, long lastError) {
		sysLog.info("\n\n#SpiritFQManag# addErrorGroups >"+dto.getForwardGroup()+"\n\n.");  
		synchronized(errorGroups) {
			errorGroups.put(dto.getForwardGroup(),new ErrorGroupInfo(dto.getRetry(),lastError));
		}
	}
	
	/**
	 * Plain membership test with no expiry check, unlike isErrorGroup.
	 */
	public boolean containsErrorGroup(String group) {
		synchronized(errorGroups) {
			return errorGroups.containsKey(group);
		}
	}
	
	/**
	 * Uses errGr when given, else the stored entry; true only while getNextRetry is in the future.
	 * With remNotLongerErrGr an expired entry is removed. Example: next retry 5 s ahead gives
	 * true, next retry equal to now gives false. A null group throws.
	 */
	public boolean isErrorGroup(String group, boolean remNotLongerErrGr, ErrorGroupInfo errGr) {
		if(group == null) {
			throw new IllegalArgumentException("ForwardGroup from DB is null");
		}
		synchronized(errorGroups) {
			
			ErrorGroupInfo errGrInfo = errGr;
			if(errGr == null)
				errGrInfo = (ErrorGroupInfo)errorGroups.get(group);			
			
			if(errGrInfo == null)			
				return false;
			long actTime = System.currentTimeMillis();
			if(errGrInfo.getNextRetry() <= actTime) {
				sysLog.info("#SpiritFQManag#  isErrorGroup (FALSE) '"+group+"' IS NOT longer an error group !! NO ERROR GROUP !! , retry: "+errGrInfo.getActRetry()+", errAgo :"+(actTime - errGrInfo.getLastError())/1000+".sec , nextTry :"+(errGrInfo.getNextRetry() - actTime)/1000+".sec");  
				if(remNotLongerErrGr)
					errorGroups.remove(group);
				return false;
			}
			sysLog.info("#SpiritFQManag#  isErrorGroup (TRUE) '"+group+"' IS an error group !! ERROR GROUP FOUND !! , retry: "+errGrInfo.getActRetry()+", errAgo :"+(actTime - errGrInfo.getLastError())/1000+".sec , nextTry :"+(errGrInfo.getNextRetry() - actTime)/1000+".sec");  
			return true;
		}
	}
	
	public static Category getSysLog() {
		return sysLog;
	}
	public static void setSysLog(Category sysLog) {
		ForwardManag.sysLog = sysLog;
	}
	/**
	 * Shorthand that also removes an expired entry.
	 */
	private boolean isErrorGroup(String group) {
		return isErrorGroup(group,true,null);
	}
	/**
	 * Collects expired names first and removes them after iterating, because removing during the
	 * keySet iteration would throw; false is passed so isErrorGroup does not remove inside the
	 * loop.
	 */
	private void checkErrorGroups() {
		synchronized(errorGroups) {
			sysLog.info("#SpiritFQManag#  checkErrorGroups, errorGroups: "+errorGroups);  
			Iterator it= errorGroups.keySet().iterator();
			long actTime = System.currentTimeMillis();
			ArrayList listRem = new ArrayList();
			while(it.hasNext()) {
				String gr = (String)it.next();
				if(!isErrorGroup(gr, false, null)) {
					listRem.add(gr);
				}
			}
			for(int i=0;i<listRem.size();i++) {
				errorGroups.remove((String)listRem.get(i));
			}
		}
	}
	/**
	 * Synchronized on the manager, so polls and search threads run one at a time. A named group
	 * only bypasses the throttle or returns -1 early; the select and start loop still covers every
	 * listed group.
	 */
	private synchronized long searchAndStartGroups(final String interuptedGroup,ArchiveLogMessage logMsg) {
		if(!this.running) // unexpected stop while sleeping
			return DcmDeviceCfg.getInstance().getForwardManagerSleepTime() * 1000;

		TransactionTimer timer = new TransactionTimer("[ SpiritFQManag ] searchAndStartGroups");
		
		boolean logOnExit = false;
		
		try{
			// A null log comes from SearchThread; the method then builds its own message and logs
			// it in finally, while the poller logs the one it passes.
			if (logMsg == null) {
				logOnExit = true;
				logMsg = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(), 
						STLActor.ForwardQueue.name(), "ForwardManager", new Action("runFwManager"), "run forward manag .."); 
			}

			synchronized(tableRunningGroups) {
				if (interuptedGroup != null) {
					if (tableRunningGroups.containsKey(interuptedGroup)) {
						sysLog.info("#SpiritFQManag#  search -> interuptedGroup is a already running group .. no select for :"+interuptedGroup+", tableRunningGroups :"+tableRunningGroups);
						return -1;
					}
					else if (isErrorGroup(interuptedGroup)) {
						sysLog.info("#SpiritFQManag#  search -> interuptedGroup is a ERROR group .. no select for :"+interuptedGroup+", tableRunningGroups :"+tableRunningGroups);
						return -1;
					}
				}

			}
			if (interuptedGroup == null) {
				long actTime = System.currentTimeMillis();
				// Throttle for full searches: within the configured interval since the last
				// completed search, no select is done and the remaining milliseconds are returned.
				if ((actTime - lastSearchTime) < (DcmDeviceCfg.getInstance().getForwardManagerSleepTime()*1000)) {
					sysLog.info("#SpiritFQManag# search -> no search wait longer .... last search :"+(actTime - lastSearchTime));
					return (DcmDeviceCfg.getInstance().getForwardManagerSleepTime()*1000) - (actTime - lastSearchTime);
				}
			}

			// Old notifications are dropped before the select; the loop below puts back every
			// listed group that is still running.
			synchronized(notNotifiedRunninGroups) {
				notNotifiedRunninGroups.clear();
			}
			ArrayList listGroups = null;

			int retryCnt = ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt();

			TransactionTimer t = timer.addChild("[ SpiritFQManag ] selectGroups");
			listGroups = selectGroups(retryCnt, logMsg);
			t.stopTimer();
			// Returning here skips updating lastSearchTime, so the next full search is not
			// throttled.
			if (listGroups == null) {
				return DcmDeviceCfg.getInstance().getForwardManagerSleepTime()*1000;
			}

			
			t = timer.addChild("[ SpiritFQManag ] startGroups -> grCnt :"+listGroups.size());

			synchronized(tableRunningGroups) {
				for (int i = 0; i< listGroups.size();i++) {
					String group = ((ForwardDto)listGroups.get(i)).getForwardGroup();

					if(isErrorGroup(group)) {
						sysLog.info("#SpiritFQManag# search -> is an E R R O R group '"+group+"' do not start group ... continue");
						continue;
					}
					if(!isGroupActive(group)) {
						sysLog.info("#SpiritFQManag# search -> is an INACTIVE group '"+group+"' do not start group ... continue");
						continue;
					}
					ForwardGroup fg = (ForwardGroup)tableRunningGroups.get(group);
					if (fg == null) {
						sysLog.info("#SpiritFQManag# search -> is a NEW ACTIVE group '"+group+"', start new GroupThread - tableRunningGroups :"+tableRunningGroups);
						// A new worker starts; the flag is true only in a search right after
						// startInternal or clearErrorStatusAndResearch reset lastSearchTime.
						tableRunningGroups.put(group, new ForwardGroup(group,retryCnt,(lastSearchTime == 0)));
					}
					else {
						// The configured value is compared directly with elapsed milliseconds; -1
						// or 0 disables the check. Example: 600000 and a last order start 700 s
						// ago kills the worker.
						long maxOrderActiveTimeMillis = getGroupOrderMaxActiveTimeMillis(group) ;
						sysLog.info("#SpiritFQManag# search -> is an ALREADY RUNNING group '"+group+"' - tableRunningGroups :"+tableRunningGroups+", maxOrderActiveTimeMillis :"+maxOrderActiveTimeMillis);
						boolean addToNotified = true;
						if (fg.orderGroup() != null) {
							long lastOrderStart = fg.orderGroup().lastOrderStart();
							long ago = System.currentTimeMillis() - lastOrderStart;
							sysLog.info("#SpiritFQManag# search -> is an ALREADY RUNNING group '"+group+"' - lastOrderStart :"+(new Date(lastOrderStart))+" - "+(ago/1000)+".sec ago");
							if ((maxOrderActiveTimeMillis >0l) && (ago > maxOrderActiveTimeMillis)) {
								logMsg.warn("#SpiritFQManag# search -> is an ALREADY RUNNING group '"+group+"' - lastOrderStart :"+(new Date(lastOrderStart))+" - "+(ago/1000)+".sec ago - configured maxOrderActiveTimeMillis is :"+maxOrderActiveTimeMillis+", kill group '"+group+"' thread now");
								// Stops the order group, interrupts the worker, and removes it
								// here so the next search can start a replacement; each step's
								// failure is only logged.
								fg.orderGroup().stopForwardGroup();
								try {
									fg.interrupt();
								}
								catch (Exception e) {
									logMsg.addWarn("Error while interrupting thread group :"+e.getMessage());
								}
								try {
									// Re-enters the tableRunningGroups lock this thread already
									// holds, which Java monitors allow.
									removeFromTableRunningGroups(fg);
								}
								catch (Exception ex) {
									logMsg.addWarn("Error while interrupting thread group :"+ex.getMessage(), ex);
								}
							}
						}
						else {
							logMsg.warn("orderGroup of ForwardGroup :"+group+", is null");
						}
						if(addToNotified) {
							// solves inconsistency - group was in real running but because select before we believe he is finished and he is no longer in  notNotifiedRunninGroups
							synchronized(notNotifiedRunninGroups) {
								notNotifiedRunninGroups.put(group,"");
							}
						}
					}
				}
				
				if (listGroups.size() == 0) {
					sysLog.info("#SpiritFQManag# search -> NO GROUPS FOUND !!");
				}
			}			
			t.stopTimer();
			// Set only after a full pass; when an exception is caught, the previous time stays in
			// place.
			lastSearchTime = System.currentTimeMillis();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			logMsg.addError("Error ForwardManag search ",ex);
		}
		finally {
			timer.stopTimer();
			sysLog.info(timer.toString(false));
			if (logOnExit) {
				if (logMsg != null)
					logMsg.log();
			}
		}
		// Reached after a completed pass and after a caught exception; in both cases the poller
		// sleeps the full configured time.
		return DcmDeviceCfg.getInstance().getForwardManagerSleepTime()*1000;
	}
	
	/**
	 * Creating an instance starts a detached thread that runs one search, for a named group or,
	 * with null, a throttled full search; the object itself is not kept.
	 */
	class SearchThread  {
		public SearchThread( String group) {
			try {
				final String groupSer = group;
				Thread td = new Thread () {
					public void run() {
						sysLog.info("#SpiritFQManag# ForwardManag start new SearchThread (notify or reSearch)....");  
						searchAndStartGroups(groupSer,null);
					}
				};
				td.start();			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Queries ForwardDto rows distinct and ordered by the group field (9), with field 25 equal to
	 * 1, and adds field 19 equal to the local host name when that option is on.
	 */
	private synchronized ArrayList selectGroups(int retryCnt, ArchiveLogMessage logMsg) throws Exception { 
		sysLog.info("#SpiritFQManag#  .............................. start selectGroups ..............................");
		long stop = System.currentTimeMillis();
		ArrayList list = null;
		DtoConnect connect = new DtoConnect();
		try {
			ForwardDtoHandle handle = new ForwardDtoHandle();

			Filter f = new Filter();
			FilterElement fe = f.createFetchResultAndRelation(handle);
			// distinct groups
			fe.setDistinctField(9);
			fe.createOrderBy(9,true);

			FilterValue fv = new FilterValue(25,"=",new Integer(1));
			FilterGroup fg = fe.createORFilterGroup(fv);
			
			// group also for local hostname
			if(DcmDeviceCfg.getInstance().isForwardManagerUseLocalHostName()) {
				FilterValue ffv = new FilterValue(19,"=",java.net.InetAddress.getLocalHost().getHostName());
				fg.setANDValue(ffv);
			}
			
			connect.create(1);
			list = new DtoSqlFetcher(connect, f).all();
			sysLog.info("#SpiritFQManag#.selectGroups in :"+(System.currentTimeMillis()-stop)+".ms");
		}
		finally {
			// The connection is released in every case; a release failure is only logged, so the
			// list is still returned, while select errors reach searchAndStartGroups' catch.
			try {connect.remove();} catch (Exception ex2) {ex2.printStackTrace();logMsg.addError("ForwardManag DtoConnect remove error : ",ex2);}
		}
		return list;
	}
	/**
	 * Joins the FQ and backend default cluster groups as service "ARCHIVE/FQ", and its constructor
	 * announces the service start; only view changes act, the other callbacks just log.
	 */
	class FQGroupService extends BaseServiceMember {
		private final Logger l = Logger.getLogger(FQGroupService.class.getName());

		public FQGroupService() throws Exception  {
			super(new String[] {GroupCfgUtil.DefaultGroupCfg_FQ,GroupCfgUtil.DefaultGroupCfg_Backend},"ARCHIVE/FQ","FQManager");

			super.serviceStart();
		}

		/**
		 * Gaining coordinator calls startInternal, which skips start's FQActive check; losing it
		 * while running calls stop. Each case logs its own message in finally.
		 */
		public void groupViewChanged(Group group) {
			if(group.isCoordinator() && !ForwardManag.this.isRunning()) {
				// COOR
				ArchiveLogMessage l = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(), 
						STLActor.ForwardQueue.name(), "FQCoordinator", new Action("FqMaster.START_FWQueue"), "I'm the new coordinator of the cluster START ForwardQueueManager on host :"+DcmDeviceCfg.getHostname());
				try {
					ForwardManag.this.startInternal(l);
				}finally {
					l.log();
				}
			}
			else if(!group.isCoordinator() && ForwardManag.this.isRunning()) {
				//SLAVE
				ArchiveLogMessage l = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(), 
						STLActor.ForwardQueue.name(), "FQSlave", new Action("FqSlave.STOP_FWQueue"), "I'm NOT the coordinator of the cluster STOP ForwardQueueManager on host :"+DcmDeviceCfg.getHostname());
				try {
					ForwardManag.this.stop(l);
				}finally {
					l.log();
				}
			}
		}
		public void newMemeber(Group group, org.jgroups.Address phAddress) {
			l.info("received newMemeber: for group= "+group.getGroupName()+" with addr= "+phAddress);
		}
		public void lostMemeber(Group group, org.jgroups.Address address,
				PhysicalAddress phAddress) {
			l.info("received lostMemeber: for group= "+group.getGroupName()+" with addr= "+address+" and phAdrr= "+phAddress);
		}

		public void coordinatorChange(Group group, Address oldCoordinatorPh,
				Address newCoordinatorPh) {
			l.info("received coordinatorChange: for group= "+group.getGroupName()+" oldCoordinator= "+oldCoordinatorPh+" newCoordinator= "+newCoordinatorPh);
		}
		public void serviceNotification(Group group, Address addr,
				PhysicalAddress phAddr, String serviceType,
				String serviceInstance, MessageHeader header, Message msg) {
		}
		public void serviceStart(Group group, Address addr, String serviceType,
				String serviceInstance, MessageHeader header, Message msg) {
			l.info("received serviceStart for service serviceType :"+serviceType+", serviceInstance :"+serviceInstance+", from member :"+addr);
		}
		public void serviceStop(Group group, Address addr,PhysicalAddress phAddr, 
				String serviceType, String serviceInstance, MessageHeader header, Message msg) {
			l.info("received serviceStop for service serviceType :"+serviceType+", serviceInstance :"+serviceInstance+", from member :"+addr);
		}
	}
	/**
	 * Called by a finishing worker and by the kill path in searchAndStartGroups; it removes the
	 * entry only if the table holds this very instance. It shuts down the worker's executors, logs
	 * throughput, checks htGroupCnt, and starts a new search when the group was notified during
	 * the run.
	 */
	public synchronized void removeFromTableRunningGroups(ForwardGroup group) throws Exception {
		synchronized(tableRunningGroups) {
			group.getLog().addInfo("#SpiritFQManag#  ################################## Group END ###################################");

			ForwardGroup forGR = (ForwardGroup)tableRunningGroups.get(group.getGroup());

			if (forGR == null) {
				group.getLog().warn("#SpiritFQManag# removeFromTableRunningGroups gr == null ?? "+group.getGroup());
				return;
			}
			// The entry must be this very instance. A different one means a newer
			// ForwardGroup with the same name is in the table, and it is left in place.
			if (!group.equals(forGR))
				throw new Exception("#SpiritFQManag# removeFromTableRunningGroups gr for remove != removedGroup :"+group.getGroup());
			tableRunningGroups.remove(group.getGroup());

			if(forGR.getExecuters() != null) {
				group.getLog().addInfo("#SpiritFQManag - shutdownNow executer ThreadGroup");
				forGR.getExecuters().shutdownNow();
			}

			long doneIn = System.currentTimeMillis() - forGR.getStart();
			// Example: 300 orders in 60000 ms give 5 msg/sec and 300 msg/min; a zero duration
			// yields Infinity or NaN in the log, not an exception.
			double msgInSec = ((double)group.getAllOrdCnt() / (doneIn / 1000.0));
			group.getLog().addInfo("#SpiritFQManag# removeFromTableRunningGroups, GR: "+group.getGroup()+", packageNr"+group.getPackageNr()+", OrdCntDone :"+group.getAllOrdCnt()+", in :"+doneIn+
					", throughput -> msg/sec: "+(float)msgInSec+", msg/min: "+(float)(msgInSec * 60d) +
					", tableRunningGroups >" + tableRunningGroups);
			synchronized(htGroupCnt) {
				Integer integ = (Integer)htGroupCnt.get(group.getGroup());
				if(integ == null || integ.intValue() != 1) {
					group.getLog().addInfo("#SpiritFQManag-GrCntCheck# removeFromTableRunningGroups NOT OK :"+group.getGroup()+" count != 1 .... we are NOT happy -- cnt >"+integ);					
				}
				else {
					group.getLog().addInfo("#SpiritFQManag-GrCntCheck# removeFromTableRunningGroups OK :"+group.getGroup()+" count == 1 .... we are happy :) ");
					htGroupCnt.remove(group.getGroup());
				}
			}
				
			synchronized(notNotifiedRunninGroups) {
				
				boolean isNotifiedGroup = notNotifiedRunninGroups.containsKey(group.getGroup());
				// This call also removes the group's error entry if its retry time has passed.
				boolean isError = isErrorGroup(group.getGroup());
				// stop and refreshGroup mark workers stopped, so neither triggers a search here;
				// refreshGroup calls notify itself instead.
				boolean shouldResearch = (isNotifiedGroup && !group.isStopped() && !isError);
				
				group.getLog().addInfo("#SpiritFQManag# removeFromTableRunningGroups should research :"+group.getGroup()+":"+shouldResearch+", notified :"+isNotifiedGroup+", stopped :"+group.isStopped()+", error :"+isError);
				
				if (shouldResearch)
					 new SearchThread(group.getGroup());
			}

		}
	}

	/**
	 * Group map, then default map, then "ERROR_BLOCKING"; the same fallback value is used when the
	 * map lacks the key.
	 */
	public String defaultErrorBehavior(String groupName) throws Exception {
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_" + groupName);

		if (cm == null) {
			cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			if (cm == null) {
				return "ERROR_BLOCKING";
			}
		}
		return cm.getCIValue("defaultErrorBehavior", "ERROR_BLOCKING");
	}
	
	/**
	 * A group counts as active unless its map, or the default map, says otherwise.
	 */
	public boolean isGroupActive(String groupName) throws Exception {
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_" + groupName);

		if (cm == null) {
			cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			if (cm == null) {
				return true;
			}
		}
		return cm.getCIValueBool("active", true);
	}

	/**
	 * Returns -1, meaning no limit, when neither map exists or the key is missing.
	 */
	public long getGroupOrderMaxActiveTimeMillis(String groupName) throws Exception {
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_" + groupName);

		if (cm == null) {
			cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			if (cm == null) {
				return -1;
			}
		}
		long time = cm.getCIValueInt("orderMaxActiveTime", -1);
		if (time == -1)
			return -1;
		return time;
	}

	/**
	 * Defaults to 1 when neither map exists or the key is missing.
	 */
	public int groupThreadCount(String groupName) throws Exception {
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_" + groupName);

		if (cm == null) {
			cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			if (cm == null) {
				return 1;
			}
		}
		return cm.getCIValueInt("threadCount", 1);
	}
	
	/**
	 * Defaults to false when neither map exists or the key is missing.
	 */
	public boolean isGroupPersistFinshedOrders(String groupName) throws Exception {
		CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_" + groupName);

		if (cm == null) {
			cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			if (cm == null) {
				return false;
			}
		}
		return cm.getCIValueBool("persistFinished", false);
	}

	/**
	 * Reads only the default map; with no map the queue counts as active, and lookup errors are
	 * rethrown unchecked.
	 */
	public boolean isFQActive() {
		try {
			CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			if(cm == null) 
				return true;
			
			return cm.getCIValueBool("FQActive", true);
						
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Defaults to false; lookup errors are rethrown unchecked.
	 */
	public boolean useNotifier(String groupName) {
		try {
			CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_"+groupName);
			if (cm == null) {
				cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
				if (cm == null) {
					return false;
				}
			}
			return cm.getCIValueBool("useNotifier", false);			
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Replaces each "|*|" with a dot; the pipe and star are escaped because both are regex
	 * metacharacters.
	 */
	public static void main(String[] args) {
		System.out.println("20131112_143405_013.data;2284807;2139|*|Content|*|SOAP|*|SoapResponse".replaceAll("\\|\\*\\|","."));
	}
}

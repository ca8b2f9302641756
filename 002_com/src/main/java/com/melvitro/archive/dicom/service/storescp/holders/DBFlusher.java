/*
 * Periodically writes buffered DTO holders (patient hierarchies and forward DTOs) to the database
 * through StoreDBManag, and runs as one shared instance. A background flush thread wakes whenever
 * its lock wait times out and calls flushToDBWrapper. Without a cluster, that method flushes
 * locally. In a cluster, the coordinator flushes while holding the cluster service monitor, and
 * every other member asks the coordinator to call it back so that the coordinator serializes the
 * flushes. A second watchdog thread restarts the flush thread when it is missing or dead, and
 * sessions that fail are saved as .StoreDBErr files and replayed at the start of every later
 * flush. Callers must call start before acceptInput returns true for ordinary input.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.groups.util.GroupUtil;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.data.DBFlusherListener;
import com.melvitro.data.db.StoreDBManag;
import com.melvitro.data.db.StoreDBManagException;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.log.base.Action;
import com.melvitro.notification.archive.store.ArchiveListeners;
import com.melvitro.util.LockObject;
import com.melvitro.util.flreadwrite.FLCache;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.util.RspList;

public class DBFlusher {

	private final Logger logger = Logger.getLogger( DBFlusher.class.getName() );
	
	/**
	 * Does the actual database writes; start gives up early if this is null.
	 */
	private StoreDBManag storeDBManag                   = null;
	
	private MessageAction flushToDBFromCoordinator      = null;
	private MessageAction flushToDBFromMember           = null;

	/**
	 * Created and started lazily by getClusterService; both message actions are bound to its
	 * handler.
	 */
	private BaseServiceMember clusterService            = null;
	
	/**
	 * Created eagerly when the class loads, so a constructor failure surfaces as a
	 * RuntimeException at that point.
	 */
	private static DBFlusher instance                   = new DBFlusher();

	/**
	 * Builds the DB manager, starts the cluster service and registers the two flush message
	 * actions; any checked failure is wrapped in a RuntimeException.
	 */
	public DBFlusher () {
		try {
			storeDBManag = new StoreDBManag();
			clusterService = getClusterService();
			
			// this is sent by the coordinator and processed on the requesting member
			this.flushToDBFromCoordinator = new MessageAction( clusterService.getGroupServiceHandler(), "flushToDBFromCoordinator", 0, new MessageCallBack(){
				// The message value carries the initFlush flag sent by the requesting member; the
				// flush runs on this member's own StoreDBManag before the success reply goes back.
				public MessageRsp receiveMsg( Group g, MessageHeader mh, Message rawMsg ) throws Exception {
					clusterFlush( (Boolean) mh.getValue(), rawMsg.getSrc() + "" );
					return new MessageRsp( new MessageHeader( mh.getAction() ), mh.getAction().getActionStr() + " - SUCCESS on member :" + rawMsg.getDest() );
				}

				// Turns a receive failure into an error reply built from the failed message's
				// action header.
				public MessageRsp errorReceiveMsg( Group g, Message rawMsg, Throwable t ) throws Exception {
					return GroupUtil.errorRsp( GroupUtil.headerFromMsg( rawMsg ).getAction(), t );
				}

				public RspList errorSendMsg( Vector<Address> dest, Group g, SMessage mh ) throws Exception {
					return null;
				}			
			}  );
			
			// this is send from member to coordinator, coordinator synchronized call flushToDBFromCoordinator on the member and waits for response
			this.flushToDBFromMember = new MessageAction( clusterService.getGroupServiceHandler(), "flushToDBFromMember", 0, new MessageCallBack(){
				// The coordinator holds the clusterService monitor while waiting up to 120000 ms
				// for the member's flush. The coordinator's own flush in flushToDBWrapper takes
				// the same monitor, so at most one member flushes at a time.
				public MessageRsp receiveMsg( Group g, MessageHeader mh, Message rawMsg ) throws Exception {
					logger.info("receiveMsg flushToDBFromMember - I'm the coordinator - loopBack synchronized to member :" + rawMsg.getSrc() + " - timeout :120000ms");
					synchronized( clusterService ) {
						// the calling member waits until the flush processing is completed (or a timeout is thrown)
						clusterService.processMessage( GroupUtil.addressInVec( rawMsg.getSrc() ), flushToDBFromCoordinator, mh.getValue(), null, 120000 );
					}
					return new MessageRsp( new MessageHeader( mh.getAction() ), mh.getAction().getActionStr() + " - SUCCESS on coordinator :" + rawMsg.getDest() );
				}

				public MessageRsp errorReceiveMsg( Group g, Message rawMsg, Throwable t ) throws Exception {
					return GroupUtil.errorRsp( GroupUtil.headerFromMsg( rawMsg ).getAction(), t );
				}

				public RspList errorSendMsg( Vector<Address> dest, Group g, SMessage mh ) throws Exception {
					return null;
				}			
			}  );
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Loop flags and threads below are read by the two worker threads and set by start/stop.
	 */
	private Thread dbFlushThread;
	private Thread dbFlushContThread;
	private boolean isStarted     = false;
	private boolean isContStarted = false;
	/**
	 * Starts non-null, so acceptInput refuses ordinary input until the first flushToDB call
	 * completes both of its phases without error and clears it.
	 */
	private Exception hasError    = new Exception( "iniFlusher" );
	/**
	 * The flush thread waits on this lock. Its loop flushes only when the wait ended by timing out
	 * (isAutoReleased); an explicit releaseLock from flush() wakes it without a second flush,
	 * because flush() does the work on the caller's thread.
	 */
	private LockObject lock       = new LockObject( "DBFlusher Lock" );
	private LockObject lockCont   = new LockObject( "DBFlusher LockCont" );

	
	public static DBFlusher instance() {
		return instance;
	}

	/**
	 * Runs on a member when the coordinator calls it back; log.log sits in finally so the entry is
	 * written even if the flush throws.
	 */
	private void clusterFlush( boolean initFlush, String src ) {
		ArchiveLogMessage log = new ArchiveLogMessage( new Action( "ClusterFlushToDB" ), "flushToDBFromCoordinator" );
		log.fine( "received 'flushToDBFromCoordinator' " + src + " - call local flushToDB" );
		
		// local flush, triggered by the coordinator
		try {
			flushToDB( log, initFlush );
			log.fine("finished 'flushToDBFromCoordinator'");
		} finally {
			log.log();	
		}
	}
	
	
	/**
	 * this is to check that the dbFlushThread is alive
	 *
	 */
	private void startCont( ArchiveLogMessage log ) {
		// Creates the watchdog only when none is alive. When one is, it only raises the flag
		// again, which keeps a still-running loop going.
		log.addInfo( "try to start DBFlusherCont ..." );
		if ( dbFlushContThread != null && dbFlushContThread.isAlive() ) {
			isContStarted = true;
			log.addInfo( "DBFlusherCont. already started ... ");
		} else {
			isContStarted = true;
			dbFlushContThread = new Thread() {
				public void run() {
					while ( isContStarted ) {
						try {
							// The sleep time is re-read every cycle, so a configuration change
							// takes effect on the next wait.
							lockCont.setWaitTime( DcmDeviceCfg.getInstance().getDbFlushThreadSleepTime() );
							lockCont.lockAndWait();
							if ( lockCont.isAutoReleased() ) {
								if ( dbFlushThread == null ) {
									System.out.println( "dbFlushThread == null try to restart !!!" );
									ArchiveLogMessage log = new ArchiveLogMessage( new Action( "ARCHIVE_DB_FLUSHER Contr." ), "restart DBFlusher" );
									log.addWarn( "dbFlushThread == null... try to restart .." );
									// Restarts with initStart false, so a revived thread skips the
									// initial flush and the file-location cache correction.
									DBFlusher.instance().start( log, false );
									log.log();
								} else if ( !dbFlushThread.isAlive() ) {
									System.out.println( "!dbFlushThread.isAlive() to restart !!!" );
									ArchiveLogMessage log = new ArchiveLogMessage( new Action( "ARCHIVE_DB_FLUSHER Contr." ), "restart DBFlusher" );
									log.addWarn( "dbFlushThread.isAlive() == false... try to restart .." );
									DBFlusher.instance().start( log, false );
									log.log();
								}
							} else {
								System.out.println( "dbFlushContThread NOT isAutoReleased -> stop ..." );
							}
						} catch (Exception e) {
							ArchiveLogMessage log = new ArchiveLogMessage( new Action( "ARCHIVE_DB_FLUSHER Contr." ), "DBFlusherContr run error " );
							log.addError( "DBFlusherContr run error: ", e );
							log.log();
						}
					}
				}
			};
			dbFlushContThread.start();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * return true if the instance is ready for Dto input
	 */
	public boolean acceptInput(String ident) {
		// Idents starting with these two prefixes are accepted even when the flusher is stopped or
		// in error, e.g. "InternalOrder-7" returns true before start has run.
		if ( ident != null && ( ident.startsWith( "SpiritCStoreResend" ) || ident.startsWith( "InternalOrder" ) ) ) {
			return true;
		} else {
			return ( isStarted && hasError == null );
		}
	}
	
	/**
	 * if acceptInput() == false, the reason string can be obtained
	 */
	public String notAcceptInputReason() {
		// Checks run in the same order as acceptInput; the last string means input would be
		// accepted.
		if ( !isStarted ) {
			return "notStarted";
		} else if ( hasError != null ){
			return "hasError: " + hasError.getClass().getName() + ":" + hasError.getMessage();
		} else {
			return "DBFlusherAcceptInput!";
		}
	}
	
	/**
	 * On first use creates a member of the two default group configurations under service type
	 * "ARCHIVE/DBFlush", instance "DbFlusher", and starts it; its group callbacks only log.
	 */
	public BaseServiceMember getClusterService() throws Exception {
		if ( clusterService == null ) {
			clusterService = new BaseServiceMember( new String[] { GroupCfgUtil.DefaultGroupCfg_FQ, GroupCfgUtil.DefaultGroupCfg_Backend }, "ARCHIVE/DBFlush", "DbFlusher" ) {
				public void groupViewChanged(Group group) {
					logger.info( "received groupViewChanged: for group= " + group.getGroupName() );
				}

				public void newMemeber(Group group, Address member) {
					logger.info( "received newMemeber: for group= " + group.getGroupName() + " with addr= " + member);
				}

				public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
					logger.info( "received lostMemeber: for group= " + group.getGroupName() + " with addr= " + addr + " and phAdrr= " + phAddr);
				}

				public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
					logger.info( "received coordinatorChange: for group= " + group.getGroupName() + " oldCoordinator= " + oldCoordinator + " newCoordinator= " + newCoordinator);
				}

				public void serviceStart(Group theGroup, Address fromMember, String clientServiceType, String clientInstance, MessageHeader msgHeader, Message rawMsg) {
					logger.info( "received serviceStart for service serviceType :" + clientServiceType + ", serviceInstance :" + clientInstance + ", from member :" + fromMember );
				}

				public void serviceStop(Group theGroup, Address fromMember, PhysicalAddress physicalAddress, String clientServiceType, String clientInstance, MessageHeader msgHeader, Message rawMsg) {
					logger.info( "received serviceStop for service serviceType :" + clientServiceType + ", serviceInstance :" + clientInstance + ", from member :" + fromMember );
				}
				
				public void serviceNotification(Group theGroup, Address fromMember, PhysicalAddress physicalAddress, String clientServiceType, String clientInstance, MessageHeader msgHeader, Message rawMsg) throws Exception {
					logger.info( "received serviceNotification from :" + fromMember + "/" + physicalAddress );
				}
			};
			clusterService.serviceStart();
			logger.info( "clusterService serviceStart done finished" );
		}
		
		return clusterService;
	}
	
	
	
	/**
	 * Public entry point; initStart true makes the new thread run one initial flush, including
	 * cache correction, before it enters its loop.
	 */
	public synchronized void start( ArchiveLogMessage log ) throws Exception {
		start( log, true );
	}
	
	private synchronized void start( ArchiveLogMessage log, final boolean initStart ) throws Exception {
		try {
			log.addInfo( "DBFlusher try to start DBFlusher ..." );
			// Returning here still starts the watchdog through the finally block, which will then
			// keep calling start.
			if ( storeDBManag == null ) {
				log.addError( "storeDBManag == NULL unable to start DBFlusher ..." );
				return;
			}
			getClusterService();
			
			// Merge and overwrite-with-null settings are copied from the device configuration on
			// every start, including watchdog restarts.
			storeDBManag.setUpdatePatient( DcmDeviceCfg.getInstance().isMergePatient() );
			storeDBManag.setOverwriteWithNullValue( DcmDeviceCfg.getInstance().isStoreDBManagOverwriteWithNullValues() );
			
			// A live thread is reused and only the flag is raised, so repeated start calls never
			// run two flush loops.
			if ( dbFlushThread != null && dbFlushThread.isAlive() ) {
				isStarted = true;
				log.addInfo( "DBFlusher already started ... " );
			} else {
				isStarted = true;
				log.addInfo( "DBFlusher start ... init flushToDB ... " );
				dbFlushThread = new Thread() {
					public void run() {
						if ( initStart ) {
							ArchiveLogMessage logStart = new ArchiveLogMessage( Action.ARCHIVE_DB_FLUSHER, "init " );
							try {
								flushToDBWrapper( logStart, true );
							} finally {
								logStart.log();
							}
						}
						ArchiveLogMessage logLoop = null;
						// Exits after the current cycle once stop clears isStarted.
						while ( isStarted ) {
							try {
								logLoop = null;
								lock.setWaitTime( DcmDeviceCfg.getInstance().getDbFlushThreadSleepTime() );
								lock.lockAndWait();
								if ( lock.isAutoReleased() ) {
									logLoop = new ArchiveLogMessage( Action.ARCHIVE_DB_FLUSHER, "run" );
									flushToDBWrapper( logLoop, false );
								}
							} catch ( Exception e ) {
								if ( logLoop == null ) {
									logLoop  = new ArchiveLogMessage( Action.ARCHIVE_DB_FLUSHER, "run" );
								}
								logLoop.addError( "DBFlusher run error: ", e );
							}
							// A log entry is written only for cycles that flushed or failed, not
							// for explicit wake-ups.
							if ( logLoop != null ) {
								logLoop.log();
							}
						}
					}
				};
				dbFlushThread.start();
				log.addInfo( "DBFlusher started ..." );
			}
		} finally {
			// The watchdog is started even when start returned early or threw.
			startCont( log );
		}
	}
	
	/**
	 * Only prints a message; it does not wait for anything.
	 */
	public synchronized void waitForFlusher() {
		System.out.println( "\r\n\r\n\r\n DBFlusher end waitForFlusher ..." );
	}
	
	/**
	 * Wakes the flush thread so its pending wait ends, then flushes synchronously on the caller's
	 * thread.
	 */
	public void flush( ArchiveLogMessage log ) {
		lock.releaseLock();
		flushToDBWrapper( log, false );
	}
	
	/**
	 * The watchdog stops first so it cannot restart the flush thread once isStarted is false. The
	 * final flush drains pending holders, and the flush thread exits at its next loop check.
	 */
	public void stop( ArchiveLogMessage log ) {
		log.addInfo( "try to stop DBFlusherCont ....." );
		isContStarted = false;
		lockCont.releaseLock();
		log.addInfo( "DBFlusherCont stoped ..." );
		log.addInfo( "try to stop DBFlusher ....." );
		isStarted = false;
		flush( log );
		log.addInfo( "DBFlusher stoped ..." );
	}
	
	private void flushToDBWrapper( ArchiveLogMessage log, boolean initFlush ) {
		if ( !clusterService.isClusterUsed() ) {
			// no cluster environment -> single instance - flush local
			flushToDB( log, initFlush );
		} else {
			// cluster environment - the flush is synchronized over the coordinator
			log.fine( "DBFlusher running in cluster environment - trigger flush over coordinator :" + clusterService.getGroup().getCoordinatorStr() );
			try {
				// Same monitor as the flushToDBFromMember handler, so the coordinator's own flush
				// cannot overlap a flush it is running for another member.
				if ( clusterService.getGroup().isCoordinator() ) {
					synchronized( clusterService ) {
						log.fine( "DBFlusher running in cluster environment - I'm the coordinator - synch flushToDB local" );
						flushToDB( log, initFlush );					
					}
				} else {
					log.fine( "DBFlusher running in cluster environment - I'm NOT the coordinator - synch flushToDB over coordinator" );
					// Blocks for up to 120000 ms while the coordinator calls
					// flushToDBFromCoordinator back on this member, so the flush itself still runs
					// here.
					clusterService.processMessage( GroupUtil.coordinatorInVec( clusterService.getGroup() ), flushToDBFromMember, new Boolean( initFlush ), null, 120000 );
					log.fine( "DBFlusher trigger flush over coordinator :" + clusterService.getGroup().getCoordinatorStr() + " - done" );
				}
			} catch (Exception e) {	
				log.addError( "Error clusterService.notifyService for db flush", e );
				// Rethrown so the flush thread's loop, or the caller of flush(), sees the failure.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Synchronized on the instance, so flushes from the thread, from flush() and from the cluster
	 * callback never overlap on one member. It first replays saved error files and, on an initial
	 * flush run by a standalone instance or the coordinator, checks each file-location holder
	 * file. It then flushes the pending forward and association holders as one session.
	 */
	private synchronized void flushToDB( ArchiveLogMessage log, boolean initFlush ) {
		long stop = System.currentTimeMillis();
		boolean oneDone = false;
		// Stays true if the first phase throws, so the second phase cannot clear hasError.
		// Example: the replay fails and sets hasError; the new holders then flush fine, but
		// hasError keeps the replay error until a later call passes both phases.
		boolean retryError = true;
		try {
			final ArchiveLogMessage filterLog = log;
			oneDone = checkForOldExceptions( log );
			
			// Reduces to "not clustered, or clustered and coordinator", so only one node corrects
			// the shared cache on an initial flush.
			if ( initFlush && ( !getClusterService().isClusterUsed() || ( getClusterService().isClusterUsed() && getClusterService().getGroup().isCoordinator() ) ) ) {
				File []  files = FLCache.getFileLocationHolderDir().listFiles( new FileFilter() {
					public boolean accept(File pathname) {
						// Hidden files and ".lock" files are skipped; every other entry goes to
						// FLCachCorrection.checkAndCorrect.
						if ( pathname.getName().startsWith( "." ) || pathname.getName().endsWith( ".lock" ) ) {
							filterLog.fine( "DBFlusher flushToDB ignore file for -> FLCachCorrection.checkAndCorrect :" + pathname.getName() );
							return false;
						} else {
							return true;
						}
					}
				} );
				for ( int i = 0; i < files.length; i++ ) {
					FLCachCorrection.checkAndCorrect( files[ i ], log );
				}
			}
			retryError = false;
		} catch ( Exception e ) {
			hasError = e;
			log.addError( "DBFlusherError checkForOldExceptions:" + e.getMessage(), e );
		}
		try {
			DtoHolder holder = DbFlushHolder.getForwardDtosForFlush( log );
			
			ArrayList<DtoHolder> listNew = DbFlushHolder.getAssocHandlesForFlush( log );
			// The forward DTO holder is appended after the association holders and joins the same
			// session.
			if ( holder != null && holder.size() > 0 ) {
				listNew.add( holder );
			}
			
			if ( listNew.size() > 0 ) {
				oneDone = true;
				handleOneFlushSession( listNew, false, log );
			}
			if ( !retryError ) {
				// Input is accepted again only after both phases of this call succeeded.
				hasError = null;
			}
		} catch ( Exception e ) {
			hasError = e;
			log.addError( "DBFlusherError flushActDtoHolders:" + e.getMessage(), e );
		}
		// Timing is logged only when error files were found or holders were flushed.
		if ( oneDone ) {
			log.addInfo( "DBFlusher flushToDB done in:" + ( System.currentTimeMillis() - stop ) );
		}
	}

	/**
	 * Registers the session's SOP instance UIDs as active, flushes the holders through
	 * StoreDBManag, then removes cached file locations for flushed patients and notifies forward
	 * groups and flush listeners. On failure it sets hasError, tells the listeners, and on a first
	 * attempt saves the holders to an error file for later replay. The original exception is
	 * always propagated.
	 */
	private void handleOneFlushSession( ArrayList<DtoHolder> dtoHolders, boolean isRetry, ArchiveLogMessage log ) throws Exception {
		log.addInfo( "DBFlusher handleOneFlushSession start .... dtoHolders.size :" + dtoHolders.size() + ", isOldError:" + isRetry );
		long stop = System.currentTimeMillis();
		
		// this is the list of active instances
		Hashtable<String, String> ht = FlusherInstances.getActUsedFlusherInstances();
		
		try {
			// add all items in dtoHolders to ht
			addToActFlusherInstances( dtoHolders, ht );
			
			// Retries always dump their root DTOs as warnings; first attempts dump them only at
			// FINEST level.
			if ( isRetry || ( log.shouldLog( Level.FINEST ) && dtoHolders.size() > 0 ) ) {
				log.addFinest("DBFlusher DtoHolders for flush list.size : " + dtoHolders.size() );
				DtoHolder dtoHolder;
				Iterator it;
				for ( int i = 0; i < dtoHolders.size(); i++ ) {
					dtoHolder = dtoHolders.get( i );
					it = dtoHolder.keySet().iterator();
					while ( it.hasNext() ) {
						if ( isRetry ) {
							log.addWarn( "DBFlusher RootDto of DtoHolder .." );
							log.bufferWarn( ( ( DtoBase ) dtoHolder.get( it.next().toString() ) ).toStringDto( true, true ), "DBFlushDtosRetry" );
						} else {
							log.addFinest( "DBFlusher RootDto of DtoHolder .." );
							log.bufferTrace( ( ( DtoBase ) dtoHolder.get( it.next().toString() ) ).toStringDto( true, true ), "DBFlushDtos" );
						}
					}
				}
			}
			
			DtoHolder flushedHolder = null;
			if ( dtoHolders.size() > 0 ) {
				flushedHolder = storeDBManag.flushDtoHolders( dtoHolders, log );
				
				DtoBase dto;
				PatientDto dtoPat;
				ArrayList<StudyDto> listStys;
				
				Iterator it = flushedHolder.keySet().iterator();
				while ( it.hasNext() ) {
					dto = ( DtoBase ) flushedHolder.get( it.next() );
					
					if ( dto instanceof PatientDto ) {
						dtoPat    = ( PatientDto ) dto;
						// remove the file location list 
						listStys  = dtoPat.getStudies();
						for ( int i = 0; i < listStys.size(); i++ ) {
							FLCache.removeFileLocation( listStys.get( i ).getSeries(), log, false );
						}

					} else if ( dto instanceof ForwardDto ) {
						try {
							// A forward notification failure is logged and does not fail the
							// session.
							ForwardManag.getInstance().notify( ( ( ForwardDto ) dto ).getForwardGroup() );
						} catch (Exception e) {
							log.addError( "Error ForwardManag.notify:", e );	
						}
					}
				}
			} 
			// Listeners receive the holder returned by StoreDBManag, not the input list.
			if ( flushedHolder != null ) {
				ArrayList listeners = ArchiveListeners.getDbFlushListeners();
				for ( int i = 0; i < listeners.size(); i++ ) {
					( ( DBFlusherListener ) listeners.get( i ) ).dtoHolderFlushed( flushedHolder );
				}
			}
		} catch (Exception e) {
			// The throw in the finally block rethrows the original exception even if notifying
			// listeners or writing the error file fails.
			try {
				hasError = e;
				
				ArrayList<DBFlusherListener> listeners = ArchiveListeners.getDbFlushListeners();
				for ( int i = 0; i < listeners.size(); i++ ) {
					listeners.get( i ).dtoHolderFlushError( dtoHolders );
				}
				
				log.addError( "DbFlusherError(StoreDBManagException):", e );
				// Retries write no new file; the replayed file stays on disk because
				// checkForOldExceptions deletes it only after a successful replay.
				if ( !isRetry ) {
					log.addError( "DbFlusherError try to write Exception to file" );
					if ( e instanceof StoreDBManagException ) {
						try {
							( ( StoreDBManagException ) e ).write( dtoHolders, log );
						} catch (Exception e1) {
							log.addError( "DBFlusher ERROR unable to write StoreDBManagException :" + e1.getMessage(), e1 );
						}
					} else {
						log.addError( "DbFlusherError:", e );
						// Other exceptions are wrapped with code 1 so they can be saved in the
						// same .StoreDBErr form and replayed later.
						StoreDBManagException me = new StoreDBManagException( 1, e, log );
						try {
							me.write( dtoHolders, log );
						} catch (Exception e1) {
							log.addError( "DBFlusher ERROR unable to write StoreDBManagException :" + e1.getMessage(), e1 );
						}
					}
				} else {
					log.addError( "DbFlusherError do NOT write Exception to file IS DBFlusherRetry ...." );
				}
			} finally {
				// always rethrow the original exception
				throw e;
			}
		} finally {
			// Clears the entire active-instance table, whether the session succeeded or failed.
			ht.clear();
			log.addInfo( "DBFlusher handleOneFlushSession done in :" + ( System.currentTimeMillis() - stop ) + ".ms, dtoHolders.size :" + dtoHolders.size() + ", isOldError:" + isRetry );
		}
	}
	
	/**
	 * Returns true when any .StoreDBErr file was found. Files are replayed in listing order, and
	 * each is deleted only after its replay succeeds. A failed replay throws, which leaves that
	 * file and all later ones for the next flush and makes flushToDB record hasError.
	 */
	private boolean checkForOldExceptions( ArchiveLogMessage log ) throws Exception {
		final ArchiveLogMessage filterLog = log;
		
		File[] exceptions = StoreDBManagException.getSaveDir().listFiles( new FileFilter() {
			public boolean accept(File file) {
				if ( file.getName().endsWith( ".StoreDBErr" ) ) {
					filterLog.addWarn( "DBFlusher.checkForOldExceptions -> FileFilter accept file :" + file.getName() );
					return true;
				} else {
					filterLog.addFinest( "DBFlusher.checkForOldExceptions -> FileFilter NOT accept file :" + file.getName() );
					return false;
				}
			}
		} );
		// A null listing is treated like an empty directory.
		if ( exceptions != null && exceptions.length != 0 ) {
			log.addWarn( "DBFlusher.checkForOldExceptions.... found StoreDBManagException cnt :" + exceptions.length );
			for ( int i = 0; i < exceptions.length; i++ ) {
				log.addWarn( "DBFlusher.checkForOldExceptions.... handle :" + exceptions[ i ].getName() );
				
				handleOneFlushSession( StoreDBManagException.read( exceptions[ i ], log ).getListHolders(), true, log );
				boolean removed = exceptions[ i ].delete();
				log.addWarn( "DBFlusher.checkForOldExceptions.... done for :" + exceptions[ i ].getName() + ", removed :" + removed );
			}
			return true;
		} else {
			log.addFinest( "DBFlusher.checkForOldExceptions.... NO StoreDBManagException found !!!!" );
			return false;	
		}
	}
	

	
	
	/**
	 * Walks each patient DTO down through studies, series and instances and records every SOP
	 * instance UID with an empty value. A duplicate UID simply overwrites its entry, and
	 * non-patient DTOs such as forward DTOs add nothing.
	 */
	private void addToActFlusherInstances( ArrayList list, Hashtable<String, String> ht ) throws Exception {
		DtoHolder usedDtoHolder = null;
		Iterator it = null;
		DtoBase dto;
		String key;
		
		ArrayList listSty;
		StudyDto sty;
		SeriesDto ser;
		InstanceDto inst;
		
		ArrayList listSer, listInst;
		for ( int i = 0; i < list.size(); i++ ) {
			usedDtoHolder = ( DtoHolder ) list.get( i );
			it = usedDtoHolder.keySet().iterator();
			while ( it.hasNext() ) {
				key = it.next().toString();
				dto = ( DtoBase ) usedDtoHolder.get( key );
				
				if ( dto instanceof PatientDto ) {
					listSty   = ( ( PatientDto ) dto ).getStudies();
					for ( int j = 0; j < listSty.size(); j++ ) {
						sty        = ( StudyDto ) listSty.get( j );
						sty.getStudyUID();
						listSer    = sty.getSeries();
						for ( int k = 0; k < listSer.size(); k++ ) {
							ser = ( SeriesDto ) listSer.get( k );
							// When no table is supplied, the walk still runs but records nothing.
							if ( ht != null ) {
								listInst = ser.getInstances();
								for ( int x = 0; x < listInst.size(); x++ ) {
									inst = ( InstanceDto ) listInst.get( x );
									ht.put( inst.getSopInstanceUID(), "" );
								}
							}
						}
					}
				}
			}
		}
	}
	

	
}

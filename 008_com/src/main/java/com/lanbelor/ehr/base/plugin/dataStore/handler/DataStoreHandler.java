/*
 * Routes data-store requests (store, share, list, remove, read, check) to area stores of type SDS,
 * which are kept in two maps keyed by area name. Session-scope stores live in a map owned by each
 * handler instance. Application-scope stores live in a static map shared by all handlers. Each map
 * has its own read/write lock. Every request exec resolves its store through getDataStoreForArea,
 * which creates and initialises a missing store on first use. Cleaning runs on session destroy, on
 * application destroy and on timer ticks, and a store that ends up empty is dropped from its map
 * and has its root directory deleted.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler;

import com.lanbelor.ehr.base.monitor.EhrBaseMonitorThreadListener;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExec;
import com.lanbelor.ehr.base.plugin.SHandlerExecRq;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRqUsrObj;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginCfg;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginManagAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSCheckRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRqBase;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSRetrieveListener;
import com.lanbelor.ehr.base.plugin.dataStore.handler.store.SDS;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrApplicationListener;
import com.lanbelor.ehr.base.session.EhrBaseMonitorThread;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.session.EhrSessionBaseListener;
import com.lanbelor.ehr.base.tool.EhrLogTool;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.susi.core.SusiCfg;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class DataStoreHandler
	extends EhrBasePluginHandler<DataStorePluginCfg>
	implements EhrSessionBaseListener, DataStoreHandlerAccess
	{
	@Override public String getHandlerName() {return "DataStoreHandler";}
	
	/**
	 * Session-scope stores for this handler, keyed by area name and guarded by sessionStoreLock.
	 */
	private HashMap<String, SDS> sessionDataStores = new HashMap<String, SDS>();
	private final ReentrantReadWriteLock sessionStoreLock = new ReentrantReadWriteLock();
	
	/**
	 * Application-scope stores shared by every handler instance, keyed by area name. The map stays
	 * null until the first init exec creates it, so application-scope requests and application
	 * checks rely on init having run first.
	 */
	private static HashMap<String, SDS> applicationDataStores = null;
	private static final ReentrantReadWriteLock applicationStoreLock = new ReentrantReadWriteLock();

	private static EhrLogTool log = EhrLogTool.getInstance();
	/**
	 * After the application is destroyed, cleans all stores filtered by the application's name,
	 * with no session or time filter. Errors go to the transaction instead of being thrown.
	 */
	private static EhrApplicationListener ehrApplicationListener = 
		new EhrApplicationListener(){
			public void beforeDestroy(Transaction trans) {}
			public void afterDestroy(Transaction trans) {
				trans.addInfo("DataStoreHandler -> EhrApplicationListener -> afterDestroy ..... check applicationDataStores for clean ....");
				try {checkAllForClean(null, EhrApplication.getInstance().getApplicationName(), null, "DestroyApplication", trans);} catch(Exception e){trans.addError("Error check store afterDestroy EhrApplication ......", e);}
			}
			public void afterReloadApplCfgs(SusiCfg susi, Transaction t) {}
		};
	/**
	 * One shared instance, registered with the monitor thread only by the init that creates the
	 * application map.
	 */
	private static EhrBaseMonitorThreadListener timerCleanThread = new TimerCleanThreadListener();
	
	private SHandlerExec initExec = null;
	private SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> storeExec = null;
	private SHandlerExecRspRq<SDSListRsp, SDSListRq> listExec = null;
	private SHandlerExecRspRq<SDSRemoveRsp, SDSRemoveRq> removeExec = null;
	private SHandlerExecRspRqUsrObj<SDSReadRsp, SDSReadRq, SDSRetrieveListener> readExec = null;
	private SHandlerExecRq<SDSCheckRq> checkSessionStoreExec = null;
	private SHandlerExecRq<SDSCheckRq> cehckApplicationStoreExec = null;
	private SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> shareClusterDataExec = null;
	private SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> shareClusterIndexExec = null;
	
	public DataStoreHandler() throws Exception{	
		// Registers this handler for session events so that its stores get cleaned on session
		// destroy. It then sets up the static application state once for all handlers.
		initExec = new SHandlerExec(this, "init"){
			protected void exec(Transaction t) throws Exception {
				t.addInfo("handle init done for DataStoreHandler....");
				
				DataStoreHandler.this.getSession().addSessionListener(DataStoreHandler.this); //to clean stores
				
				// Double-checked: the unlocked test lets later inits skip the lock. The test under
				// the write lock lets only one caller create the map and register the application
				// listener and the timer listener.
				if(applicationDataStores == null){
					applicationStoreLock.writeLock().lock();
					try{
						if(applicationDataStores == null){
							// Throws before the map is created, so a later init finds the map
							// still null and tries again.
							if(EhrBaseMonitorThread.getNullAbleInstance() == null){throw new Exception("EhrBaseMonitorThread.getNullAbleInstance == null");}
							
							t.addInfo("DataStoreHandler.afterInitHandler applicationDataStores == null -> create it ....... ");
							applicationDataStores = new HashMap<String, SDS>();
							
							t.addInfo("DataStoreHandler.afterInitHandler add application listener ....... ");
							EhrApplication.getInstance().addApplicationListener(ehrApplicationListener); //to clean applicationDataStores
							
							t.addInfo("DataStoreHandler.afterInitHandler add TimerCleanThread to EhrBaseMonitorThread ....... ");
							EhrBaseMonitorThread.getNullAbleInstance().addListener(timerCleanThread);  //to clean applicationDataStores
						}                                                    					
					}finally{
						applicationStoreLock.writeLock().unlock();
					}
				}
			}
		};
		
		// shareClusterData and shareClusterIndex run identical code. Both call addToStore with a
		// trailing true, where storeData omits that argument.
		shareClusterDataExec = new SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq>(this, "shareClusterData"){
			protected SDSStoreRsp exec(SDSStoreRq rq, Transaction t) throws Exception {
				t.addInfo("handle shareClusterData for id :" + rq.getStoreID());
				SDS sds = getDataStoreForArea(rq, t);
				String sessionId = DataStoreHandler.this.getSession().getSessionId();
				sds.addToStore(rq, t, sessionId, EhrApplication.getInstance().getApplicationName(), true);
				return new SDSStoreRsp(rq.getStoreID());
			}
		};  
		
		shareClusterIndexExec = new SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq>(this, "shareClusterIndex"){
			protected SDSStoreRsp exec(SDSStoreRq rq, Transaction t) throws Exception {
				t.addInfo("handle shareClusterIndex for id :" + rq.getStoreID());
				SDS sds = getDataStoreForArea(rq, t);
				String sessionId = DataStoreHandler.this.getSession().getSessionId();
				sds.addToStore(rq, t, sessionId, EhrApplication.getInstance().getApplicationName(), true);
				return new SDSStoreRsp(rq.getStoreID());
			}
		};  
		
		storeExec = new SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq>(this, "storeData"){
			protected SDSStoreRsp exec(SDSStoreRq rq, Transaction t) throws Exception {
				t.addInfo("handle storeData for id :" + rq.getStoreID());
				SDS sds = getDataStoreForArea(rq, t);
				String sessionId = DataStoreHandler.this.getSession().getSessionId();
				sds.addToStore(rq, t, sessionId, EhrApplication.getInstance().getApplicationName());
				return new SDSStoreRsp(rq.getStoreID());
			}
		};        	                  
		
		// Returns the store's own list response without changing it.
		listExec = new SHandlerExecRspRq<SDSListRsp, SDSListRq>(this, "listData"){
			protected SDSListRsp exec(SDSListRq rq, Transaction t) throws Exception {
				t.addInfo("handle listData for area :" + rq.getDataStoreArea().getAreaName());
				return getDataStoreForArea(rq, t).list(rq);
			}
		};
		
		removeExec = new SHandlerExecRspRq<SDSRemoveRsp, SDSRemoveRq>(this, "removeData"){
			protected SDSRemoveRsp exec(SDSRemoveRq rq, Transaction t) throws Exception {
				t.addInfo("handle removeData for id :" + rq.getStoreID());
				return getDataStoreForArea(rq, t).removeFromStore(rq, t);
			}
		};
		
		// The caller's retrieve listener is passed through to the store's read.
		readExec = new SHandlerExecRspRqUsrObj<SDSReadRsp, SDSReadRq, SDSRetrieveListener>(this, "readData"){
			protected SDSReadRsp exec(SDSReadRq rq, SDSRetrieveListener retrieveListener, Transaction t) throws Exception {
				t.addInfo("handle readData for id :" + rq.getStoreID());
				return getDataStoreForArea(rq, t).readFromStore(rq, retrieveListener, t);
			}
		}; 
		
		// Cleans this handler's session map using the session, application and time filters
		// carried by the check request.
		checkSessionStoreExec = new SHandlerExecRq<SDSCheckRq>(this, "cehckSessionStore", false){
			protected void exec(SDSCheckRq rq, Transaction t) throws Exception {
				checkForClean(sessionStoreLock, sessionDataStores, rq.getSessionForCheck(), rq.getApplicationForCheck(), rq.getTimeForCheck());
			}
		};
		
		// Same as the session check, but on the static application map and its lock.
		cehckApplicationStoreExec = new SHandlerExecRq<SDSCheckRq>(this, "cehckApplicationStore", false){
			protected void exec(SDSCheckRq rq, Transaction t) throws Exception {
				checkForClean(applicationStoreLock, applicationDataStores, rq.getSessionForCheck(), rq.getApplicationForCheck(), rq.getTimeForCheck());
			}
		};				     
	}

	@Override public SHandlerExec getInitExec() throws EhrException                                         {return initExec;}
	@Override public SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> getShareClusterDataExec() throws EhrException {return shareClusterDataExec;}
	@Override public SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> getShareClusterIndexExec() throws EhrException{return shareClusterIndexExec;}
	@Override public SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> getStoreDataExec() throws EhrException       {return storeExec;}
	@Override public SHandlerExecRspRq<SDSListRsp, SDSListRq> getListExec()                                  {return listExec;}
	@Override public SHandlerExecRspRq<SDSRemoveRsp, SDSRemoveRq> getRemoveDataExec()                        {return removeExec;}
	@Override public SHandlerExecRspRqUsrObj<SDSReadRsp, SDSReadRq, SDSRetrieveListener> getReadDataExec()   {return readExec;}
	@Override public SHandlerExecRq<SDSCheckRq> getCehckSessionStoreExec()                                   {return checkSessionStoreExec;}
	@Override public SHandlerExecRq<SDSCheckRq> getCehckApplcationStoreExec()                                {return cehckApplicationStoreExec;}
	
	/**
	 * Picks the map by the area's scope: 1 selects this handler's session map, 0 selects the
	 * static application map, and any other value throws INTERCOM_STORE. For example, scope 2
	 * fails with "unknown dataStoreScope '2'". A null request or a null area also throws before
	 * any map is touched.
	 */
	private SDS getDataStoreForArea(SDSRqBase rqBase, Transaction t) throws Exception{
		if(rqBase == null)                           {throw new EhrException(EhrExceptionCode.INTERCOM_STORE,"SDSRqBase == null ");}
		if(rqBase.getDataStoreArea() == null)        {throw new EhrException(EhrExceptionCode.INTERCOM_STORE,"SDSRqBase.getDataStoreArea() == null ");}
		SDSArea area = rqBase.getDataStoreArea();
		if(area.getUsedDataStoreScope() == 1){ // session scope
			return getStore(area, sessionDataStores, sessionStoreLock, t, "SESSSION_SCOPE");
		}else if(area.getUsedDataStoreScope() == 0){ // application scope
			return getStore(area, applicationDataStores, applicationStoreLock, t, "APPLICATION_SCOPE");
		}else{
			throw new EhrException(EhrExceptionCode.INTERCOM_STORE, "unknown dataStoreScope '" + area.getUsedDataStoreScope() + "'");
		}
	}
	
	//CREATE A GLOBAL AREA STORE / DataScope
	private SDS getStore(SDSArea area, HashMap<String, SDS> sdsStores, ReentrantReadWriteLock storeMapLock, Transaction t, String scope) throws Exception{
		// The first lookup runs under the read lock only. On a miss, the write lock is taken and
		// the map is read again, so two callers racing on the same area name create just one SDS
		// and both get that same object.
		SDS store = null;
		storeMapLock.readLock().lock();
		try{
			store = sdsStores.get(area.getAreaName());
		}finally{
			storeMapLock.readLock().unlock();
		}
		
		if(store == null){
			if(t.getLog().shouldLogFinest()){
				t.getLog().finest("SDSHandler AreaStore with scope '" + scope + "' and name '" + area.getAreaName() + "' is NULL, create IT");
			}
			boolean storeCreated = false;
			try{
				try{
					storeMapLock.writeLock().lock();

					store = sdsStores.get(area.getAreaName());
					if(store == null){
						// The new store's write lock is taken before the store is put in the map.
						// Anything that takes that lock after finding the store therefore waits
						// until initStore has finished.
						store = new SDS(area, getPlugin(), getCfg());
						storeCreated = true;
						store.getStoreLock().writeLock().lock(); //lock this store for write
						sdsStores.put(area.getAreaName(), store);
					}
				}finally{
					// The map lock is released before initStore, so a long init does not block
					// lookups or creation of other areas.
					storeMapLock.writeLock().unlock();		
				}
				
				if(storeCreated){
					try{
						store.initStore();   //store object created, initialize (may needed; long lasting action)
					}catch(Exception e){
						// Taking the failed store out of the map means the next request for this
						// area builds a fresh store rather than reusing one whose init failed.
						storeMapLock.writeLock().lock();
						try{
							sdsStores.remove(area.getAreaName());
						}finally{
							storeMapLock.writeLock().unlock();
						}
						throw e;
					}
				}
			}finally{
				// Released even if initStore throws; the store is then removed from the map.
				if(store != null && storeCreated){
					store.getStoreLock().writeLock().unlock(); //unlock this store for write
				}
			}
		}else{
			if(t.getLog().shouldLogFinest()){
				t.getLog().finest("SDSHandler ReUse AreaStore with scope '" + scope + "' and name '" + area.getAreaName() + "'");
			}
		}
		
		// On the reuse path the store is returned without taking its lock.
		return store;
	}
	
	// SESSION EVENTS ---------------------------------------------------------------------------------
	@Override public void beforeDestroySession(EhrSessionBase session) {}
	/**
	 * Cleans both maps for the destroyed session's id, the application map first and then this
	 * handler's session map, with no application or time filter. Exceptions are printed and not
	 * propagated, so the session teardown that invoked this listener continues.
	 */
	@Override public void afterDestroySession(EhrSessionBase session) {
		System.out.println("afterDestroySession -------------------");
		
		log.info("DataStoreHandler", "afterDestroySession", "start to clean stores");
		try {
			checkForClean(applicationStoreLock, applicationDataStores, session.getSessionId(), null, null);
			checkForClean(sessionStoreLock, sessionDataStores, session.getSessionId(), null, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// CLEAN ALL STORES  ---------------------------------------------------------------------------------
	static void checkAllForClean(String sessionID, String appName, Long actTime, String checkName, Transaction trans) throws Exception{
		// Cleans the application map directly. It then reaches every session's stores through that
		// session's plugins. Each plugin implementing DataStorePluginManagAccess gets a new check
		// request carrying the same session, application and time filters.
		trans.addInfo("checkAllForClean run :" + checkName + ", check applicationDataStores for clean.....");
		checkForClean(applicationStoreLock, applicationDataStores, sessionID, appName, actTime);
		
		HashMap sessions = EhrApplication.getInstance().getEhrSessions();
		trans.addInfo("checkAllForClean run :" + checkName + ", clone sessions and check sessionDataStores size :" + sessions.size());
		HashMap<String, EhrSessionBase> sessionsClone = null;
		
		synchronized(sessions) {sessionsClone = (HashMap<String, EhrSessionBase>)sessions.clone();} // iterate over a copy to avoid ConcurrentModificationException
		Iterator it = sessionsClone.keySet().iterator();
		while(it.hasNext()){
			// Keys are turned into strings by concatenation before being used to look up the
			// session in the copy.
			String sessionId = it.next()+"";
			Iterator<Map.Entry<String, EhrBasePlugin>> itPlugs = sessionsClone.get(sessionId).listPlugins();
			while(itPlugs.hasNext()){
				Map.Entry<String, EhrBasePlugin> entry = itPlugs.next();
				// A session holding several matching plugins sends a check to each one.
				if(entry.getValue() instanceof DataStorePluginManagAccess){
					trans.addInfo("found DataStorePluginManagAccess interface for session :" + sessionId + ", checkSessionStore .... ");
					((DataStorePluginManagAccess)entry.getValue()).checkSessionStoreForClean(new SDSCheckRq(sessionID, appName, actTime), trans);
				}
			}
		}		
	}
	
	/**
	 * Takes a copy of the map under the read lock and iterates over that copy, so entries can be
	 * removed from the real map during the loop. Each store first cleans itself by the given
	 * filters and is then dropped only if it is empty.
	 */
	private static void checkForClean(ReentrantReadWriteLock storeMapLock, HashMap<String, SDS> dataStoreMap, String sessionID, String appName, Long actTime) throws Exception{
		storeMapLock.readLock().lock(); 
		HashMap<String, SDS> mapStoresClone = null;
		try{
			mapStoresClone = (HashMap<String, SDS>)dataStoreMap.clone();  //do not use parameter because Iterator will get selected dataStoreMap to -> ConcurrentModificationException
		}finally{
			storeMapLock.readLock().unlock();
		}

		Iterator<String> it = mapStoresClone.keySet().iterator(); 
		while(it.hasNext()){
			String dsId = it.next();
			SDS sds = mapStoresClone.get(dsId);
			sds.checkStoreForClean(sessionID, appName, actTime);

			// Emptiness is tested twice: once cheaply without a lock, then again under the store's
			// write lock. Another thread may add an entry in between, and only a store still empty
			// under the lock is removed.
			if(sds.size() == 0){            
				sds.getStoreLock().writeLock().lock(); //lock this store for write 

				//dsId to remove ......
				boolean removed = false;
				try{
					if(sds.size() == 0){ // test again after store is locked
						// Here the store lock is taken before the map lock. getStore holds the map
						// lock while locking only a store not yet in the map, and such a store
						// cannot appear in the copy taken above, so the two paths never wait on
						// each other's lock.
						storeMapLock.writeLock().lock(); // HashMap to remove ......
						removed = true;
						try{
							dataStoreMap.remove(dsId);
							// The root directory is deleted while both locks are held. Lookups in
							// getStore block on this map's read lock until the removal and the
							// deletion finish.
							sds.deleteRootStoreDir();
						}finally{	
							storeMapLock.writeLock().unlock();		
						}
					}
				}finally{
					sds.getStoreLock().writeLock().unlock(); // unlock this store for write
					if(removed){sds = null;}
				}
			}
		}
	}	
}

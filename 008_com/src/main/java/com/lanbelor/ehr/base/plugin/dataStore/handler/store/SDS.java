/*
 * Keeps one data store area: an in-memory index from store ID to SDSRefObj, where each entry may
 * hold its object in memory, in a .sdso file under the area's root directory, or in both.
 * addToStore creates the index entry and then writes the data. readFromStore returns the memory
 * copy before the file copy. removeFromStore, checkStoreForClean and cleanup after a read drop
 * parts, then remove the emptied entry. Every .sdso file starts with a length-prefixed info
 * string, which initStore reads back to rebuild the index after a restart. A store-wide read/write
 * lock guards the map and each entry's refLock guards its parts; methods take the entry lock while
 * still holding the store lock, then release the store lock.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler.store;

import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginCfg;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListItem;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSRetrieveListener;
import com.lanbelor.ehr.base.plugin.dataStore.handler.cluster.SDSClusterEntry;
import com.lanbelor.ehr.base.plugin.dataStore.handler.cluster.SDSClusterHandler;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.tool.EhrLogTool;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.id.IDGenerator;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.util.ObjSerializer;
import com.lanbelor.groups.util.SFileLock;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/*
 * Class representing ONE Data store area
 */
public class SDS {

	/*
	 * Map with the RefObjects
	 */
	private HashMap<String, SDSRefObj> indexMap = null;
	
	/*
	 * Root dir of this data store
	 */
	private File rootStoreDir = null;

	/*
	 * Logger
	 */
	private EhrLogTool log = EhrLogTool.getInstance();

	/*
	 * Area references
	 */
	private SDSArea area = null;

	/*
	 * access lock
	 */
	private final ReentrantReadWriteLock storeLock = new ReentrantReadWriteLock();	
	
	/*
	 * flock if this area should be used exclusive
	 */
	private SFileLock areaLock = null;
	
	/**
	 * Create new instance of SDS area
	 * 
	 * @param area
	 * @param dataStore
	 * @param cfg
	 * @throws Exception
	 */
	public SDS(SDSArea area, EhrBasePlugin dataStore ,EhrConfigBase cfg) throws Exception {
		super();
		// The area and the plugin config are both required, since the index type, the root
		// directory and the area lock are all derived from them.
		if(area == null)
			throw new EhrException(EhrExceptionCode.DATA_STORE, "SDSAreaIsNULL");
		if(cfg == null)
			throw new EhrException(EhrExceptionCode.DATA_STORE, "PluginCfgIsNULL");
		
		this.area = area;
		// A linked map keeps insertion order, so list and checkStoreForClean visit entries in the
		// order they were added; a plain HashMap gives no order.
		if(area.useLinkedMap()) {
			this.indexMap = new LinkedHashMap<String, SDSRefObj>();
		} else {
			this.indexMap = new HashMap<String, SDSRefObj>();
		}
		
		// The root directory is the configured store dir, a separator and the area path, made
		// absolute; e.g. store dir "/var/ehr/sds" and area path "orders" give /var/ehr/sds/orders.
		this.rootStoreDir = new File(new File(
				cfg.getStringValueFor(DataStorePluginCfg.storeDir) + 
				File.separatorChar + 
				area.getAreaPath()).getAbsolutePath());
		// The lock file "areaLock_" plus the area name lives in the root directory; initStore
		// recognises it by that prefix and skips it because it does not end in .sdso.
		if(area.useAreaLock()) {
			log.info("SpiritDataStore", "create", 
					"try to lock area '" + area.getAreaPath() + "' in rootStoreDir :" + cfg.getStringValueFor(DataStorePluginCfg.storeDir));
			this.areaLock = new SFileLock(
					new File(this.rootStoreDir, "areaLock_" + area.getAreaName()) 
						, "" + area.getAreaName());
			log.info("SpiritDataStore", "create", 
					"area '" + area.getAreaName() + "' locked ...");
			this.areaLock.tryLockFileForced();
			String info = "SDSArea->Locked '" + new Date() + "' from '" + EhrApplication.getInstance().infoString() + "', area info :\n" + area.toString();
			// After the forced lock succeeds, a text with the lock time, the application info and
			// the area description is written into the lock file.
			this.areaLock.writeFile(info.getBytes());
		}
		
		log.info("SpiritDataStore", "create",
				"created new DataStoreInstance for :" + area.getAreaName() + ", locked :" + area.useAreaLock());
	}

	/**
	 * Store stop
	 * @throws IOException 
	 */
	public void stopStore() throws IOException {
		log.info("SpiritDataStore", "stopStore",
				"stop store for area :" + this.area.getAreaName());
		// The write lock keeps every other store call out while the index is cleared; the files on
		// disk stay, so a later initStore can rebuild the index from them.
		storeLock.writeLock().lock();
		try {
			try {
				log.info("SpiritDataStore", "stopStore",
						"clear indexMap, size :" + indexMap.size());
				this.indexMap.clear();
			} finally {
				// Inside a nested finally, so the area lock is released even when clearing the
				// index throws.
				if(this.areaLock != null) {
					log.info("SpiritDataStore", "stopStore",
							"release areaLock  :" + this.areaLock.getFile().getAbsolutePath());
					this.areaLock.releaseFileLock();
				}
			}
		} finally {
			storeLock.writeLock().unlock();
		}
	}


	/**
	 * Builds a snapshot of the index under the read lock; with a null filter every ID is listed.
	 */
	public SDSListRsp list(SDSListRq c) {
		ArrayList<SDSListItem> items = new ArrayList<>();
		SDSListRsp rsp = new SDSListRsp(this.area, items);
		storeLock.readLock().lock();
		try {
			Iterator<String> it = indexMap.keySet().iterator();
			while(it.hasNext()) {
				String id = it.next();
				// String.matches needs the whole ID to match, so filter "ord.*" lists "order1"
				// while "ord" does not.
				if(c.getRegExFilter() != null && 
						!id.matches(c.getRegExFilter()))
					continue;

				SDSRefObj v = indexMap.get(id);
				// Entries without a group behavior are reported as groupBeaviorUseNOGroup.
				int behav = (v.getGroupBehavior() != null ? v.getGroupBehavior().getUsedGroupBeavior() : GroupDistributionBehavior.groupBeaviorUseNOGroup);
				items.add(new SDSListItem(id, v.getCreaTime(), (v.getFsObj() != null), (v.getMemObj() != null), behav, v.getClusterEntry()));
			}
		} finally {
			storeLock.readLock().unlock();
		}
		rsp.setItmes(items);
		return rsp;
	}

	
	// ###################################################
	// ##### store functions
	// ###################################################
	/**
	 * Init store, rebuilds the index from the .sdso files
	 * of the root store dir
	 * 
	 * @throws Exception
	 */
	public void initStore() throws Exception {
		try {
		// The write lock is held for the whole rebuild, so no add, read or remove can see a
		// half-built index.
		storeLock.writeLock().lock();

		long stop = System.currentTimeMillis();
		log.info("SpiritDataStore", "initStore",
				"start initStore :" + area);

		ArrayList<File> listFiles = FileSystemUtil.convertDirToList(rootStoreDir,new ArrayList<File>(), false);

		// The file list is gathered first; when the directory is missing the method returns with
		// the index unchanged and the finally still unlocks.
		if(!rootStoreDir.exists())
			return;
		
		for (int i = 0; i < listFiles.size(); i++) {
			File f = listFiles.get(i);
			// Only .sdso files carry entries; the area lock file is logged as info, any other file
			// as a warning.
			if(!f.getName().endsWith(".sdso")) {
				if(f.getName().startsWith("areaLock_")) {
					log.info("SpiritDataStore", "initStore", 
							"NO .sdso file -> is area lock .. continue .." + listFiles.get(i).getName());
				} else {
				log.warn("SpiritDataStore", "initStore", 
						"NO .sdso file -> continue .." + listFiles.get(i).getName());
				}
				continue;
			}
			log.debug("SpiritDataStore", "initStore", "read .sdso file :" + f.getAbsolutePath());
			InputStream in = new FileInputStream(f);
			String infoStr = null;
			try {
				// Only the header's info string is read here, not the payload.
				infoStr  = readLenAndInfoFromBuffer(in);
			} finally {
				if(in != null) in.close();
			}
			log.debug("SpiritDataStore", "initStore", 
					"read .sdso got infoStr :" + infoStr);

			SDSRefObj refObj = SDSRefObj.getRefObjFromInfoStr(infoStr, f);
			// With the current time, no session or application name and reallyDelete true, only
			// the timer rule applies: parts whose time in store has run out are dropped and their
			// file deleted before the entry is indexed.
			checkOneRef(refObj, System.currentTimeMillis(), null, null, true);
			// The memory part is loaded from the file, so without the file it cannot be restored.
			if(refObj.getFsObj() == null)
				refObj.setMemObj(null);
			
			// check if has include mem or fs obj
			if( refObj.getMemObj() == null && 
					refObj.getFsObj() == null) {
				log.info("SpiritDataStore", "initStore", 
						"do NOT ADD ref to indexMap :" + f.getName());
				continue;
			}
			
			// A memory part is restored by reading the whole payload back from the file, without a
			// listener, so objects marked for memory come back into memory after a restart.
			if(refObj.getMemObj() != null) {
				log.info("SpiritDataStore", "initStore", 
						"memObj found -> read object to mem :" + f.getName());

				// read object link to memory
				refObj.getMemObj().setMemRef( readFromFile( refObj.getFsObj(), null) );
				

			} else {
				log.info("SpiritDataStore", "initStore", 
						"NO memObj found -> add only FS index to map :" + f.getName());
			}

			// add ref to index
			indexMap.put( f.getName().substring( 0, f.getName().indexOf(".sdso") ), refObj);
		}  // end for 

		log.info("SpiritDataStore", "initStore",
				"finished!, checkedFilesSize :" + listFiles.size() + 
					", storeSize :" + indexMap.size() +
					", done in :" + (System.currentTimeMillis() - stop));
		} finally {
			storeLock.writeLock().unlock();
		}
	}

	public int size() {
		try {
			storeLock.readLock().lock();
			return indexMap.size();
		} finally {
			storeLock.readLock().unlock();
		}
	}

	/**
	 * File.delete on a directory succeeds only when it is empty, and the result is returned as is;
	 * the lock file is released and deleted first so it does not keep the directory from being
	 * deleted. The index is left as it is.
	 */
	public boolean deleteRootStoreDir() throws Exception {
		try {
			log.info("SpiritDataStore", "deleteRootStoreDir", 
					" area :" + this.area.getAreaName());
			storeLock.writeLock().lock();
			
			log.info("SpiritDataStore", "deleteRootStoreDir", 
					" release FileLock for :" + this.area.getAreaName());
			// release if used
			if(this.areaLock != null) {
				this.areaLock.releaseFileLock();
				boolean del = this.areaLock.getFile().delete();
				log.info("SpiritDataStore", "deleteRootStoreDir", 
						" deleted FileLock '" +del + "' for area :" + this.area.getAreaName());
			}
			
			return rootStoreDir.delete();
		} finally {
			storeLock.writeLock().unlock();
		}
	}

	/**
	 *  remove data object from store
	 * 	
	 * @param c
	 * @throws Exception
	 */
	public SDSRemoveRsp removeFromStore(SDSRemoveRq c , Transaction t) throws Exception {
		// A null ID is refused before any lock is taken.
		if(c.getStoreID() ==null)
			throw new EhrException(EhrExceptionCode.DATA_STORE,"SDRemoveEventDataReq.eventID == null");

		Transaction trans = t.addChild("removeFromStore ->" + c.getStoreID());
		boolean removed = false;
		SDSRefObj storeObj = null;
		boolean memRemoved = false;
		boolean fsRemoved = false;
		// The entry's write lock is taken while the store read lock is still held, so the entry
		// cannot be removed by another thread between the lookup and the lock; the store lock is
		// then released so other IDs stay usable.
		storeLock.readLock().lock();
		try {
			storeObj = indexMap.get(c.getStoreID());
			if(storeObj == null) {
				if(t.shouldLog(Level.INFO)) {
					t.addInfo("storeObj not found -> nothing to do ...");
				}
				return new SDSRemoveRsp(removed);
			}
			storeObj.refLock.writeLock().lock();
		} finally {
			storeLock.readLock().unlock();
		}
			
		
		try { 
			// Dropping the memory part sets removed; if a file part exists, removed becomes the
			// result of deleting the file, so with both parts present and a failed file delete the
			// response says false.
			if(storeObj.getMemObj() != null) {
				storeObj.setMemObj(null);
				memRemoved = true;
				removed = true;
			}
			if(storeObj.getFsObj() != null) 	{
				removed = storeObj.getFsObj().getFileRef().delete();
				// The file part is cleared from the entry even when the file could not be deleted.
				storeObj.setFsObj(null);
				fsRemoved = true;
			}


		} finally {
			if(storeObj != null)  {
				// unlock write access
				storeObj.refLock.writeLock().unlock();
			}
		}

		// remove from index
		if(storeObj.getFsObj() == null && storeObj.getMemObj() == null) {
			storeLock.writeLock().lock();
			try {
				// The identity check keeps a newer entry, stored under the same ID by addToStore
				// in the meantime, from being removed.
				if(indexMap.get(c.getStoreID()) == storeObj) {
					Object rem = indexMap.remove(c.getStoreID());
					rem = null;
				}
			} finally {
				storeLock.writeLock().unlock();
			}
		}
		
		// remove on cluster members if used
		if(! c.isCalledFromCluster() && 
				storeObj.getGroupBehavior() != null && 
				storeObj.getGroupBehavior().getUsedGroupBeavior() != GroupDistributionBehavior.groupBeaviorUseNOGroup) {

			// The removal is forwarded only when the entry is empty; otherwise only warnings are
			// added to the transaction.
			if(storeObj.getFsObj() == null && storeObj.getMemObj() == null) {
				removeFromCluster(c, trans);
			} else {
				if(memRemoved) 
					trans.addWarn("SDS.removeFromStore - object removed from mem but not from index -> this is not implemented in cluster environment ! rq :" + c);
				if(fsRemoved) 
					trans.addWarn("SDS.removeFromStore - object removed from fs but not from index -> this is not implemented in cluster environment ! rq :" + c);
			}
		}
		
		
		storeObj = null;
		log.info("SpiritDataStore", "removeFromStore", 
				"done for id  :" + c.getStoreID() + ", new index size :" + indexMap.size());
		trans.stop();
		return new SDSRemoveRsp(removed);
	}

	/**
	 * Exposes the store-wide lock to callers that need to hold it across several calls.
	 */
	public ReentrantReadWriteLock getStoreLock() {
		return storeLock;
	}

	/*
	 * retrieve a object from the store
	 */
	public SDSReadRsp readFromStore(SDSReadRq c, SDSRetrieveListener retrieveListener, Transaction t) throws Exception {
		// A null ID is refused before any lock is taken.
		if(c.getStoreID() ==null)
			throw new EhrException(EhrExceptionCode.DATA_STORE,"SDReadEventDataReq.eventID == null");
			
		Transaction trans = t.addChild("readFromStore ->" + c.getStoreID());
		
		SDSReadRsp rsp =null;
		SDSRefObj storeObj = null;

		boolean cleanMem = false;
		boolean cleanFs = false;
		
		try {
		
			storeLock.readLock().lock();
			try {
				storeObj = indexMap.get(c.getStoreID());
				if(storeObj == null) {
					if(t.shouldLog(Level.FINE)) {
						t.addFine("readFromStore storeObj not found -> nothing to do ... return null");
					}
					// For an unknown ID the listener still gets called, with an empty stream and a
					// null object, and the response carries null.
					if(retrieveListener != null) {
						retrieveListener.readData(new ByteArrayInputStream(new byte[0]), null);
					}
					return new SDSReadRsp(null);
				}
				// Same lock hand-over as in removeFromStore: the entry read lock is taken before
				// the store lock is released.
				storeObj.refLock.readLock().lock();
			} finally {
				storeLock.readLock().unlock();
			}
	
			// read from mem first
			if(storeObj.getMemObj() != null) {
				if(t.shouldLog( Level.INFO)) {
					t.addInfo("readFromStore memObj found -> take result from mem for ID :" + c.getStoreID());
				}
				Object retObj = storeObj.getMemObj().getMemRef();
				
				// check for cluster handling
				if(retObj instanceof SDSClusterEntry) {
					t.addInfo("readFromStore memObj from type SDSClusterEntry found -> laod object with store ID '" + c.getStoreID() + "', from '" + ((SDSClusterEntry)retObj).getAddress() + "'");
					retObj = readFromCluster(c, (SDSClusterEntry)retObj, t);
				}
	
				// clean up handling 1: remove after read
				if(containsCleanUpHandling(storeObj.getMemObj().getMemBehavior().getCleanUpHandling(), SDSMemBehavior.cleanUpAfterRead))
					cleanMem = true;
	
				// A null memory value, or a null result from the cluster, leaves rsp null, so the
				// file copy is tried next.
				if(retObj != null) {
					if(retrieveListener != null)
						retrieveListener.readData(null, retObj);
					rsp = new SDSReadRsp(retObj );
				}
			}
			if(storeObj.getFsObj() != null)  {
				// The file is read only when memory gave no result; readFromFile passes the data
				// to the listener itself.
				if(rsp == null) {
					if(t.shouldLog( Level.INFO)) {
						t.addInfo("readFromStore NO memObj found -> take result from FS for ID :" + c.getStoreID());
					}
					rsp = new SDSReadRsp(readFromFile(storeObj.getFsObj(), retrieveListener));
					
					// check for cluster handling
					if(rsp.getStoreObj() instanceof SDSClusterEntry) {
						t.addInfo("readFromStore memObj from type SDSClusterEntry found -> laod object with store ID '" + c.getStoreID() + "', from '" + ((SDSClusterEntry)rsp.getStoreObj()).getAddress() + "'");
						rsp.setStoreObj(readFromCluster(c, (SDSClusterEntry)rsp.getStoreObj(), t));
					}
				}
	
				// The file behavior's cleanup list is checked against the same cleanUpAfterRead
				// constant as the memory list.
				if(containsCleanUpHandling(storeObj.getFsObj().getFsBehavior().getCleanUpHandling(), SDSMemBehavior.cleanUpAfterRead))
					cleanFs = true;
			}
		} finally {
			if(storeObj != null) 
				storeObj.refLock.readLock().unlock();
		}
		
		
		// Another thread may clear parts between the read unlock and the write lock, so each part
		// is null-checked again before it is dropped.
		if(cleanMem || cleanFs) {
			boolean removed = false;
			boolean emptied = false;
			storeObj.refLock.writeLock().lock();
			try {
				if(cleanMem && storeObj.getMemObj() != null) {
					storeObj.getMemObj().setMemRef(null);
					storeObj.setMemObj(null);
				}
				if(cleanFs && storeObj.getFsObj() != null) { 
					storeObj.getFsObj().getFileRef().delete();
					storeObj.setFsObj(null);
				}

				emptied = (storeObj.getFsObj() == null && 
						storeObj.getMemObj() == null);
			} finally {
				storeObj.refLock.writeLock().unlock();
			}

			if(emptied) {
				if(t.shouldLog( Level.FINE)) {
					t.addFine("readFromStore mem and fs ref are null remove from index :" + c.getStoreID());
				}
				storeLock.writeLock().lock();
				try {
					// Only the thread that actually removes this very entry sets removed, so the
					// cluster removal below is sent once.
					if(indexMap.get(c.getStoreID()) == storeObj) {
						removed = true;
						indexMap.remove(c.getStoreID());
					}
				} finally {
					storeLock.writeLock().unlock();
				}
			}
			
			// remove on cluster members if used
			if(removed && 
					storeObj.getGroupBehavior() != null && 
					storeObj.getGroupBehavior().getUsedGroupBeavior() != GroupDistributionBehavior.groupBeaviorUseNOGroup) {
				// A new remove request is built for this area and ID and carries the read
				// request's state ID.
				SDSRemoveRq remRq = new SDSRemoveRq(area,c.getStoreID());
				remRq.setStateID(c.getStateID());
				removeFromCluster(remRq, trans);
			}
		}
		trans.stop();
		return rsp;
	}
	
	/**
	 * add a new data object to store 
	 * 
	 * @param c
	 * @throws Exception
	 */
	public String addToStore(SDSStoreRq c, Transaction t, String sessionID, String appName) throws Exception {
		// Stores as a local request, so the object is shared to the cluster when its group
		// behavior asks for it.
		return addToStore(c, t, sessionID, appName, false);
	}

	/**
	 * @param c
	 * @param t
	 * @param appName 
	 * @param sessionID 
	 * @param fromCluster
	 * @return
	 * @throws Exception
	 */
	public String addToStore(SDSStoreRq c, Transaction t, String sessionID, String appName, boolean fromCluster) throws Exception {
		if(c == null)
			throw new EhrException(EhrExceptionCode.DATA_STORE,"SDStoreEventDataReq == null");
		
		// Without an ID a GUID is generated and set on the request; the method returns it so the
		// caller learns the ID.
		if(c.getStoreID() == null) {
			c.setStoreID(IDGenerator.generateGUID(new Object()));
			log.debug("SpiritDataStore", "addToStore",
					"area :" + area.getAreaName() + ", given eventID == null, created one :" + c.getStoreID());
		}

		// Without a cluster the group behavior is dropped, so getClusterType gives 0 and
		// shareToCluster skips.
		if(!EhrApplication.getInstance().getGroupMember().isClusterUsed()) {
			c.setGroupBehavior(null);
		}
		
		SDSRefObj refObj = null;

		// The cluster type is worked out before the store lock is taken; 0 means no cluster, 1
		// shared by this member, 2 received from the cluster.
		int clusterType = getClusterType(c, t, fromCluster);
		
		
		storeLock.writeLock().lock();
		boolean added=false;
		try {
			try {
				// search for ref by id
				refObj = indexMap.get(c.getStoreID());
				if(refObj != null) {
					// removeFromStore runs while this thread holds the store write lock; the lock
					// is reentrant and a write-lock holder may also take the read lock, so the
					// nested call goes through.
					if(c.isOverwriteIfExists()) {
						log.info("SpiritDataStore", "addToStore",
								"storeObj NOT null ! but isOverwriteIfExists == true for  :" + c.getStoreID());
						// remove data
						refObj = null;
						removeFromStore(new SDSRemoveRq(area, c.getStoreID()), t);
						
					} else { 
						refObj = null;
						throw new Exception("DataStore.eventID already exists '" + c.getStoreID() + "', area :" + area);
					}
				}
				
				// The new entry's write lock is taken before the put and before the store lock is
				// released, so a reader that finds the still-empty entry waits until its data is
				// written.
				refObj = new SDSRefObj(null, null, clusterType);
				refObj.setGroupBehavior(c.getGroupBehavior());
				refObj.refLock.writeLock().lock();
				added = true;
				indexMap.put(c.getStoreID(), refObj);
			} finally {
				storeLock.writeLock().unlock();
			}

			// The data is written outside the store lock, holding only this entry's lock, so other
			// IDs are not blocked by file I/O.
			addToStoreWithID(c.getStoreID(), 
					c.getStoreFsBehav(), 
					c.getStoreMemBehav(), 
					c.getStoreData(), 
					t, 
					sessionID,
					appName,
					refObj);
			 
			if (! fromCluster) {
				// share only if this is not a request from cluster
				shareToCluster(c, t);
			}
			
		} catch(Exception e) {
			// added is set just before the put, so the index and any partial file are cleaned up
			// only when this call created the entry; the exception is then rethrown.
			if(added) { 
				t.addError("error addToStoreWithID :" + c.getStoreID() + ", to area :" + area.getAreaName() + ", index was added -> try to remove...");
				// remove from index and fs if exists
				storeLock.writeLock().lock();
				try {
					indexMap.remove(c.getStoreID());
				} finally {
					storeLock.writeLock().unlock();
				}
				if(refObj.getFsObj() != null )
					refObj.getFsObj().getFileRef().delete();
			}
			throw e;
		} finally {
			// refObj is null when the ID already existed and was refused, or when the overwrite
			// removal threw; in those paths no entry lock was taken.
			if(refObj != null) 
				refObj.refLock.writeLock().unlock();
		}
		return c.getStoreID();
	}

	/*
	 * check objects from store with the given session id and check to clean
	 */
	public void checkStoreForClean(String sessionIDForDestry, String appnameForDestry, Long actTime) throws Exception {
		// Runs in two phases: candidates are collected under the store read lock with reallyDelete
		// false, then each is checked again under its own write lock with reallyDelete true,
		// because it may have changed in between.
		long stop = System.currentTimeMillis();
		log.info("SpiritDataStore", "checkStore",
				"before check DataStoreInstance :" + area.getAreaName() + ", actStoreSize :" + indexMap.size());
		// start lookup for the given sessionId
		ArrayList<Object[]> listRemove = new ArrayList<Object[]>();
		storeLock.readLock().lock();
		try {
			// check for deletion stuff 
			Iterator<String> it = indexMap.keySet().iterator();
			int cnt = 0;
			
			 while (it.hasNext()) {
				cnt++;
				String id = it.next().toString();
				SDSRefObj sdsObj = indexMap.get(id);
				if(sdsObj == null)
					throw new Exception("checkStoreForClean sdsObj null for id :" + id);

				// A candidate is added when every part it holds is due for deletion by session,
				// application or timer.
				if(checkOneRef(sdsObj, actTime, sessionIDForDestry, appnameForDestry, false))
					listRemove.add(new Object[]{id, sdsObj});
			}
		} finally {
			storeLock.readLock().unlock();
		}
		
		// remove stuff
		for (int i = 0; i < listRemove.size(); i++) {
			Object[] obj = listRemove.get(i);
			String id = (String) obj[0];
			SDSRefObj sdsObj = (SDSRefObj)obj[1];
			boolean deleted = false;
			try {
				sdsObj.refLock.writeLock().lock();

				// double check here
				checkOneRef(sdsObj, actTime, sessionIDForDestry, appnameForDestry, true);
				// An entry leaves the index only when both parts are now null; a file that could
				// not be deleted keeps its part and the entry.
				if(sdsObj.getMemObj() == null && sdsObj.getFsObj() == null) {
					deleted = true;
				}
			} finally {
				sdsObj.refLock.writeLock().unlock();
			}
			if(deleted) {
				// remove from index
				try {
					storeLock.writeLock().lock();
					log.debug("SpiritDataStore", "checkStore", 
							" remove from index :" + id);
					// The identity check skips IDs that were stored again with a new entry since
					// the scan.
					if(this.indexMap.get(id) == sdsObj)
						this.indexMap.remove(id);
				} finally {
					storeLock.writeLock().unlock();
				}
				sdsObj=null;
			}
		}	
		
		// "deleted" counts the candidates found, not the entries actually removed from the index.
		log.info("SpiritDataStore", "checkStore",
				"after check DataStoreInstance :" + area.getAreaName() + 
				", actStoreSize :" + indexMap.size() +
				", deleted :" + listRemove.size() + 
				", done in :" + (System.currentTimeMillis() - stop));
		listRemove.clear();
		listRemove = null;
	
	}


	// #############################################################
	// ***** priv functions
	// #############################################################
	private boolean isInsideRootStoreDir(File f) throws IOException {
		// The separator is appended so that a sibling such as /data/area2 does not pass the prefix
		// test for root /data/area; canonical paths resolve "..", so ID "../x" gives /data/x.sdso
		// and is refused.
		String root = this.rootStoreDir.getCanonicalPath();
		if(!root.endsWith(File.separator))
			root = root + File.separator;
		return f.getCanonicalPath().startsWith(root);
	}

	/**
	 * Linear search through the behavior's cleanup codes; true as soon as the wanted code appears.
	 */
	private boolean containsCleanUpHandling(int[] usedHandlins, int wantedHandling) {
		for (int i = 0; i < usedHandlins.length; i++) {
			if(usedHandlins[i] == wantedHandling)
				return true;
		}
		return false;
	}

	private void addToStoreWithID(
			String id, 
			SDSFsBehavior fsBehav, 
			SDSMemBehavior memBehav,
			Object data, 
			Transaction t, 
			String sessionID, 
			String appName, SDSRefObj storeObj
			) throws Exception {
		// check if we have an data to store or not 
		if(fsBehav == null && memBehav== null)
			throw new EhrException(EhrExceptionCode.DATA_STORE,"DataStore SDStoreFsBehavior AND SDStoreMemBehavior are NULL -> nothing to do !");
		if(data == null)
			throw new EhrException(EhrExceptionCode.DATA_STORE,"DataStore storeData is NULL -> nothing to do !");
		
		if(t.shouldLog( Level.INFO)) {
			t.addInfo("addToStoreWithID :" + id + ", data:" + data.getClass().getName() + ", to area :" + area.getAreaName());
		}

		// clean up handling 2 binds the object to the session, 5 to the application
		SDSMemObj memObj=null;
		if(memBehav != null) {
			if(t.shouldLog( Level.FINE)) {
				t.addFine("addToStoreWithID :" + id + ", memBehav:" + memBehav + ", area :" + area.getAreaName());
			}

			// Session destroy binds the part to both the session ID and the application name,
			// application destroy only to the name, anything else to neither; when both codes are
			// listed the session branch wins and application destroy still matches through the
			// name.
			if(containsCleanUpHandling(memBehav.getCleanUpHandling(), SDSMemBehavior.cleanUpSessionDestroy))
				memObj = new SDSMemObj(data, memBehav , sessionID, appName);
			else if(containsCleanUpHandling(memBehav.getCleanUpHandling(), SDSMemBehavior.cleanUpApplicationDestroy))
				memObj = new SDSMemObj(data, memBehav , null, appName);
			else
				memObj = new SDSMemObj(data, memBehav , null, null);
		}
			
		SDSFsObj fsObj= null;
		// The file name is the store ID plus ".sdso"; the file itself is created only when a file
		// behavior is given.
		File fDir = new File(this.rootStoreDir, id+ ".sdso");
		if(fsBehav != null) { 
			if(t.shouldLog( Level.FINE)) {
				t.addFine("addToStoreWithID :" + id + ", fsBehav:" + fsBehav + ", area :" + area.getAreaName());
			}
			// The ID is part of the file path, so an ID that resolves outside the root directory
			// is refused before any file is written.
			if(!isInsideRootStoreDir(fDir))
				throw new EhrException(EhrExceptionCode.DATA_STORE, "DataStore storeID leads outside of the area directory :" + id);
			
			if(containsCleanUpHandling(fsBehav.getCleanUpHandling(), SDSMemBehavior.cleanUpSessionDestroy))
				fsObj = new SDSFsObj(fDir , fsBehav, sessionID, appName);
			else if(containsCleanUpHandling(fsBehav.getCleanUpHandling(), SDSMemBehavior.cleanUpApplicationDestroy))
				fsObj = new SDSFsObj(fDir , fsBehav, null, appName);
			else
				fsObj = new SDSFsObj(fDir , fsBehav, null, null);

		}
		
		// create the ref Obj
		storeObj.setFsObj(fsObj);
		storeObj.setMemObj(memObj);
		if(fsObj != null)
			writeToFile(data, storeObj, t);
	}

	/**
	 * read data from local store dir
	 * for stream (31) and byte[] (30) data the retrieveListener gets the stream and
	 * null is returned, otherwise the deserialized object is returned and also passed
	 * to the retrieveListener
	 * 
	 * @param fsObj
	 * @param retrieveListener
	 * @throws Exception
	 */
	private Object readFromFile(SDSFsObj fsObj, SDSRetrieveListener retrieveListener) throws Exception {
		Object obj=null;

		
		if(! fsObj.getFileRef().exists()) 	
			throw new EhrException(EhrExceptionCode.DATA_STORE, "SDataStore.readFromFile file NOT found :" + fsObj.getFileRef().getAbsolutePath());

		InputStream in = new FileInputStream(fsObj.getFileRef());
		try {
			// skip over the meta info
			int streamPos = skipOverInfoInBuffer(in);

			// The serializer ID comes from the file behavior; writeToFile sets it to 31 or 30 for
			// streams and byte arrays.
			int serializer = new Integer(fsObj.getFsBehavior().getObjSerializer());
			// With a listener, the stream, positioned at the payload and still open, goes to the
			// listener and null is returned; without one the remaining bytes are returned.
			if(serializer == 31) {
				if(retrieveListener != null) {
					retrieveListener.readData(in, null);
				} else {
					obj = FileSystemUtil.readRestOfFile(in, streamPos, (int) fsObj.getFileRef().length());
				}
			} else if(serializer == 30) {
				if(retrieveListener != null) {
					retrieveListener.readData(in, null);
				} else {
					obj = FileSystemUtil.readRestOfFile(in, streamPos, (int) fsObj.getFileRef().length());
				}
			} else {
				// Other serializer IDs mean an encoded object: the bytes are decoded by
				// ObjSerializer with that ID and the result is also passed to the listener.
				byte[] byteArr = FileSystemUtil.readRestOfFile(in, streamPos, (int) fsObj.getFileRef().length());
				obj = ObjSerializer.instnace().fromByteArr(byteArr, serializer);
				if(retrieveListener != null) retrieveListener.readData(null, obj);
			}
			
		} finally {
			if(in != null)
				in.close();
		}

		return obj;
	}
	
	private void writeToFile(Object data, SDSRefObj storeObj, Transaction t) throws IOException,
	Exception {
		TransactionTimer tm = t.addTimerChild("writeToFile");
		if(storeObj.getFsObj().getFileRef() == null) 
			throw new EhrException(EhrExceptionCode.DATA_STORE, "storeObj.getFsObj().getFileRef() == null ");
		// Parent directories are created on demand, and an existing file is refused, so a store
		// never overwrites another entry's data.
		storeObj.getFsObj().getFileRef().getParentFile().mkdirs();
		
		if(storeObj.getFsObj().getFileRef().exists()) 		
			throw new EhrException(EhrExceptionCode.DATA_STORE, "SDataStore.writeToFile file already exists :" + storeObj.getFsObj().getFileRef().getAbsolutePath());
		
		storeObj.getFsObj().getFileRef().createNewFile();
		FileOutputStream out = new FileOutputStream(storeObj.getFsObj().getFileRef());
		try {
			// The serializer ID is set before buildInfoString, so the header records how
			// readFromFile must decode the payload.
			if(data instanceof InputStream) {
				// serializer 31: raw stream
				storeObj.getFsObj().getFsBehavior().setObjSerializer(31);
				
				// add meta info
				writeLenAndInfoToBuffer(out, storeObj.buildInfoString().getBytes());
				FileSystemUtil.copyInOut((InputStream) data, out);
			} else if(data instanceof byte[]) {
				// serializer 30: raw byte[]
				storeObj.getFsObj().getFsBehavior().setObjSerializer(30);
				
				// add meta info
				writeLenAndInfoToBuffer(out, storeObj.buildInfoString().getBytes());
				out.write((byte[]) data);
			} else {
				// add meta info
				writeLenAndInfoToBuffer(out, storeObj.buildInfoString().getBytes());
				out.write(ObjSerializer.instnace().toByteArr(data, storeObj.getFsObj().getFsBehavior().getObjSerializer()) );
			}

			if(t.shouldLog( Level.INFO)) {
				t .addInfo("writeToFile for ID :" + 
						area.getAreaName() + File.separatorChar +  
						storeObj.getFsObj().getFileRef().getName() + ", size:" + 
						storeObj.getFsObj().getFileRef().length() + ".byte, fsBehav:" + 
						storeObj.getFsObj().getFsBehavior());
			}
		} catch(Exception e) {
			// On failure the stream is closed and the partial file deleted before rethrowing, so
			// no half-written .sdso is left for initStore.
			t.addError("Error writeToFile :" + e.getMessage(), e);
			
			if(out != null) 
				out.close();

			// delete failed file 
			storeObj.getFsObj().getFileRef().delete();
			
			throw e;
		} finally {
			if(out != null) 
				out.close();
		}
		tm.stopTimer();
	}

	
	/**
	 * Width in bytes of the decimal length field that opens every .sdso file.
	 */
	private final static int lenLen = 4;
	/**
	 * Writes the info length as decimal text padded with spaces to four characters, then the info
	 * bytes; e.g. 87 info bytes give "87  " followed by them, a 91-byte header.
	 */
	private void writeLenAndInfoToBuffer(OutputStream out, byte[] bb) throws Exception {
		String len = bb.length + "";
		out.write(len.getBytes());
		if(len.length() < lenLen) {
			for (int i = len.length(); i < lenLen; i++) {
				out.write(" ".getBytes());
			}
		}
		out.write(bb);
	}

	private String readLenAndInfoFromBuffer(InputStream in) throws IOException {
		String infoStr;
		byte[] buf = new byte[lenLen];
		in.read(buf);
		// The space padding is trimmed before parsing, so "87  " gives 87 and the next 87 bytes
		// are read as the info string.
		int infoLen = Integer.parseInt(new String(buf).trim());
		buf = new byte[infoLen];
		in.read(buf);
		infoStr = new String(buf);
		return infoStr;
	}

	/**
	 * Skips the header and returns its full length, e.g. 4 + 87 = 91, which is where the payload
	 * starts.
	 */
	private int skipOverInfoInBuffer(InputStream in) throws IOException {
		byte[] buf;
		buf = new byte[lenLen];
		in.read(buf);
		int infoLen = Integer.parseInt(new String(buf).trim());
		in.skip(infoLen);
		return lenLen + infoLen;
	}

	/*
	 * check if this ref obj should be cleaned
	 * 
	 */
	private boolean checkOneRef(SDSRefObj sdsObj, Long actTime, String sessionIDForDestry, String appnameForDestry, boolean reallyDelete) {
		// Both flags start true so a missing part counts as clean; the result is true only when
		// every present part is due, and true for an entry with no parts at all.
		boolean memClean=true;
		boolean fsClean=true;
		if(sdsObj.getMemObj() != null) {
			memClean=false;
			if(shouldDelete(actTime, sessionIDForDestry, appnameForDestry, 
					sdsObj.getMemObj(), 
					sdsObj.getMemObj().getMemBehavior(), 
					sdsObj.getCreaTime())) {
				memClean=true;
				if(reallyDelete) {
					log.debug("SpiritDataStore", "checkStore", 
							"clear MemObj ");
					sdsObj.getMemObj().setMemRef(null);
					sdsObj.setMemObj(null);
				}
			}
		}

		if(sdsObj.getFsObj() != null) {
			fsClean=false;
			if(shouldDelete(actTime, sessionIDForDestry, appnameForDestry, 
					sdsObj.getFsObj(), 
					sdsObj.getFsObj().getFsBehavior(), 
					sdsObj.getCreaTime())) {
				fsClean=true;
				if(reallyDelete) {
					log.debug("SpiritDataStore", "checkStore", 
							"clear FsObj ");
					// The file part is dropped only when the file was deleted; if deletion fails,
					// the part stays and the entry keeps counting as not clean.
					boolean b = sdsObj.getFsObj().getFileRef().delete();
					if(b)
						sdsObj.setFsObj(null);
					else 
						log.warn("SpiritDataStore", "checkStore", 
							"unable to clear FsObj :" + sdsObj.getFsObj().getFileRef().getAbsolutePath());
					}
			}
		}
		return (memClean && fsClean);
	}
	
	/*
	 * checks if the given base Obj should be deleted or not
	 */
	private boolean shouldDelete(Long actTime, String sessionIDForDestry, String appnameForDestry, SDSObjBase sdsObj, SDSMemBehavior memBeav,
				long creaTime) {
		// check for sessionID 
		if(sessionIDForDestry != null && 
				sdsObj.getSessionID() != null) {
			if(sessionIDForDestry.equals(sdsObj.getSessionID()))  {
				log.debug("SpiritDataStore", "shouldDelete", 
						"TRUE for session destroy !");
				return true;
			}
		}
			
		// check for appName
		if(appnameForDestry != null && 
				sdsObj.getAppName() != null) {
			if(appnameForDestry.equals(sdsObj.getAppName()))  {
				log.debug("SpiritDataStore", "shouldDelete", 
						"TRUE for application destroy !");
				return true;
			}
		}
		
		
		// check for timer
		if(actTime != null && 
				memBeav.getStoreTimerClean() != null) {
			// Times are in milliseconds and the limit in seconds; created at 1000 and checked at
			// 62000 with a 60-second timer, 61000 > 60000 deletes it.
			if((actTime - creaTime) > memBeav.getStoreTimerClean().getTimeInSeconds() * 1000) {
				log.debug("SpiritDataStore", "shouldDelete", 
			"TRUE for timer destroy ! timeInStore '" + (actTime - creaTime)/1000 + ".sec',  allowedTimeInStore '" + memBeav.getStoreTimerClean().getTimeInSeconds() + "'");
				return true;
			}
		}
		return false;
	}

	/*
	 * start transfer sds to cluster
	 * 
	 * @param rq
	 * @param trans
	 */
	private void shareToCluster(SDSStoreRq rq, Transaction trans) throws Exception {
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDS.shareToCluster - object with ID '" + rq.getStoreID() + "' to area '" + rq.getDataStoreArea().getAreaName() + "', " + rq.getGroupBehavior());

		// Share-data sends the whole object, share-index only its index; any other behavior value
		// sends nothing.
		if(rq.getGroupBehavior() == null || 
				rq.getGroupBehavior().getUsedGroupBeavior() == GroupDistributionBehavior.groupBeaviorUseNOGroup) {
			if(trans.getLog().shouldLogFine())
				trans.addFine("SDS.shareToCluster - skip shareToCluster, GroupBehavior == null OR '" + "groupBeaviorUseNOGroup" +"' is used ");
			return;
		} else {
			if(rq.getGroupBehavior().getUsedGroupBeavior() == GroupDistributionBehavior.groupBeaviorShareData) {
				((SDSClusterHandler)HandlerRegistry.getInstance().getHandler("SDSClusterHandler")).shareSDSDataToCluster(rq,0, trans);
			} else if(rq.getGroupBehavior().getUsedGroupBeavior() == GroupDistributionBehavior.groupBeaviorShareIndex) {
				((SDSClusterHandler)HandlerRegistry.getInstance().getHandler("SDSClusterHandler")).shareSDSIndexToCluster(rq,0, trans);
			}
		}
	}

	/*
	 * 0: no cluster, 1: shared by this member, 2: received from cluster
	 */
	private int getClusterType(SDSStoreRq rq, Transaction trans, boolean isFromCluster) {
		// The result is stored in the new SDSRefObj and reported by list through its cluster
		// entry.
		if(!EhrApplication.getInstance().getGroupMember().isClusterUsed()) {
			trans.addFine("SDS skip shareToCluster isClusterActive is FALSE");
			return 0;
		} else if(rq.getGroupBehavior() == null || 
				rq.getGroupBehavior().getUsedGroupBeavior() == GroupDistributionBehavior.groupBeaviorUseNOGroup) {
			trans.addFine("SDS skip shareToCluster getGroupBehavior of SDSStoreRq is null");
			return 0;
		} else {
			if(isFromCluster) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	/*
	 * read sds data from cluster
	 * @param rq
	 * @param entry
	 * @param t
	 */
	private Object readFromCluster(SDSReadRq rq, SDSClusterEntry entry,  Transaction t) throws Exception {
		t.addFine("SDS.readFromCluster - object with ID '" + rq.getStoreID() + "' from area '" + rq.getDataStoreArea().getAreaName() + "'");
		// Asks the cluster handler for the entry held by the member at the address in the cluster
		// entry, and returns its result.
		return ((SDSClusterHandler)HandlerRegistry.getInstance().getHandler("SDSClusterHandler")).getSDSIndexEntry(rq, entry.getAddress(), 0, t);
	}

	/*
	 * remove sds data from cluster 
	 * 
	 * @param rq
	 * @param t
	 */
	private void removeFromCluster(SDSRemoveRq rq,  Transaction t) throws Exception {
		// Passes the remove request to the cluster handler for the other members.
		t.addFine("SDS.removeFromCluster - object with ID '" + rq.getStoreID() + "' from area '" + rq.getDataStoreArea().getAreaName() + "'");
		((SDSClusterHandler)HandlerRegistry.getInstance().getHandler("SDSClusterHandler")).removeSDSEntry(rq, 0, t);
	}


}

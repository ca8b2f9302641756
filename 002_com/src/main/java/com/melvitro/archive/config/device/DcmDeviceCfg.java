/*
 * Holds the archive device's configuration in one shared instance: scalar settings with plain
 * getters and setters, and name-keyed maps that are filled through the addToList methods and read
 * through lookups. The network servers sit in listDcmSrv, which the AE title lookup scans server
 * by server. HL7 forwards are also indexed by connection and message type in a two-level map.
 * Hostname and IP are static, outside the instance, and clear never touches them.
 */
package com.melvitro.archive.config.device;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.melvitro.adapter.Hl7FsImporter;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.MoveSettings;
import com.melvitro.archive.config.aesettings.StgCmtSettings;
import com.melvitro.archive.config.aesettings.StoreSettings;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.domain.PixDomainSettings;
import com.melvitro.archive.config.forward.DcmImgToIan;
import com.melvitro.archive.config.forward.DcmImgToKos;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.config.forward.NonBlockingForwardError;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.forward.WsWorklist;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.config.wado.WadoCfg;
import com.melvitro.archive.config.webservice.MoveWebServiceConfig;
import com.melvitro.archive.config.webservice.MppsWebServiceConfig;
import com.melvitro.archive.config.webservice.MwlWebServiceConfig;
import com.melvitro.archive.config.webservice.QueryConfig;
import com.melvitro.archive.config.webservice.ScnWebServiceConfig;
import com.melvitro.archive.dicom.service.wrkliststorematch.WrkListStoreMatchingCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.convert.mapper.DsMappingGroupCfg;
import com.melvitro.convert.mapper.DsMappingTagCfg;
import com.melvitro.dbguard.config.DbGuardCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * The configuration of the archive device, filled by DcmSrvCfgLoader: general, store, forward,
 * space keeper and DB guard settings, the named settings lists and one DcmSrvCfg per network
 * connection.
 */
public class DcmDeviceCfg {

	/**
	 * Created when the class is initialised; getInstance always returns this object, so every
	 * caller reads and writes the same settings and maps.
	 */
	private static final DcmDeviceCfg instance = new DcmDeviceCfg();
	/**
	 * Static and outside the lists that clear empties, so they keep their values. Until
	 * setHostname and setIp run they are null, which logSettings prints as the word null.
	 */
	private static String hostname;
	private static String ip;

	/**
	 * Scalar fields without an initializer start at null, false or 0; only logLevel and
	 * dbFlushThreadSleepTime begin with other values.
	 */
	private String deviceName;
	private boolean sendAuditTrails;
	private Level logLevel = Level.INFO;
	private int logMaxMsgLen;
	private boolean dumpLogs;
	private int updateDatabaseMaxRetries;
	/**
	 * 1000 here against 0 for every other int setting, so if setDbFlushThreadSleepTime is never
	 * called the value is still non-zero.
	 */
	private int dbFlushThreadSleepTime = 1000;
	private boolean mergePatient;
	private boolean storeDBManagOverwriteWithNullValues;
	private int maxConcurrentCodec;
	private int maxInstancesInFluser;
	private int waitIfFlusherOverflow;
	private boolean writeCStoreTransportLog;
	private boolean writeCStoreForwardTransportLog;
	private int maxInstancesInOneStgCmtSelect;
	private int spaceKeeperSleepTime;
	private boolean spaceKeeperDeletePatient;
	private String spaceKeeperlowSub, spaceKeeperHighSub, spaceKeeperCleanSub;
	private int forwardNotifierDelay, storeNotifierDelay, mailIconSize;
	private boolean forwardSendQueryCheck;
	private String storeSub, portalLink, forwardSub;
	private int forwardManagerSleepTime;
	private boolean forwardManagerUseLocalHostName;
	/**
	 * Null until setForwardManagerErrorTimeLine runs; the setter stores the given array and the
	 * getter returns that same array, so changes to its elements show on both sides.
	 */
	private int[] forwardManagerErrorTimeLine;
	private boolean forwardManagUpdatePreparedStatus, updateStoppedStatus, forwardManagUpdateStartedStatus;
	private int forwardManagStartWait;
	private int forwardMaxDTORowsInOneConnection, forwardFetchDTORows;
	private int dbGuardSleep, dbGuardLogAmount;
	private boolean dbGuardOverwrite, dbGuardCreateLogs;
	/**
	 * The only list held as an ArrayList rather than a map: entries have no name, keep the order
	 * they were added in, and the same object may appear more than once.
	 */
	private ArrayList<DbGuardCfg> listDbGuardCfg = new ArrayList<DbGuardCfg>();
	private WadoCfg wadoCfg;
	private QueryConfig queryCfg;
	/**
	 * Created with the instance and never replaced, as there is no setter, so
	 * getWrklistStoreMatchingCfg never returns null.
	 */
	private WrkListStoreMatchingCfg wrklistStoreMatchingCfg = new WrkListStoreMatchingCfg();

	/**
	 * Raw maps keyed by the configured name. Adding a name that is already present replaces the
	 * earlier value, and the typed getters cast what they read back. Every getter returns null for
	 * an unknown name, as HashMap.get does.
	 */
	private HashMap listDcmSrv = new HashMap();
	private HashMap listHl7Connections = new HashMap();
	private HashMap listXdsSourceConnections = new HashMap();
	private HashMap listXdsConsumerConnections = new HashMap();
	private HashMap listAdapterCfgs = new HashMap();
	private HashMap listHl7Forward = new HashMap();
	private HashMap listHl7ForwardDomains = new HashMap();
	/**
	 * Connection name, then message type, then the forwards in the order they were added.
	 */
	private HashMap<String, HashMap<String, ArrayList>> listHl7ForwardMap = new HashMap<String, HashMap<String, ArrayList>>();
	private HashMap listHl7FsImporter = new HashMap();
	private HashMap listKosToSubSet = new HashMap();
	private HashMap listDcmImgToKos = new HashMap();
	private HashMap listDcmImgToIan = new HashMap();
	private HashMap listWsWorklist = new HashMap();
	private HashMap listStoreForwardGroups = new HashMap();
	private HashMap listRetrieveForwardGroups = new HashMap();
	private HashMap listCompressRoleCfg = new HashMap();
	private HashMap listMwlWebServicesConfig = new HashMap();
	private HashMap listMoveWebServicesConfig = new HashMap();
	private HashMap listScnWebServicesConfig = new HashMap();
	private HashMap listMppsWebServicesConfig = new HashMap();
	private HashMap listJallaTroSettings = new HashMap();
	private HashMap listMoveSettings = new HashMap();
	private HashMap listStoreSettings = new HashMap();
	private HashMap listStgCmtSettings = new HashMap();
	private HashMap listPixDomainSettings = new HashMap();
	private HashMap listDcmSSLSettings = new HashMap();
	/**
	 * Typed, unlike its neighbours; its getter hands out this map itself, so changes made by a
	 * caller are seen here.
	 */
	private HashMap<String, NonBlockingForwardError> listNonBlockingForwardErrors = new HashMap<String, NonBlockingForwardError>();
	private HashMap listMappingTagCfg = new HashMap();
	private HashMap listMappingGrConfig = new HashMap();

	public static DcmDeviceCfg getInstance() { return instance; }

	public static void setHostname(String hostname) { DcmDeviceCfg.hostname = hostname; }
	public static String getHostname() { return hostname; }
	public static void setIp(String ip) { DcmDeviceCfg.ip = ip; }
	public static String getIp() { return ip; }

	/**
	 * Empties every list; the settings keep their values until the next load sets them.
	 */
	public synchronized void clear() {
		// Collects the current field references, so a map installed through setListHl7Connections
		// or a similar setter is the one that gets emptied. listHl7ForwardMap fits in this raw
		// array because its declared type is a HashMap.
		HashMap[] lists = { listDcmSrv, listHl7Connections, listXdsSourceConnections, listXdsConsumerConnections,
				listAdapterCfgs, listHl7Forward, listHl7ForwardDomains, listHl7ForwardMap, listHl7FsImporter,
				listKosToSubSet, listDcmImgToKos, listDcmImgToIan, listWsWorklist, listStoreForwardGroups,
				listRetrieveForwardGroups, listCompressRoleCfg, listMwlWebServicesConfig, listMoveWebServicesConfig,
				listScnWebServicesConfig, listMppsWebServicesConfig, listJallaTroSettings, listMoveSettings,
				listStoreSettings, listStgCmtSettings, listPixDomainSettings, listDcmSSLSettings,
				listNonBlockingForwardErrors, listMappingTagCfg, listMappingGrConfig };
		// Empties the maps in place instead of replacing them, so a map a caller obtained earlier
		// from a getter becomes empty too.
		for (int i = 0; i < lists.length; i++)
			lists[i].clear();
		// Handled apart from the array because it is an ArrayList, not a HashMap.
		listDbGuardCfg.clear();
	}

	public void logSettings(ArchiveLogMessage log) {
		// Writes a single info line; servers shows only the keys of listDcmSrv, in HashMap order.
		log.addInfo("DcmDeviceCfg device:" + deviceName + " host:" + hostname + " ip:" + ip + " logLevel:" + logLevel
				+ " dbFlushThreadSleepTime:" + dbFlushThreadSleepTime + " servers:" + listDcmSrv.keySet());
	}

	/**
	 * @return the AE settings of the called AE title in any of the servers, or null
	 */
	public DcmSrvNetworkAeCfg getDcmSrvNetAetCfg(String aet) {
		// Asks each server in turn and stops at the first non-null answer. If two servers know the
		// same AE title, the HashMap iteration order decides which one answers.
		for (Iterator it = listDcmSrv.values().iterator(); it.hasNext();) {
			// Each value is cast to DcmSrvCfg, so anything else put into listDcmSrv throws
			// ClassCastException here.
			DcmSrvNetworkAeCfg cfg = ((DcmSrvCfg) it.next()).getDcmSrvNetworkAeCfgFor(aet);
			if (cfg != null)
				return cfg;
		}
		// Also reached when listDcmSrv is empty, for example right after clear.
		return null;
	}

	/**
	 * There is no add method for servers, so entries can reach listDcmSrv only through the map
	 * this returns.
	 */
	public HashMap getListDcmSrv() { return listDcmSrv; }

	/**
	 * Stores the given map itself, not a copy, so later changes by the caller show here, and clear
	 * empties the caller's map as well.
	 */
	public void setListHl7Connections(HashMap list) { listHl7Connections = list; }
	public HashMap getListHl7Connections() { return listHl7Connections; }
	/**
	 * Returns Object because the map is untyped; null when the name is unknown.
	 */
	public Object getHl7ConnectCfg(String name) { return listHl7Connections.get(name); }
	public void setListXdsSourceConnections(HashMap list) { listXdsSourceConnections = list; }
	public HashMap getListXdsSourceConnections() { return listXdsSourceConnections; }
	public void setListXdsConsumerConnections(HashMap list) { listXdsConsumerConnections = list; }
	public HashMap getListXdsConsumerConnections() { return listXdsConsumerConnections; }

	public void addToListAdapters(String name, SpiritAdapter adapter) { listAdapterCfgs.put(name, adapter); }
	public HashMap getListAdapterCfgs() { return listAdapterCfgs; }
	public void addToListHL7Forward(String name, SpiritHl7Forward fw) { listHl7Forward.put(name, fw); }
	public HashMap getListHl7Forward() { return listHl7Forward; }
	public SpiritHl7Forward getHl7Forward(String name) { return (SpiritHl7Forward) listHl7Forward.get(name); }
	public void addToListHl7ForwardDomains(String name, SpiritHl7ForwardDomain dom) { listHl7ForwardDomains.put(name, dom); }
	public HashMap getListHl7ForwardDomains() { return listHl7ForwardDomains; }

	/**
	 * Registers the forward for the messages of the type arriving on the connection.
	 */
	public void addToListHl7ForwardMap(String connection, String msgType, SpiritHl7Forward fw) {
		// The inner map and the list are created on first use, so getHl7ForwardMapFor gives null
		// only for a connection or type that was never added.
		HashMap<String, ArrayList> types = listHl7ForwardMap.get(connection);
		if (types == null)
			listHl7ForwardMap.put(connection, types = new HashMap<String, ArrayList>());
		// Example: adding (c1, ADT, f1), then (c1, ORM, f2), then (c1, ADT, f3) gives c1 -> {ADT:
		// [f1, f3], ORM: [f2]}. Asking for (c1, ORU) then returns null.
		ArrayList fws = types.get(msgType);
		if (fws == null)
			types.put(msgType, fws = new ArrayList());
		// Nothing checks for duplicates, so adding the same forward twice for one pair makes it
		// appear twice.
		fws.add(fw);
	}

	/**
	 * @return the forwards of the message type on the connection, or null
	 */
	public ArrayList getHl7ForwardMapFor(String connection, String msgType) {
		// Returns the stored list itself, not a copy. An unknown connection and an unknown type
		// both give null, never an empty list.
		HashMap<String, ArrayList> types = listHl7ForwardMap.get(connection);
		return types == null ? null : types.get(msgType);
	}

	public void addToListHl7FsImporter(String name, Hl7FsImporter importer) { listHl7FsImporter.put(name, importer); }
	public HashMap getListHl7FsImporter() { return listHl7FsImporter; }
	public void addToListKosToSubSet(String name, KosToSubSet cfg) { listKosToSubSet.put(name, cfg); }
	public KosToSubSet getKosToSubSet(String name) { return (KosToSubSet) listKosToSubSet.get(name); }
	public void addToListDcmImgToKos(String name, DcmImgToKos cfg) { listDcmImgToKos.put(name, cfg); }
	/** @return the DcmImgToKos configurations by name */
	public HashMap getListDcmImgToKos() { return listDcmImgToKos; }
	public void addToListDcmImgToIan(String name, DcmImgToIan cfg) { listDcmImgToIan.put(name, cfg); }
	public void addToListWsWorklist(String name, WsWorklist cfg) { listWsWorklist.put(name, cfg); }
	public void addToListStoreForwardGroups(String name, StoreForwardGroupCfg cfg) { listStoreForwardGroups.put(name, cfg); }
	public StoreForwardGroupCfg getStoreForwardGroupCfg(String name) { return (StoreForwardGroupCfg) listStoreForwardGroups.get(name); }
	public void addToListRetrieveForwardGroups(String name, RetrieveForwardGroupCfg cfg) { listRetrieveForwardGroups.put(name, cfg); }

	/**
	 * @return the retrieve forward group for queries from the calling to the called AE, or null
	 */
	public RetrieveForwardGroupCfg getRetrieveForwardGroupFor(String called, String calling) {
		// Same first-match scan as the AE lookup: returns the first group whose isUsedFor accepts
		// the pair. If several groups accept it, the HashMap order picks one.
		for (Iterator it = listRetrieveForwardGroups.values().iterator(); it.hasNext();) {
			RetrieveForwardGroupCfg cfg = (RetrieveForwardGroupCfg) it.next();
			if (cfg.isUsedFor(called, calling))
				return cfg;
		}
		return null;
	}

	public void addToListCompressRoleCfg(String name, CompressRole role) { listCompressRoleCfg.put(name, role); }
	public void addToListMwlWebServicesConfig(String name, MwlWebServiceConfig cfg) { listMwlWebServicesConfig.put(name, cfg); }
	public void addToListMoveWebServicesConfig(String name, MoveWebServiceConfig cfg) { listMoveWebServicesConfig.put(name, cfg); }
	public void addToListScnWebServicesConfig(String name, ScnWebServiceConfig cfg) { listScnWebServicesConfig.put(name, cfg); }
	public void addToListMppsWebServicesConfig(String name, MppsWebServiceConfig cfg) { listMppsWebServicesConfig.put(name, cfg); }
	public void addToListJallaTroSettings(String name, JallaTroSettings cfg) { listJallaTroSettings.put(name, cfg); }
	/**
	 * Reads listJallaTroSettings, which has no other getter.
	 */
	public JallaTroSettings getConnectCfg(String name) { return (JallaTroSettings) listJallaTroSettings.get(name); }
	public void addToListMoveSettings(String name, MoveSettings cfg) { listMoveSettings.put(name, cfg); }
	public MoveSettings getMoveCfg(String name) { return (MoveSettings) listMoveSettings.get(name); }
	public void addToListStoreSettings(String name, StoreSettings cfg) { listStoreSettings.put(name, cfg); }
	public StoreSettings getStoreCfg(String name) { return (StoreSettings) listStoreSettings.get(name); }
	public void addToListStgCmtSettings(String name, StgCmtSettings cfg) { listStgCmtSettings.put(name, cfg); }
	public void addToListPixDomainSettings(String name, PixDomainSettings cfg) { listPixDomainSettings.put(name, cfg); }
	public void addToListDcmSSLSettings(String name, DcmSSLSettings cfg) { listDcmSSLSettings.put(name, cfg); }
	public DcmSSLSettings getSSLCfg(String name) { return (DcmSSLSettings) listDcmSSLSettings.get(name); }
	public void addToListNonBlockingForwardErrors(String name, NonBlockingForwardError err) { listNonBlockingForwardErrors.put(name, err); }
	public HashMap<String, NonBlockingForwardError> getListNonBlockingForwardErrors() { return listNonBlockingForwardErrors; }
	public void addToListMappingTagCfg(String name, DsMappingTagCfg cfg) { listMappingTagCfg.put(name, cfg); }
	public DsMappingTagCfg getMappingTagCfg(String name) { return (DsMappingTagCfg) listMappingTagCfg.get(name); }
	public void addToListMappingGroupCfg(String name, DsMappingGroupCfg cfg) { listMappingGrConfig.put(name, cfg); }
	public HashMap getListMappingGrConfig() { return listMappingGrConfig; }
	/**
	 * Appends without a name; adding the same object twice stores it twice.
	 */
	public void addToListDbGuardCfg(DbGuardCfg cfg) { listDbGuardCfg.add(cfg); }
	public ArrayList<DbGuardCfg> getListDbGuardCfg() { return listDbGuardCfg; }

	/**
	 * Null until setWadoCfg runs; getQueryCfg likewise stays null until setQueryCfg.
	 */
	public WadoCfg getWadoCfg() { return wadoCfg; }
	public void setWadoCfg(WadoCfg wadoCfg) { this.wadoCfg = wadoCfg; }
	public QueryConfig getQueryCfg() { return queryCfg; }
	public void setQueryCfg(QueryConfig queryCfg) { this.queryCfg = queryCfg; }
	public WrkListStoreMatchingCfg getWrklistStoreMatchingCfg() { return wrklistStoreMatchingCfg; }

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public boolean isSendAuditTrails() { return sendAuditTrails; }
	public void setSendAuditTrails(boolean sendAuditTrails) { this.sendAuditTrails = sendAuditTrails; }
	public Level getLogLevel() { return logLevel; }
	public void setLogLevel(Level logLevel) { this.logLevel = logLevel; }
	public int getLogMaxMsgLen() { return logMaxMsgLen; }
	public void setLogMaxMsgLen(int logMaxMsgLen) { this.logMaxMsgLen = logMaxMsgLen; }
	public boolean isDumpLogs() { return dumpLogs; }
	public void setDumpLogs(boolean dumpLogs) { this.dumpLogs = dumpLogs; }
	public void setUpdateDatabaseMaxRetries(int n) { updateDatabaseMaxRetries = n; }
	public int getUpdateDatabaseMaxRetries() { return updateDatabaseMaxRetries; }
	public int getDbFlushThreadSleepTime() { return dbFlushThreadSleepTime; }
	public void setDbFlushThreadSleepTime(int t) { dbFlushThreadSleepTime = t; }
	public boolean isMergePatient() { return mergePatient; }
	public void setMergePatient(boolean mergePatient) { this.mergePatient = mergePatient; }
	public boolean isStoreDBManagOverwriteWithNullValues() { return storeDBManagOverwriteWithNullValues; }
	public void setStoreDBManagOverwriteWithNullValues(boolean b) { storeDBManagOverwriteWithNullValues = b; }
	public void setMaxConcurrentCodec(int n) { maxConcurrentCodec = n; }
	public int getMaxInstancesInFluser() { return maxInstancesInFluser; }
	public void setMaxInstancesInFluser(int n) { maxInstancesInFluser = n; }
	public int getWaitIfFlusherOverflow() { return waitIfFlusherOverflow; }
	public void setWaitIfFlusherOverflow(int n) { waitIfFlusherOverflow = n; }
	public void setWriteCStoreTransportLog(boolean b) { writeCStoreTransportLog = b; }
	public void setWriteCStoreForwardTransportLog(boolean b) { writeCStoreForwardTransportLog = b; }
	public void setMaxInstancesInOneStgCmtSelect(int n) { maxInstancesInOneStgCmtSelect = n; }
	public int getSpaceKeeperSleepTime() { return spaceKeeperSleepTime; }
	public void setSpaceKeeperSleepTime(int t) { spaceKeeperSleepTime = t; }
	public void setSpaceKeeperDeletePatient(boolean b) { spaceKeeperDeletePatient = b; }
	public void setSpaceKeeperlowSub(String s) { spaceKeeperlowSub = s; }
	public void setSpaceKeeperHighSub(String s) { spaceKeeperHighSub = s; }
	public void setSpaceKeeperCleanSub(String s) { spaceKeeperCleanSub = s; }
	public void setForwardNotifierDelay(int n) { forwardNotifierDelay = n; }
	public void setStoreNotifierDelay(int n) { storeNotifierDelay = n; }
	public void setMailIconSize(int n) { mailIconSize = n; }
	public void setForwardSendQueryCheck(boolean b) { forwardSendQueryCheck = b; }
	public void setStoreSub(String s) { storeSub = s; }
	public void setPortalLink(String s) { portalLink = s; }
	public void setForwardSub(String s) { forwardSub = s; }
	public int getForwardManagerSleepTime() { return forwardManagerSleepTime; }
	public void setForwardManagerSleepTime(int t) { forwardManagerSleepTime = t; }
	public boolean isForwardManagerUseLocalHostName() { return forwardManagerUseLocalHostName; }
	public void setForwardManagerUseLocalHostName(boolean b) { forwardManagerUseLocalHostName = b; }
	/**
	 * Returns the stored array, the same one given to the setter.
	 */
	public int[] getForwardManagerErrorTimeLine() { return forwardManagerErrorTimeLine; }
	public void setForwardManagerErrorTimeLine(int[] t) { forwardManagerErrorTimeLine = t; }
	public boolean isForwardManagUpdatePreparedStatus() { return forwardManagUpdatePreparedStatus; }
	public void setForwardManagUpdatePreparedStatus(boolean b) { forwardManagUpdatePreparedStatus = b; }
	public boolean isUpdateStoppedStatus() { return updateStoppedStatus; }
	public void setUpdateStoppedStatus(boolean b) { updateStoppedStatus = b; }
	public boolean isForwardManagUpdateStartedStatus() { return forwardManagUpdateStartedStatus; }
	public void setForwardManagUpdateStartedStatus(boolean b) { forwardManagUpdateStartedStatus = b; }
	public int getForwardManagStartWait() { return forwardManagStartWait; }
	public void setForwardManagStartWait(int t) { forwardManagStartWait = t; }
	public void setForwardMaxDTORowsInOneConnection(int n) { forwardMaxDTORowsInOneConnection = n; }
	public void setForwardFetchDTORows(int n) { forwardFetchDTORows = n; }
	public int getDbGuardSleep() { return dbGuardSleep; }
	public void setDbGuardSleep(int t) { dbGuardSleep = t; }
	public boolean isDbGuardOverwrite() { return dbGuardOverwrite; }
	public void setDbGuardOverwrite(boolean b) { dbGuardOverwrite = b; }
	public int getDbGuardLogAmount() { return dbGuardLogAmount; }
	public void setDbGuardLogAmount(int n) { dbGuardLogAmount = n; }
	public boolean isDbGuardCreateLogs() { return dbGuardCreateLogs; }

	/** @return the folder of the forward queue's XDM exports: "fq" in the configuration folder (system property spiritCfgDir, default spiritCfg) */
	public String getFQXdmExportDir() { return new java.io.File(System.getProperty("spiritCfgDir", "spiritCfg"), "fq").getPath(); }
	public void setDbGuardCreateLogs(boolean b) { dbGuardCreateLogs = b; }
}

/*
 * Keeps a disk cache of FileLocationDto objects, one serialized file per key under a configured
 * holder directory, each paired with an FLCacheInstanceWriter registered under the same key in
 * FLCacheInstanceWriter's static map. addFileLocation creates the file and writer when the file is
 * absent and otherwise falls back to getFileLocation, which reads the file and registers a writer
 * if none exists; both raise the writer's use count. The remove path reorganizes each series
 * location's instances, then checkRemoveFLCache deletes the file, writer and directory once use
 * count and instance count are both zero. The add, get and remove methods are static synchronized
 * and also hold a shared file lock whenever the lazily started cluster service reports cluster
 * use.
 */
package com.melvitro.util.flreadwrite;

import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.groups.util.SFileLock;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.series.SeriesDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;

public class FLCache {

	/**
	 * Resolved once from the ArchiveCodeMapper property; the static block below creates the
	 * directory before any method can use it.
	 */
	private static final File fileLocationHolderDir = ArchiveCodeMapper.instance().getPropFile("FLCache", "FLCache",
	        "|FLCache");
	private static final String flDtoName = "fileLocation.dto";
	private final static Logger logger = Logger.getLogger(FLCache.class.getName());
	/**
	 * Stays null until the first getClusterService call creates and starts it.
	 */
	private static BaseServiceMember clusterService = null;
	/**
	 * The lock file sits inside the holder directory and guards it across cluster members; it is
	 * taken only when isClusterUsed() is true.
	 */
	private static SFileLock fileLock = new SFileLock(new File(fileLocationHolderDir, "cluster.lock"), "FLCache");

	static {
		fileLocationHolderDir.mkdirs();
	}

	/**
	 * Same as the four-argument form with allowExistingFile set to false.
	 */
	public synchronized static FileLocationDto addFileLocation(String key, FileLocationDto fl, ArchiveLogMessage log)
	        throws Exception {
		return addFileLocation(key, fl, log, false);
	}

	/**
	 * Returns a new dto with its holder ID set and keys cleared when no file exists for the key,
	 * or the dto read back from disk when one does. Throws if the file is missing but a writer is
	 * still registered under the key.
	 */
	public synchronized static FileLocationDto addFileLocation(String key, FileLocationDto fl, ArchiveLogMessage log,
	        boolean allowExistingFile) throws Exception {
		long stop = System.currentTimeMillis();
		// The lock is taken before the existence check, so the check and the file creation happen
		// under one lock; the finally block releases it on every exit, including exceptions.
		if (getClusterService().isClusterUsed())
			fileLock.lockFile();
		try {
			// For key "abc" this resolves to <holderDir>/abc/fileLocation.dto.
			String n = key + File.separatorChar + flDtoName;
			File f = new File(fileLocationHolderDir, n);
			if (!f.exists()) {
				log.addFine("FLCache.addFileLocation -> FL not found in FLCache ..  create ..." + key);
				f.getParentFile().mkdirs();
				// The holder ID is stored before serialization, so the persisted dto carries the
				// key that the remove path later uses to look up its writer.
				fl.setFileLocationTmpHolderID(key);
				FLCacheInstanceWriter flC = null;
				if (!FLCacheInstanceWriter.getMapFLCacheInstanceWriter().containsKey(key)) {
					flC = new FLCacheInstanceWriter(f.getParentFile(), fl, log, allowExistingFile);
					FLCacheInstanceWriter.getMapFLCacheInstanceWriter().put(key, flC);
					// Both keys are cleared before the write, so the file stores them as null.
					fl.setPk(null);
					fl.setSeriesPk(null);
				} else
					throw new Exception(
					        "FLCacheInstanceWriter addToFlCacheWriter -> mapFLCacheInstanceWriter containsKey :" + key);

				if (log.shouldLog(Level.FINE))
					log.addFine("FLCache.addFileLocation -> write FLDto to FS :" + key + File.separatorChar + flDtoName);
				if (log.shouldLog(Level.FINEST))
					log.bufferWarn(fl.toString(), "FLCache");
				// fOut is closed in the finally block even if writeExternal throws; closing objOut
				// first flushes the serialized data.
				FileOutputStream fOut = new FileOutputStream(f);
				try {
					ObjectOutputStream objOut = new ObjectOutputStream(fOut);
					fl.writeExternal(objOut);
					objOut.close();
				} finally {
					fOut.close();
				}
				// The count is raised only after a successful write; if the write throws, the
				// writer stays registered with its count unchanged.
				flC.increaseUseCnt();
				if (log.shouldLog(Level.FINE))
					log.addFine("FLCache.addFileLocation -> done in :" + (System.currentTimeMillis() - stop));
				return fl;
			} else {
				log.addFine("FLCache.addFileLocation -> FL found in FLCache..  return FL from FS :" + key);
				// getFileLocation raises the use count as well, so both branches count one use per
				// call.
				return getFileLocation(key, log, allowExistingFile);
			}
		} finally {
			if (getClusterService().isClusterUsed())
				fileLock.releaseFileLock(false);
		}

	}

	public synchronized static FileLocationDto getFileLocation(String key, ArchiveLogMessage log) throws Exception {
		return getFileLocation(key, log, false);
	}

	/**
	 * Returns null when no file exists for the key. Otherwise it deserializes the dto, registers a
	 * writer if the map has none, and counts one more use. checkRemoveFLCache deletes nothing
	 * while that count is above zero.
	 */
	public synchronized static FileLocationDto getFileLocation(String key, ArchiveLogMessage log,
	        boolean allowExistingFile) throws Exception {
		long stop = System.currentTimeMillis();
		if (getClusterService().isClusterUsed())
			fileLock.lockFile();
		try {
			String n = key + File.separatorChar + flDtoName;
			File f = new File(fileLocationHolderDir, n);
			if (f.exists()) {
				FileLocationDto fl = new FileLocationDto();
				FileInputStream fIn = new FileInputStream(f);
				try {
					ObjectInputStream objIn = new ObjectInputStream(fIn);
					fl.readExternal(objIn);
					objIn.close();
				} finally {
					fIn.close();
				}
				FLCacheInstanceWriter flC = (FLCacheInstanceWriter) FLCacheInstanceWriter.getMapFLCacheInstanceWriter()
				        .get(key);
				if (flC == null) {
					flC = new FLCacheInstanceWriter(f.getParentFile(), fl, log, allowExistingFile);
					FLCacheInstanceWriter.getMapFLCacheInstanceWriter().put(key, flC);
				}
				flC.increaseUseCnt();
				return fl;

			} else {
				if (log.shouldLog(Level.FINE))
					log.addFine("FLCache.getFileLocation FileLocationDto not exists on disc " + n);
			}
			// The finally block still releases the lock and logs the elapsed time on this null
			// return.
			return null;
		} finally {
			if (getClusterService().isClusterUsed())
				fileLock.releaseFileLock(false);
			if (log.shouldLog(Level.FINE))
				log.addFine("FLCache.getFileLocation -> done in :" + (System.currentTimeMillis() - stop));
		}
	}

	/**
	 * Handles one series. check is shared across the whole batch, and both series UIDs and
	 * mnt+path strings go into it. For example, two locations with mnt "/m1/" and path "a" both
	 * give "/m1/a", so the second one throws.
	 */
	@SuppressWarnings("unchecked")
    private static void removeFileLocation(SeriesDto seriesDto, ArchiveLogMessage log, boolean flusherRetry, HashMap check)
            throws Exception {
		if (getClusterService().isClusterUsed())
			fileLock.lockFile();
		try {
			log.addFine("FLCache.removeFileLocation -> start for Series UID:" + seriesDto.getSeriesUID() + ", SerPK:"
			        + seriesDto.getPk() + ", MOD:" + seriesDto.getModality() + ", instCnt:"
			        + seriesDto.getInstances().size() + ", flusherRetry :" + flusherRetry);
			ArrayList<FileLocationDto> listFileLoc = seriesDto.getFileLocations();
			FileLocationDto fl = null;
			for (int i = 0; i < listFileLoc.size(); i++) {
				fl = (FileLocationDto) listFileLoc.get(i);
				if (fl == null)
					throw new Exception("FLCache.removeFileLocation FileLocationDto == null");
				if (fl.getDtype() == null)
					throw new Exception("FLCache.removeFileLocation FileLocationDto.DType == null");

				if (check.containsKey(fl.getMnt() + fl.getPath()))
					throw new Exception("FLCache.removeFileLocation two times same fileLocation found :" + fl);
				check.put(fl.getMnt() + fl.getPath(), null);

				// The writer is found through the holder ID that addFileLocation wrote into the
				// dto.
				FLCacheInstanceWriter fiW = FLCacheInstanceWriter
				        .getFLCacheInstanceWriterFor(fl.getFileLocationTmpHolderID());
				if (fiW == null) {
					// On a flusher retry, a missing writer is rebuilt over the existing holder
					// directory with allowExistingFile true and registered. Without a retry, the
					// location is skipped.
					if (flusherRetry) {
						if (log.shouldLog(Level.FINE))
							log
							        .addFine("FLCache.removeFileLocation -> NO FLCacheInstanceWriter found for FLTmpHolderID :"
							                + fl.getFileLocationTmpHolderID() + " .... but IS flusherRetry ... try to recreate ..");
						fiW = new FLCacheInstanceWriter(new File(fileLocationHolderDir, fl
						        .getFileLocationTmpHolderID()), fl, log, true);
						FLCacheInstanceWriter.getMapFLCacheInstanceWriter()
						        .put(fl.getFileLocationTmpHolderID(), fiW);
					} else {
						if (log.shouldLog(Level.FINE))
							log
							        .addFine("FLCache.removeFileLocation -> NO FLCacheInstanceWriter found for FLTmpHolderID :"
							                + fl.getFileLocationTmpHolderID() + " .... continue ..");
						continue;
					}
				}

				// Holding the writer's sync object keeps the reorg and the deletion check together
				// against other code that syncs on the same object.
				synchronized (fiW.getSyncObj()) {
					// do the reorg
					fiW.reOrgInstances(log, seriesDto.getInstances(), flusherRetry, ".flush", "");
					// Deletes the cache entry only if the reorg left no instances and no uses.
					checkRemoveFLCache(fiW, fl, log);
				}// synchronized
				if (log.shouldLog(Level.FINE))
					log.addFine("FLCache.removedFileLocation -> :" + fl.getFileLocationTmpHolderID() + ", instanceCnt :"
					        + fiW.instnaceSize() + ", useCnt :" + fiW.getUseCnt());
			} // for one series fileLocation
		} finally {
			if (getClusterService().isClusterUsed())
				fileLock.releaseFileLock(false);
		}

	}

	/**
	 * Returns true only when both the use count and the instance count are zero. In that case it
	 * deletes the dto file, then the writer, then the holder directory.
	 */
	public synchronized static boolean checkRemoveFLCache(FLCacheInstanceWriter fiW, FileLocationDto fl,
	        ArchiveLogMessage log) throws Exception {
		if (getClusterService().isClusterUsed())
			fileLock.lockFile();
		try {
			long stop = System.currentTimeMillis();
			if (fiW.getUseCnt() == 0 && fiW.instnaceSize() == 0) {
				log
				        .addFine("FLCache.checkRemoveFLCache -> FLCacheInstanceWriter ( instanceSize == 0 AND UseCnt == 0 ).. delete FLCache for dir :"
				                + fl.getFileLocationTmpHolderID());
				String n = fl.getFileLocationTmpHolderID() + File.separatorChar + flDtoName;
				File f = new File(fileLocationHolderDir, n);

				boolean bDto = f.delete();
				boolean bFlIW = fiW.remove(log);
				// File.delete on a directory fails while it is not empty. The three results are
				// only logged and do not change the return value.
				boolean parentB = f.getParentFile().delete();
				if (log.shouldLog(Level.FINE))
					log.addFine("FLCache.checkRemoveFLCache -> removeFileLocation :" + fl.getFileLocationTmpHolderID()
					        + ", Dto: " + bDto + ", FLCacheIW:" + bFlIW + ", Dir:" + parentB + ", done in :"
					        + (System.currentTimeMillis() - stop));
				return true;
			} else
				log
				        .addFine("FLCache.checkRemoveFLCache -> FLCacheInstanceWriter instanceSize > 0 OR UseCnt > 0 ... do NOT delete FLCache for dir :"
				                + fl.getFileLocationTmpHolderID() + ", instanceCnt :" + fiW.instnaceSize()
				                + ", useCnt :" + fiW.getUseCnt());
			return false;
		} finally {
			if (getClusterService().isClusterUsed())
				fileLock.releaseFileLock(false);
		}
	}

	/**
	 * One check map covers the whole list, so a repeated series UID or a repeated location
	 * anywhere in the batch throws. Series processed before the exception stay processed.
	 */
	@SuppressWarnings("unchecked")
    public synchronized static void removeFileLocation(ArrayList<SeriesDto> listSeries, ArchiveLogMessage log,
            boolean flusherRetry) throws Exception {
		if (getClusterService().isClusterUsed())
			fileLock.lockFile();
		try {
			long stop = System.currentTimeMillis();
			int cnt = 0;

			HashMap check = new HashMap();

			for (int i = 0; i < listSeries.size(); i++) {
				log.addFine("FLCache start removeFileLocation for series : " + listSeries.get(i).getSeriesUID()
				        + ", seriesCnt:" + i);
				if (check.containsKey(listSeries.get(i).getSeriesUID()))
					throw new Exception("FLCache.removeFileLocation two times same series found :" + listSeries.get(i));
				check.put(listSeries.get(i).getSeriesUID(), null);

				removeFileLocation(listSeries.get(i), log, flusherRetry, check);
				// The instance total is used only in the summary log.
				cnt += listSeries.get(i).getInstances().size();
			}
			// The summary line is skipped for an empty list.
			if (listSeries.size() > 0)
				log.addInfo("FLCache.removeFileLocation -> remove all FLCaches in :"
				        + (System.currentTimeMillis() - stop) + ", series cnt :" + listSeries.size() + ", instCnt:"
				        + cnt);
		} finally {
			if (getClusterService().isClusterUsed())
				fileLock.releaseFileLock(false);
		}
	}

	public static void main(String arg[]) {

	}

	public static File getFileLocationHolderDir() {
		return fileLocationHolderDir;
	}

	/**
	 * Creates the member on first call, joined to the two default group configs, and starts it
	 * once. If the constructor throws, the field stays null and the next call retries. If
	 * serviceStart throws, the field is already set and serviceStart is not called again.
	 */
	public synchronized static BaseServiceMember getClusterService() throws Exception {
		if (clusterService == null) {
			clusterService = new BaseServiceMember(new String[] { GroupCfgUtil.DefaultGroupCfg_FQ,
			        GroupCfgUtil.DefaultGroupCfg_Backend }, "ARCHIVE/DBFlush", "DbFlusher") {
				// Each group callback only writes an info log line and does not change any cache
				// state.
				@Override
                public void groupViewChanged(Group group) {
					logger.info("received groupViewChanged: for group= " + group.getGroupName());
				}

				@Override
                public void newMemeber(Group group, Address addr) {
					logger.info("received newMemeber: for group= " + group.getGroupName() + " with addr= " + addr);
				}

				@Override
                public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
					logger.info("received lostMemeber: for group= " + group.getGroupName() + " with addr= " + addr + " and phAdrr= " + phAddr);
				}

				@Override
                public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
					logger.info("received coordinatorChange: for group= " + group.getGroupName() + " oldCoordinator= "+ oldCoordinator + " newCoordinator= "+newCoordinator);
				}

				@Override
                public void serviceStart(Group group, Address addr, String serviceType, String serviceInstance,
				        MessageHeader header, Message msg) {
					logger.info("received serviceStart for service serviceType :" + serviceType + ", serviceInstance :"
					        + serviceInstance + ", from member :" + addr);
				}

				@Override
                public void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType,
				        String serviceInstance, MessageHeader header, Message msg) {
					logger.info("received serviceStop for service serviceType :" + serviceType + ", serviceInstance :"
					        + serviceInstance + ", from member :" + addr);
				}

				@Override
                public void serviceNotification(Group group, Address addr, PhysicalAddress phAddr, String serviceType,
				        String serviceInstance, MessageHeader header, Message msg) throws Exception {
					logger.info("received serviceNotification from :" + addr + "/" + phAddr);
				}
			};
			clusterService.serviceStart();
		}
		return clusterService;
	}

}

package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The instance files of one file location while they wait in its FLCache holder directory, and the
 * count of the users of that location. After the flush to the database, reOrgInstances moves them
 * to the file location (mount point and path) and ends one use.
 */
public class FLCacheInstanceWriter {

	private static final String flDtoName = "fileLocation.dto";

	/** Writers by FLCache key (the file location's holder ID). */
	private static final Map mapFLCacheInstanceWriter = Collections.synchronizedMap(new HashMap());

	private final File dir;
	private final FileLocationDto fl;
	private final Object syncObj = new Object();
	private int useCnt = 0;

	/**
	 * @param allowExistingFile whether instance files already in the directory are taken over;
	 *        otherwise they fail the construction
	 */
	public FLCacheInstanceWriter(File dir, FileLocationDto fl, ArchiveLogMessage log, boolean allowExistingFile)
	        throws Exception {
		this.dir = dir;
		this.fl = fl;
		int existing = instnaceSize();
		if (existing > 0 && !allowExistingFile)
			throw new Exception("FLCacheInstanceWriter -> " + existing + " instance files already exist in " + dir);
		log.addFine("FLCacheInstanceWriter created for " + dir + ", existing instances :" + existing);
	}

	public static Map getMapFLCacheInstanceWriter() {
		return mapFLCacheInstanceWriter;
	}

	public static FLCacheInstanceWriter getFLCacheInstanceWriterFor(String holderId) {
		return (FLCacheInstanceWriter) mapFLCacheInstanceWriter.get(holderId);
	}

	public synchronized void increaseUseCnt() {
		useCnt++;
	}

	public synchronized int getUseCnt() {
		return useCnt;
	}

	/** Number of instance files in the holder directory. */
	public int instnaceSize() {
		return listInstances().size();
	}

	public Object getSyncObj() {
		return syncObj;
	}

	/**
	 * Reads an instance while no move of the holder's files runs: from the FLCache holder while it
	 * waits there (SOP instance UID + ".flush"), else from the series folder of its file location.
	 */
	public static Object syncForRead(FLCacheInstanceReader reader, String serDir, String sopInst, String holderId) throws Exception {
		FLCacheInstanceWriter writer = getFLCacheInstanceWriterFor(holderId);
		if (writer != null) {
			synchronized (writer.getSyncObj()) {
				File f = new File(writer.dir, sopInst + ".flush");
				if (f.isFile())
					return reader.read(f);
			}
		}
		return reader.read(new File(serDir, sopInst));
	}

	/**
	 * Moves the holder's instance files named with fromSuffix to the file location, named with
	 * toSuffix in place of it, and ends one use. On a flusher retry, instances moved before are
	 * not missed.
	 */
	public void reOrgInstances(ArchiveLogMessage log, ArrayList instances, boolean flusherRetry, String fromSuffix,
	        String toSuffix) throws Exception {
		File target = new File(fl.getMnt(), fl.getPath());
		target.mkdirs();
		int moved = 0;
		synchronized (syncObj) {
			for (File f : listInstances()) {
				if (!f.getName().endsWith(fromSuffix))
					continue;
				String name = f.getName().substring(0, f.getName().length() - fromSuffix.length()) + toSuffix;
				if (!f.renameTo(new File(target, name)))
					throw new Exception("FLCacheInstanceWriter.reOrgInstances -> cannot move " + f + " to " + target);
				moved++;
			}
		}
		synchronized (this) {
			if (useCnt > 0)
				useCnt--;
		}
		log.addFine("FLCacheInstanceWriter.reOrgInstances -> moved " + moved + " of series instances "
		        + (instances == null ? 0 : instances.size()) + " to " + target + ", flusherRetry :" + flusherRetry
		        + ", useCnt :" + useCnt);
	}

	/** Deletes the instance files left in the holder and forgets this writer. */
	public boolean remove(ArchiveLogMessage log) {
		boolean ok = true;
		for (File f : listInstances())
			ok &= f.delete();
		mapFLCacheInstanceWriter.remove(fl.getFileLocationTmpHolderID());
		log.addFine("FLCacheInstanceWriter.remove -> " + dir + " :" + ok);
		return ok;
	}

	private ArrayList<File> listInstances() {
		ArrayList<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && !f.getName().equals(flDtoName))
					list.add(f);
		return list;
	}
}

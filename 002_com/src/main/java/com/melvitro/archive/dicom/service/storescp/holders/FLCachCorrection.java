package com.melvitro.archive.dicom.service.storescp.holders;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;

import java.io.File;

/**
 * Checks a FLCache holder left from before the start: one that no writer of this process uses
 * and that holds no instance files any more is removed; one that still holds instance files is
 * reported, its files wait for an error file of the flusher to be replayed.
 */
public class FLCachCorrection {

	public static void checkAndCorrect(File holderDir, ArchiveLogMessage log) {
		if (!holderDir.isDirectory() || FLCacheInstanceWriter.getFLCacheInstanceWriterFor(holderDir.getName()) != null)
			return;
		File[] files = holderDir.listFiles();
		int instances = 0;
		for (int i = 0; files != null && i < files.length; i++)
			if (!files[i].getName().equals("fileLocation.dto"))
				instances++;
		if (instances == 0) {
			new File(holderDir, "fileLocation.dto").delete();
			log.addInfo("FLCachCorrection removed empty holder " + holderDir.getName() + " :" + holderDir.delete());
		} else {
			log.addWarn("FLCachCorrection holder " + holderDir.getName() + " holds " + instances + " instance files not flushed");
		}
	}
}
